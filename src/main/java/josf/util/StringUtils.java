/*
 * Provides text helpers, mainly for masking secret values before text is logged or sent.
 */
package josf.util;

import io.vertx.core.json.Json;

import java.util.Comparator;
import java.util.Set;

public class StringUtils {

    private static final String MASK = "*****";

    private StringUtils() {}

    public static boolean IsNullBlankOrEmtpy(String value) {
        // True for null, for the empty string and for text made only of whitespace.
        return value == null || value.isBlank();
    }

    /** The text with every known secret value replaced by a mask, longest first. */
    public static String obfuscateSecret(String text, Set<String> secrets) {
        if (text == null || secrets == null) return text;
        String result = text;
        for (String secret : secrets.stream().filter(s -> s != null && !s.isEmpty())
                .sorted(Comparator.comparingInt(String::length).reversed()).toList()) {
            result = result.replace(secret, MASK);
        }
        return result;
    }

    /** As obfuscateSecret, for JSON text, where a secret stands in its JSON-escaped form. */
    public static String obfuscateJsonStringSecret(String json, Set<String> secrets) {
        if (json == null || secrets == null) return json;
        String result = obfuscateSecret(json, secrets);
        for (String secret : secrets) {
            if (secret == null || secret.isEmpty()) continue;
            String encoded = Json.encode(secret);
            // Json.encode adds surrounding quotes, which the substring removes; for a secret a"b,
            // the escaped form a\"b found inside JSON text is masked as well.
            result = result.replace(encoded.substring(1, encoded.length() - 1), MASK);
        }
        return result;
    }
}
