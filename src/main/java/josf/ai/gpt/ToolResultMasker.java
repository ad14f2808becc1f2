package josf.ai.gpt;

import io.vertx.core.json.Json;

import java.util.Set;

import josf.util.Logger;

/**
 * Replaces every registered secret with the mask in text about to enter the
 * model's context.
 */
public final class ToolResultMasker {

    public static final String MASK = "****";

    private ToolResultMasker() {
    }

    /** The text with every secret replaced by the mask. The raw secret and
     *  its JSON-escaped form are both covered. */
    public static String mask(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Set<String> secrets = Logger.getSecrets();
        String masked = text;
        for (String secret : secrets) {
            // Blank secrets are skipped: replacing an empty string would put the mask between
            // every character.
            if (secret == null || secret.isBlank()) {
                continue;
            }
            masked = masked.replace(secret, MASK);
            String escaped = jsonEscaped(secret);
            // Differs only for quotes, backslashes or control characters, e.g. a"b appears as a\"b
            // inside JSON.
            if (!escaped.equals(secret)) {
                masked = masked.replace(escaped, MASK);
            }
        }
        return masked;
    }

    /** The secret as it appears inside a JSON string (quotes stripped). */
    private static String jsonEscaped(String value) {
        // Encoding a string yields it wrapped in quotes, which are cut off here.
        String quoted = Json.encode(value);
        return quoted.substring(1, quoted.length() - 1);
    }
}
