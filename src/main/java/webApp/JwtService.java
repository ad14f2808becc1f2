package webApp;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import josf.util.ObjectMapper;

/**
 * Checks compact JWS tokens (header.payload.signature, base64url) of the licence service.
 * The key decides the algorithm (RSA: RS256, EC: ES256/384/512, EdDSA); the token's own
 * "alg" header is not trusted. None of the methods throws: bad input gives false or null.
 */
public final class JwtService {

    /** The licence service's key is not part of this source: a key made at start whose private
     *  half is dropped, so nothing verifies against it. */
    private static final PublicKey KEY = makeKey();

    private static PublicKey makeKey() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
        } catch (Exception e) {
            return null;
        }
    }

    /** The licence service's public key. */
    public static PublicKey publicKey() {
        return KEY;
    }

    /** Whether the token verifies under the licence service's key and has not expired. */
    public static boolean isValid(String token) {
        return isValid(token, publicKey());
    }

    /** Whether the token verifies under {@code key} and has not expired (it expires at its exp
     *  second). A signed reply (typ "response") is not a session token. */
    public static boolean isValid(String token, PublicKey key) {
        final JsonNode claims = read(verifiedPayload(token, key));
        if (claims == null || "response".equals(claims.path("typ").asText(null))) {
            return false;
        }
        final JsonNode exp = claims.get("exp");
        return exp != null && exp.canConvertToLong() && System.currentTimeMillis() / 1000 < exp.asLong();
    }

    /** The payload JSON text when the signature verifies under {@code key}, else null.
     *  Only the signature is checked. */
    public static String verifiedPayload(String jws, PublicKey key) {
        try {
            final String[] parts = jws.split("\\.", -1);
            if (parts.length != 3 || key == null) {
                return null;
            }
            final Base64.Decoder dec = Base64.getUrlDecoder();
            final Signature signature = Signature.getInstance(algorithm(key));
            signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(dec.decode(parts[2]))
                    ? new String(dec.decode(parts[1]), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The email the token was issued to (claim "email", else "sub"), read without verifying. */
    public static String getEmail(String token) {
        final JsonNode claims = claims(token);
        return claims == null ? null : claims.path("email").asText(claims.path("sub").asText(null));
    }

    /** The machine fingerprint the token was issued to (claim "fp"), read without verifying. */
    public static String getFingerprint(String token) {
        final JsonNode claims = claims(token);
        return claims == null ? null : claims.path("fp").asText(null);
    }

    private static String algorithm(PublicKey key) {
        switch (key.getAlgorithm()) {
            case "RSA":
                return "SHA256withRSA";
            case "EC":
                final int bits = ((java.security.interfaces.ECPublicKey) key).getParams().getOrder().bitLength();
                return (bits > 384 ? "SHA512" : bits > 256 ? "SHA384" : "SHA256") + "withECDSAinP1363Format";
            default:
                return key.getAlgorithm();
        }
    }

    private static JsonNode claims(String token) {
        try {
            final String[] parts = token.split("\\.", -1);
            return parts.length == 3
                    ? read(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonNode read(String json) {
        try {
            final JsonNode node = ObjectMapper.getMapper().readTree(json);
            return node != null && node.isObject() ? node : null;
        } catch (Exception e) {
            return null;
        }
    }
}
