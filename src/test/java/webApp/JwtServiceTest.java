package webApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;

import org.junit.Test;

public class JwtServiceTest {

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

    @Test
    public void aTokenVerifiesOnlyUnderTheKeyThatSignedIt() throws Exception {
        long exp = System.currentTimeMillis() / 1000 + 600;
        for (String algorithm : new String[] {"EC", "RSA"}) {
            KeyPair signer = keyPair(algorithm);
            KeyPair other = keyPair(algorithm);
            String token = sign(signer.getPrivate(), "{\"sub\":\"ann@example.org\",\"fp\":\"abc\",\"exp\":" + exp + "}");

            assertTrue(JwtService.isValid(token, signer.getPublic()));
            assertEquals("ann@example.org", JwtService.getEmail(token));
            assertEquals("abc", JwtService.getFingerprint(token));
            assertFalse(JwtService.isValid(token, other.getPublic()));
            assertNull(JwtService.verifiedPayload(token, other.getPublic()));
            // Nobody holds the private half of the licence service's stand-in key.
            assertFalse(JwtService.isValid(token));
        }
    }

    @Test
    public void expiredSignedRepliesAndGarbageAreRefusedWithoutThrowing() throws Exception {
        KeyPair keys = keyPair("EC");
        long now = System.currentTimeMillis() / 1000;
        assertFalse(JwtService.isValid(sign(keys.getPrivate(), "{\"sub\":\"a\",\"exp\":" + now + "}"), keys.getPublic()));
        assertFalse(JwtService.isValid(sign(keys.getPrivate(), "{\"sub\":\"a\"}"), keys.getPublic()));
        assertFalse(JwtService.isValid(sign(keys.getPrivate(), "{\"typ\":\"response\",\"sub\":\"a\",\"exp\":" + (now + 600) + "}"), keys.getPublic()));
        for (String garbage : new String[] {null, "", "a.b", "a.b.c", "%%.%%.%%"}) {
            assertFalse(JwtService.isValid(garbage));
            assertNull(JwtService.verifiedPayload(garbage, keys.getPublic()));
            assertNull(JwtService.getEmail(garbage));
            assertNull(JwtService.getFingerprint(garbage));
        }
    }
}
