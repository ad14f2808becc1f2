package nl.sellavik.utility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringUtility {

    /** The Base64 form of the UTF-8 bytes of the given text. */
    public static String toBase64String(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
