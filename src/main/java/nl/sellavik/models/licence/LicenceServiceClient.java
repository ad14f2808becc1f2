package nl.sellavik.models.licence;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import josf.util.ObjectMapper;

import webApp.Starter;

/**
 * Calls the licence service and verifies what comes back.
 *
 * <p>A successful reply is only returned once its signature verified (see
 * {@link LicenceResponseVerifier}); a session token is only returned once it
 * verified itself.
 *
 * <p>An error answer carries no signed payload and is reported as-is; {@link Reply#error()}
 * extracts the service's own explanation from it.
 */
public class LicenceServiceClient {

    /** The licence service's address, used when the configuration names none. */
    private static final String DEFAULT_BASE_URL = "https://api.licensing.example/api";

    /**
     * A licence service reply; an error answer carries no signed payload.
     */
    public record Reply(
            int statusCode, String body,
            /** The verified signed payload, or {@code null} for an error answer. */
            JsonNode payload,
            /** The features from the signed payload; {@code null} unless asked. */
            List<LicenceFeature> features,
            /** The end date from the signed payload; {@code null} unless asked. */
            String endDate,
            /** The verified session token from a sign-in, or {@code null}. */
            String sessionToken) {

        /**
         * Only exactly 200 counts as success; any other status, including other 2xx codes, is
         * returned as an unverified error answer.
         */
        public boolean ok() {
            return statusCode == 200;
        }

        /** The human-readable message from the signed reply, or {@code ""}. */
        public String message() {
            return payload != null && payload.hasNonNull("message") ? payload.get("message").asText() : "";
        }

        /** The service's own explanation of why it refused the request. */
        public String error() {
            try {
                // A plain Jackson mapper; a body that is not JSON falls through to the raw-body
                // fallback.
                final JsonNode node = new com.fasterxml.jackson.databind.ObjectMapper().readTree(body);
                if (node != null && node.hasNonNull("error")) {
                    return node.get("error").asText();
                }
            } catch (Exception ignore) {
                // No JSON explanation: fall back to the raw body.
            }
            // Blank or missing bodies get a fixed message, so callers always have text to show.
            return body != null && !body.isBlank() ? body : "Licence service refused the request";
        }
    }

    /**
     * Serialised as the JSON request body; the nonce must be the one later passed to verified.
     */
    private record SendCodeBody(String email, String fingerprint, String nonce) {
    }

    private record VerifyCodeBody(String email, String fingerprint, String code, String nonce) {
    }

    /** Nonce source: unpredictable, so an eavesdropper can neither guess one nor steer a client onto one. */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * One client shared by every instance; HttpClient is safe for concurrent use.
     */
    private static final HttpClient httpClient = HttpClient.newHttpClient();
    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper = ObjectMapper.getMapper();

    /** Read per request. */
    private final Supplier<String> baseUrl;
    private final LicenceResponseVerifier verifier;

    public LicenceServiceClient(LicenceResponseVerifier verifier) {
        this(LicenceServiceClient::configuredBaseUrl, verifier);
    }

    /**
     * The supplier is called on every request, so a changed configuration applies without a new
     * client.
     */
    public LicenceServiceClient(Supplier<String> baseUrl, LicenceResponseVerifier verifier) {
        this.baseUrl = baseUrl;
        this.verifier = verifier;
    }

    private static String configuredBaseUrl() {
        return Starter.config.getString("licenseServiceUrl", DEFAULT_BASE_URL);
    }

    /** Asks the service to send a sign-in code, signed and addressed to {@code fingerprint}. */
    public Reply sendCode(String email, String fingerprint) throws Exception {
        // A fresh nonce per call; the same value must go to both the request and the check, or
        // every reply is rejected.
        final String nonce = nonce();
        final HttpResponse<String> response = post("/license/send-code", new SendCodeBody(email, fingerprint, nonce));
        return verified(response, LicenceResponseVerifier.SEND_CODE, email, fingerprint, nonce);
    }

    /** Exchanges the sign-in code. On success {@code sessionToken} is set and proven valid. */
    public Reply verifyCode(String email, String fingerprint, String code) throws Exception {
        final String nonce = nonce();
        final HttpResponse<String> response = post("/license/verify-code", new VerifyCodeBody(email, fingerprint, code, nonce));
        final Reply reply = verified(response, LicenceResponseVerifier.VERIFY_CODE, email, fingerprint, nonce);
        // Error answers come back without a token check and with a null sessionToken.
        if (!reply.ok()) {
            return reply;
        }
        // A token that does not verify is no token at all.
        final String token = response.headers().firstValue("X-Session-Token").orElse(null);
        verifier.requireSessionToken(token, email, fingerprint);
        // Features and endDate stay null; only validation fills them.
        return new Reply(200, reply.body(), reply.payload(), null, null, token);
    }

    /** Reports token usage to the licence service under the session token. */
    public CompletableFuture<HttpResponse<String>> reportTokenUsage(String sessionToken, Object payload) throws Exception {
        // The reply to this call is not verified; the caller gets the raw future and must check
        // its status. Only this request sets a timeout, of 15 seconds.
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl.get() + "/license/usage"))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + sessionToken)
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload)))
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Calls {@code /validate} for the user and returns the verified list of features and the
     * end date. {@code fingerprint} must be the machine's real fingerprint.
     */
    public Reply getFeatures(String email, String fingerprint) throws Exception {
        final String nonce = nonce();
        // Every query value is URL-encoded, so an email containing "+" or "&" reaches the service
        // intact.
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl.get() + "/license/validate?emailaddress=" + enc(email)
                        + "&fingerprint=" + enc(fingerprint) + "&nonce=" + enc(nonce)))
                .header("Content-Type", "application/json")
                .GET().build();
        final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        final Reply reply = verified(response, LicenceResponseVerifier.VALIDATE, email, fingerprint, nonce);
        if (!reply.ok()) {
            return reply;
        }
        // features throws when the signed list is missing, so a 200 without features fails instead
        // of returning an empty list.
        return new Reply(200, reply.body(), reply.payload(),
                verifier.features(reply.payload()), verifier.endDate(reply.payload()), null);
    }

    private HttpResponse<String> post(String path, Object body) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl.get() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                .build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Verifies a successful reply; error answers carry no signed payload and are
     * returned unverified, with their explanation readable via {@link Reply#error()}.
     */
    private Reply verified(HttpResponse<String> response, String endpoint, String email, String fingerprint, String nonce)
            throws LicenceVerificationException {
        // A non-200 reply is returned without verification; its payload is null, so callers must
        // check ok() before using it.
        if (response.statusCode() != 200) {
            return new Reply(response.statusCode(), response.body(), null, null, null, null);
        }
        final JsonNode payload = verifier.verify(response.body(), endpoint, email, fingerprint, nonce);
        return new Reply(200, response.body(), payload, null, null, null);
    }

    /** A fresh random nonce: 16 bytes, URL-safe Base64 without padding. */
    static String nonce() {
        // 16 bytes is 128 bits, encoded as 22 characters without padding.
        final byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String enc(String value) {
        // Form encoding in UTF-8: a space becomes "+" and "@" becomes "%40".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
