/*
 * Builds a licence summary from text whose first CRLF-separated line is the company name and whose
 * later lines, joined, form the key checked by JosfLicense. init reads that text from project
 * settings and returns null on any failure; parse takes the text directly and lets failures
 * propagate.
 */
package nl.sellavik.models.licence;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import josf.test.TestPreferences;

import licence.JosfLicense;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.val;

import nl.sellavik.receivePorts.JosfSettingsRoutes;

@NoArgsConstructor
public class LicenceKeyModel {
    @Getter
    private boolean valid;
    @Getter
    private Date validUntill;
    @Getter
    private String companyName;

    /**
     * Any exception, from the settings lookup through to the licence check, yields null.
     */
    @JsonIgnore
    public static LicenceKeyModel init(String projectLocation) {
        val licenceKeyModel = new LicenceKeyModel();
        try {
            TestPreferences settings = JosfSettingsRoutes.getSettings(projectLocation);
            val fullLicence = settings.licence;
            // Example: "Acme\r\nAB\r\nCD" gives the company "Acme" and the key "ABCD"; text split
            // only by \n stays one part, giving an empty key.
            val licenceParts = fullLicence.split("\r\n");
            val licenceKey = flattenLines(licenceParts, 1, licenceParts.length);
            val licence = JosfLicense.init(licenceKey);
            licenceKeyModel.companyName = licenceParts[0];
            licenceKeyModel.valid = licence.isValid(licenceParts[0]);
            licenceKeyModel.validUntill = licence.validUntill();
            return licenceKeyModel;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Parses a licence string into a {@link LicenceKeyModel}.
     */
    public static LicenceKeyModel parse(String licenceString) {
        val licenceKeyModel = new LicenceKeyModel();
        val licenceParts = licenceString.split("\r\n");
        val licenceKey = flattenLines(licenceParts, 1, licenceParts.length);
        val licence = JosfLicense.init(licenceKey);
        licenceKeyModel.companyName = licenceParts[0];
        licenceKeyModel.valid = licence.isValid(licenceParts[0]);
        licenceKeyModel.validUntill = licence.validUntill();
        return licenceKeyModel;
    }

    private static String flattenLines(String[] content, int start, int end) {
        final StringBuilder returnedLines = new StringBuilder();
        // Loops until i equals end, so start must not exceed end; one part gives an empty string.
        for (int i = start; i != end; i++) {
            returnedLines.append(content[i]);
        }

        return returnedLines.toString();
    }
}
