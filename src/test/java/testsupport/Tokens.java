package testsupport;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;

/** Signed tokens as the licence service sends them, under keys a test makes. */
public final class Tokens {

    private Tokens() {
    }

    /** A compact JWS of the claims, signed with the key (ES256 for EC keys, else RS256). */
    public static String sign(PrivateKey key, String claims) throws Exception {
        boolean ec = key instanceof ECPrivateKey;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString(("{\"alg\":\"" + (ec ? "ES256" : "RS256") + "\"}").getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance(ec ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
        signature.initSign(key);
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64.encodeToString(signature.sign());
    }

    /** A new key pair; EC keys on P-256, the curve of ES256. */
    public static KeyPair keyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(algorithm.equals("EC") ? 256 : 2048);
        return generator.generateKeyPair();
    }

    /** A session token of ann@example.org, valid until 2100, signed with a key the licence service never held. */
    public static String madeUp() throws Exception {
        return sign(keyPair("EC").getPrivate(), "{\"sub\":\"ann@example.org\",\"exp\":4102444800}");
    }
}
