package webApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.junit.Test;

import testsupport.Tokens;

public class JwtServiceTest {

    @Test
    public void aTokenVerifiesOnlyUnderTheKeyThatSignedIt() throws Exception {
        long exp = System.currentTimeMillis() / 1000 + 600;
        for (String algorithm : new String[] {"EC", "RSA"}) {
            KeyPair signer = Tokens.keyPair(algorithm);
            KeyPair other = Tokens.keyPair(algorithm);
            String token = Tokens.sign(signer.getPrivate(), "{\"sub\":\"ann@example.org\",\"fp\":\"abc\",\"exp\":" + exp + "}");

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
        KeyPair keys = Tokens.keyPair("EC");
        long now = System.currentTimeMillis() / 1000;
        assertFalse(JwtService.isValid(Tokens.sign(keys.getPrivate(), "{\"sub\":\"a\",\"exp\":" + now + "}"), keys.getPublic()));
        assertFalse(JwtService.isValid(Tokens.sign(keys.getPrivate(), "{\"sub\":\"a\"}"), keys.getPublic()));
        assertFalse(JwtService.isValid(Tokens.sign(keys.getPrivate(), "{\"typ\":\"response\",\"sub\":\"a\",\"exp\":" + (now + 600) + "}"), keys.getPublic()));
        for (String garbage : new String[] {null, "", "a.b", "a.b.c", "%%.%%.%%"}) {
            assertFalse(JwtService.isValid(garbage));
            assertNull(JwtService.verifiedPayload(garbage, keys.getPublic()));
            assertNull(JwtService.getEmail(garbage));
            assertNull(JwtService.getFingerprint(garbage));
        }
    }
}
