/*
 * Checks LicenceResponseVerifier, which accepts a reply only as an envelope whose "signed" token
 * verifies with the public key. The token's claims must also match the request: endpoint, user
 * (sub), machine (fp) and nonce, with exp still ahead. claims() builds a matching set, envelope
 * signs it with a chosen key pair, and refused asserts the exact exception message for each way a
 * reply can fail.
 */
package nl.sellavik.models.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Tokens;

public class LicenceResponseVerifierTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static KeyPair keys;
    private static LicenceResponseVerifier verifier;

    /**
     * One EC key pair for the whole class; the verifier gets only its public half, so signing with
     * any other pair must fail.
     */
    @BeforeClass
    public static void keys() throws Exception {
        keys = Tokens.keyPair("EC");
        verifier = new LicenceResponseVerifier(keys.getPublic());
    }

    /**
     * Claims that match what refused() and the accepting test ask for; exp is epoch seconds ten
     * minutes ahead (milliseconds / 1000 + 600).
     */
    private static ObjectNode claims() {
        return MAPPER.createObjectNode().put("typ", "response").put("endpoint", LicenceResponseVerifier.SEND_CODE)
                .put("sub", "ann@example.org").put("fp", "fp1").put("nonce", "n1")
                .put("exp", System.currentTimeMillis() / 1000 + 600).put("message", "code sent");
    }

    private static String envelope(ObjectNode claims, KeyPair by) throws Exception {
        return MAPPER.createObjectNode().put("signed", Tokens.sign(by.getPrivate(), claims.toString())).toString();
    }

    /**
     * Fails the test if verify returns normally; otherwise the exception's message must equal the
     * expected reason.
     */
    private static void refused(String body, String why) {
        try {
            verifier.verify(body, LicenceResponseVerifier.SEND_CODE, "ann@example.org", "fp1", "n1");
            fail("accepted: " + body);
        } catch (LicenceVerificationException e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test
    public void aReplySignedForThisRequestIsAccepted() throws Exception {
        assertEquals("code sent", verifier.verify(envelope(claims(), keys), LicenceResponseVerifier.SEND_CODE,
                "ann@example.org", "fp1", "n1").get("message").asText());
    }

    /**
     * Each line changes one claim only, showing every claim is checked on its own with its own
     * message.
     */
    @Test
    public void aReplySignedForAnotherRequestIsRefused() throws Exception {
        refused(envelope(claims().put("endpoint", LicenceResponseVerifier.VALIDATE), keys), "the response was signed for another endpoint");
        refused(envelope(claims().put("sub", "bob@example.org"), keys), "the response was signed for another user");
        refused(envelope(claims().put("fp", "fp2"), keys), "the response was signed for another machine");
        refused(envelope(claims().put("nonce", "n2"), keys), "the response was signed for another request");
    }

    @Test
    public void expiredUnsignedAndForeignRepliesAreRefused() throws Exception {
        // An exp equal to the current second is already refused as expired. A body without a
        // "signed" field has no signature at all, and a token signed by a fresh key pair fails
        // verification.
        refused(envelope(claims().put("exp", System.currentTimeMillis() / 1000), keys), "the signed response has expired");
        refused("{\"message\":\"code sent\"}", "the response carries no signature");
        refused(envelope(claims(), Tokens.keyPair("EC")), "the signature does not verify");
    }
}
