package nl.sellavik.models.licence;

/**
 * A licence service reply or session token could not be verified: it is
 * unsigned, malformed, its signature does not verify, it has expired, or it is
 * not addressed to the request that was made.
 */
public class LicenceVerificationException extends Exception {

    /**
     * Checked, so every caller of the verifier must handle a rejected reply.
     */
    public LicenceVerificationException(String message) {
        super(message);
    }

}
