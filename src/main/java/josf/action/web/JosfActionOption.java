/*
 * Carries one named option value in public fields that code reads and sets directly;
 * BaseAction.getOption matches on name.
 */
package josf.action.web;

/** The value a step gives an option of its action: a name with a string, number, boolean or null. */
public class JosfActionOption {
    public String name;
    public Object value;

    public JosfActionOption() {
    }

    public JosfActionOption(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
