// Stand-in for the maker's licence library (licence.JosfLicense), which no registry serves.
// It checks nothing and always refuses: isValid gives false, validUntill gives null, and nothing throws.
package licence;

import java.util.Date;

public class JosfLicense {

    private JosfLicense() {
    }

    /** Reads a licence key; every key is refused. */
    public static JosfLicense init(String key) {
        return new JosfLicense();
    }

    /** Whether the licence was issued to the company: never. */
    public boolean isValid(String companyName) {
        return false;
    }

    /** The end of the licence term: none. */
    public Date validUntill() {
        return null;
    }
}
