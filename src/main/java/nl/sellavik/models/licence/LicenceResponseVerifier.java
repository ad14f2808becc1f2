package nl.sellavik.models.licence;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.PublicKey;
import java.util.List;

import webApp.JwtService;

/**
 * Turns a licence service reply envelope into its verified signed payload.
 *
 * <p>The licence service signs every successful answer: the reply is
 * {@code {"signed": "<jwt>"}}, verified against the licence service's public key.
 *
 * <p>The signed payload carries:
 * <ul>
 *   <li>{@code typ} the purpose, which must be {@code response}</li>
 *   <li>{@code endpoint} the request endpoint: {@link #SEND_CODE},
 *       {@link #VERIFY_CODE} or {@link #VALIDATE}</li>
 *   <li>{@code sub} the email address the reply is about</li>
 *   <li>{@code fp} the requesting machine's fingerprint</li>
 *   <li>{@code nonce} the random value chosen for the request, answered untouched:
 *       a signed reply for an earlier request cannot answer a fresh one</li>
 *   <li>{@code exp} when the reply expires, in epoch seconds</li>
 *   <li>other claims are the endpoint's own data, such as {@code features} and
 *       {@code endDate}</li>
 * </ul>
 *
 * <p>{@link #verify} demands all of these to match the request that was made and
 * the reply to be unexpired. The session token handed back on {@link #VERIFY_CODE}
 * is a separate, self-verifying token (see {@link #requireSessionToken}).
 */
public final class LicenceResponseVerifier {

    /**
     * Each value must equal the endpoint claim the service signs, or the reply is rejected.
     */
    public static final String SEND_CODE = "send-code";
    public static final String VERIFY_CODE = "verify-code";
    public static final String VALIDATE = "validate";

    /**
     * Shared across instances; it is only used to read and convert, never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PublicKey key;

    public LicenceResponseVerifier(PublicKey key) {
        this.key = key;
    }

    /** The verifier against the licence service's public key. */
    public static LicenceResponseVerifier forLicenceService() {
        return new LicenceResponseVerifier(JwtService.publicKey());
    }

    /**
     * Verifies a reply envelope and returns its signed payload.
     *
     * @param body     the raw reply body
     * @param endpoint the request endpoint the reply must belong to
     * @param email    the email address the request was about
     * @param fingerprint the machine fingerprint the request was made for
     * @param nonce    the nonce the request carried, or {@code null} for a
     *                 request that carried none
     * @throws LicenceVerificationException on anything unsigned, forged,
     *                                      misaddressed, misdirected or expired
     */
    public JsonNode verify(String body, String endpoint, String email, String fingerprint, String nonce)
            throws LicenceVerificationException {

        // A reply must be a signed envelope.
        final JsonNode envelope = parse(body, "response");
        // A reply without a textual "signed" field is rejected before any of its content is
        // trusted.
        final JsonNode signed = envelope.get("signed");
        if (signed == null || !signed.isTextual()) {
            throw new LicenceVerificationException("the response carries no signature");
        }
        // A null payload means the signature did not verify against this verifier's key.
        final String payloadJson = JwtService.verifiedPayload(signed.asText(), key);
        if (payloadJson == null) {
            throw new LicenceVerificationException("the signature does not verify");
        }

        // The signature vouches that the licence service issued this payload;
        // the claims bind it to what was asked.
        final JsonNode payload = parse(payloadJson, "signed payload");
        // Claims are read only after the signature verified, so every compared value was issued by
        // the key holder.
        requireClaim(payload, "typ", "response", "another purpose");
        requireClaim(payload, "endpoint", endpoint, "another endpoint");
        requireClaim(payload, "sub", email, "another user");
        requireClaim(payload, "fp", fingerprint, "another machine");
        // The reply must carry the request's own nonce, so a captured reply
        // cannot answer this request.
        requireClaim(payload, "nonce", nonce, "another request");
        // A missing or non-numeric exp is rejected. The reply expires at the exp second itself:
        // with exp 1000, a clock reading 1000.000 rejects it.
        final JsonNode exp = payload.get("exp");
        if (exp == null || !exp.canConvertToLong() || System.currentTimeMillis() / 1000 >= exp.asLong()) {
            throw new LicenceVerificationException("the signed response has expired");
        }

        return payload;
    }

    /** The list of features, as signed by the licence service. */
    public List<LicenceFeature> features(JsonNode payload) throws LicenceVerificationException {
        final JsonNode features = payload.get("features");
        if (features == null || !features.isArray()) {
            throw new LicenceVerificationException("the signed response carries no feature list");
        }
        try {
            // Mapping errors surface as IllegalArgumentException; they are rethrown as a
            // verification failure, so callers handle a single exception type.
            return MAPPER.convertValue(features, new TypeReference<List<LicenceFeature>>() {
            });
        } catch (IllegalArgumentException e) {
            throw new LicenceVerificationException("the signed feature list is malformed");
        }
    }

    /** The end of the licence term from the signed response, or {@code null}. */
    public String endDate(JsonNode payload) {
        final JsonNode endDate = payload.get("endDate");
        // A missing or non-text endDate gives null, not an error.
        return endDate != null && endDate.isTextual() ? endDate.asText() : null;
    }

    /**
     * The session token must itself verify and must be addressed to this user
     * and, when it carries a fingerprint, to this machine.
     */
    public void requireSessionToken(String token, String email, String fingerprint)
            throws LicenceVerificationException {
        if (!JwtService.isValid(token, key)) {
            throw new LicenceVerificationException("the session token does not verify or has expired");
        }
        // A token that carries no email never equals the expected email, so it is rejected.
        if (!email.equals(JwtService.getEmail(token))) {
            throw new LicenceVerificationException("the session token was issued to another user");
        }
        final String tokenFingerprint = JwtService.getFingerprint(token);
        // A token without a fingerprint passes for any machine.
        if (tokenFingerprint != null && !tokenFingerprint.equals(fingerprint)) {
            throw new LicenceVerificationException("the session token was issued to another machine");
        }
    }

    /**
     * Whether the session token verifies and was handed out to this machine.
     * A token that carries no fingerprint is accepted.
     */
    public boolean isSessionTokenFor(String token, String fingerprint) {
        if (!JwtService.isValid(token, key)) {
            return false;
        }
        final String tokenFingerprint = JwtService.getFingerprint(token);
        return tokenFingerprint == null || tokenFingerprint.equals(fingerprint);
    }

    /**
     * An expected claim must be present and must match; when nothing is
     * expected, the claim must be absent or null.
     */
    private static void requireClaim(JsonNode payload, String claim, String expected, String otherwise)
            throws LicenceVerificationException {
        final JsonNode value = payload.get(claim);
        // No expected value, as for a request without a nonce, demands the claim be absent, so a
        // reply that carries a nonce cannot answer such a request.
        if (expected == null) {
            if (value != null && !value.isNull()) {
                throw new LicenceVerificationException("the response was signed for " + otherwise);
            }
            return;
        }
        // The claim must be a JSON string; a number with the same digits is still rejected.
        if (value == null || !value.isTextual() || !expected.equals(value.asText())) {
            throw new LicenceVerificationException("the response was signed for " + otherwise);
        }
    }

    private static JsonNode parse(String json, String what) throws LicenceVerificationException {
        try {
            final JsonNode node = MAPPER.readTree(json);
            // Arrays and scalars parse as JSON but are rejected here, because claims are looked up
            // by name.
            if (node == null || !node.isObject()) {
                throw new LicenceVerificationException("the " + what + " is not a JSON object");
            }
            return node;
        } catch (LicenceVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenceVerificationException("the " + what + " is not valid JSON");
        }
    }

}
