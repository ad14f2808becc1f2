package josf.peripheral;

/**
 * The project has no AI setting for a role that is needed.
 */
public class NoAiSettingsException extends IllegalArgumentException {

    /** The machine-readable code of this refusal. */
    public static final String CODE = "no-ai-settings";

    /**
     * @param role the setting that is missing
     */
    public NoAiSettingsException(String role) {
        // Being an IllegalArgumentException, this refusal is also caught wherever that type is
        // handled.
        super("The project has no AI setting for the " + role + ": add one in the project's AI settings.");
    }
}
