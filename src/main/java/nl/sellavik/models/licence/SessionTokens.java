package nl.sellavik.models.licence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import webApp.JwtService;

/**
 * The latest known session token of each signed-in user, keyed by the email
 * address in the token.
 */
public final class SessionTokens {

    /** Latest token per user. */
    private static final Map<String, String> LATEST = new ConcurrentHashMap<>();

    private SessionTokens() {
    }

    /** Remembers the token as the latest one of its user. */
    public static void update(String token) {
        // A token without an email is not stored.
        final String email = JwtService.getEmail(token);
        if (email != null) {
            LATEST.put(email, token);
        }
    }

    /** Forgets the given token, if it is still the latest one of its user. */
    public static void invalidate(String token) {
        final String email = JwtService.getEmail(token);
        if (email != null) {
            // Removes only when the exact token is still mapped, so invalidating an older token
            // keeps a newer one.
            LATEST.remove(email, token);
        }
    }

    /**
     * A supplier that always yields the freshest known token of {@code token}'s
     * user, falling back to {@code token} itself when none is known.
     */
    public static Supplier<String> following(String token) {
        // The email is read once; each get() looks up the current latest token for it.
        final String email = JwtService.getEmail(token);
        return () -> {
            final String latest = email != null ? LATEST.get(email) : null;
            return latest != null ? latest : token;
        };
    }

}
