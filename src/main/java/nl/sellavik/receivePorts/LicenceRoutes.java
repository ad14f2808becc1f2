package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.licence.LicenceFeature;
import nl.sellavik.models.licence.LicenceKeyModel;
import nl.sellavik.models.licence.LicenceResponseVerifier;
import nl.sellavik.models.licence.LicenceServiceClient;
import nl.sellavik.models.licence.LicenceVerificationException;
import nl.sellavik.models.licence.MachineFingerprint;
import nl.sellavik.models.licence.SessionTokens;
import nl.sellavik.models.licence.TokenUsageReporter;

import webApp.JwtService;
import webApp.Starter;

/**
 * Methods that can provide or set the licence in the project settings, and that check the
 * licence features at the licence service.
 */

public class LicenceRoutes {

    private static final Logger LOG = Logger.getLogger("Licence check");

    /** Outage lines already logged at warning level, keyed "kind:email"; repeats of the same line
     *  go out at debug level. The keys of an email are removed once the licence service answers
     *  again. */
    private static final Set<String> outageLogged = ConcurrentHashMap.newKeySet();

    @SuppressWarnings("unused")
    private record SendVerificationCodeRequest(String email) { }

    /**
     * Message from the browser on the licence socket: message is the type ("update-token",
     * "check-local-license" or "invalidate-token"), and data carries the token or the project id.
     */
    @SuppressWarnings("unused")
    private record WsMessage(String message, WsData data) { }

    @SuppressWarnings("unused")
    private record WsData(String token, String projectId) { }

    /**
     * Reply to the browser on the licence websocket.
     */
    private record LicenseResponse(List<LicenceFeature> features, String endDate, boolean graced,
                                   LicenceKeyModel localLicense, String error) {

        /**
         * A fresh answer from the licence service: graced is false, with no local licence and no
         * error.
         */
        static LicenseResponse verified(final List<LicenceFeature> features, final String endDate) {
            return new LicenseResponse(features, endDate, false, null, null);
        }

        /**
         * Keeps the features and end date of a remembered answer and only sets graced, so the
         * browser can tell a reused answer from a fresh one.
         */
        LicenseResponse asGraced() {
            return new LicenseResponse(features, endDate, true, null, null);
        }

        /**
         * A licence read from the project: an empty feature list, with the licence itself in
         * localLicense.
         */
        static LicenseResponse local(final LicenceKeyModel local) {
            return new LicenseResponse(Arrays.asList(), null, false, local, null);
        }

        /**
         * Only the error field is set; the features are null, not empty.
         */
        static LicenseResponse error(final String error) {
            return new LicenseResponse(null, null, false, null, error);
        }
    }

    public record ValidateCodeRequest(String email, String fingerprint, String code) { }

    /**
     * One verifier serves both the client's response checks and the session token check on
     * "update-token".
     */
    private static final LicenceResponseVerifier verifier = LicenceResponseVerifier.forLicenceService();

    private static final LicenceServiceClient licenceServiceClient = new LicenceServiceClient(verifier);

    /**
     * The last verified answer per email for the lifetime of the process, shared by every socket
     * of that email. During an outage returnGrace resends it, and a refusal removes it.
     */
    private static final ConcurrentHashMap<String, LicenseResponse> lastSuccessfulResponses = new ConcurrentHashMap<>();

    /**
     * Time of the first failure per email since the service last answered; the grace period is
     * measured from it.
     */
    private static final ConcurrentHashMap<String, Long> firstFailureTimes = new ConcurrentHashMap<>();

    public static void getLicence(final RoutingContext routingContext) {

        final var statusCode = 200;

        final var projectId = routingContext.request().headers().get("project-id");
        final var project = Starter.getWorkspace().getProject(projectId);
        final var projectLocation = project.getLocation();

        final var licenceKeyModel = LicenceKeyModel.init(projectLocation);

        routingContext.response()
            .setStatusCode(statusCode)
            .putHeader("content-type", "application/json; charset=utf-8")
            .end(Json.encodePrettily(licenceKeyModel));
    }

    public static void updateLicence(final RoutingContext routingContext) {

        final var projectId = routingContext.request().headers().get("project-id");
        var statusCode = 201;
        var response = "";
        List<FileUpload> fileUploads = routingContext.fileUploads();

        final boolean isLicenceFileValid = validateAndProcessLicence(fileUploads, projectId);

        if (!isLicenceFileValid) {
            // Also returned when no file was uploaded, because an empty list is never valid.
            statusCode = 417; // Expectation failed
            response = "License file invalid or expired. Please try again or contact us at support@vendor.example";
        }

        routingContext.response()
            .setStatusCode(statusCode)
            .end(response);
    }

    public static void validateLicenceFile(final RoutingContext routingContext) {

        var statusCode = 400;
        final List<FileUpload> fileUploads = routingContext.fileUploads();

        // Without a project id the licence is only checked, never stored.
        final boolean isLicenceFileValid = validateAndProcessLicence(fileUploads, null);

        if (isLicenceFileValid) {
            statusCode = 200; // Licence file valid
        }

        routingContext.response()
            .setStatusCode(statusCode)
            .end();
    }

    public static void sendCode(final RoutingContext routingContext) {

        try {
            final var sendVerificationCodeRequest = ObjectMapper.getMapper().readValue(routingContext.body().asString(), SendVerificationCodeRequest.class);

            final var licenceResponse = licenceServiceClient.sendCode(sendVerificationCodeRequest.email, getFingerprint());

            if (licenceResponse.ok()) {
                // Pass the message to the browser.
                final var json = ObjectMapper.getMapper().writeValueAsString(new Message(licenceResponse.message()));
                json(routingContext, 200).end(json);
            } else {
                // Pass the licence service status code and body to the browser as-is.
                json(routingContext, licenceResponse.statusCode()).end(licenceResponse.body());
            }
        } catch (final LicenceVerificationException e) {
            // A response that fails verification is answered with 502 and is never passed on.
            unverified(routingContext, e);
        } catch (final Exception e) {
            // Any other failure, including a request body that cannot be parsed, is reported as
            // 500.
            json(routingContext, 500).end("{\"error\": \"Unable to reach licence service\"}");
        }
    }

    public static void verifyCode(final RoutingContext routingContext) {

        try {
            final var validateCodeRequest = ObjectMapper.getMapper().readValue(routingContext.body().asString(), ValidateCodeRequest.class);

            final var licenceResponse = licenceServiceClient.verifyCode(validateCodeRequest.email,
                getFingerprint(), validateCodeRequest.code);

            if (licenceResponse.ok()) {
                final var json = ObjectMapper.getMapper().writeValueAsString(new Message(licenceResponse.message()));
                // The session token is handed to the browser as a response header.
                json(routingContext, 200).putHeader("X-Session-Token", licenceResponse.sessionToken()).end(json);
            } else {
                json(routingContext, licenceResponse.statusCode()).end(licenceResponse.body());
            }
        } catch (final LicenceVerificationException e) {
            unverified(routingContext, e);
        } catch (final Exception e) {
            json(routingContext, 500).end("{\"error\": \"Unable to reach licence service\"}");
        }
    }

    public static void getFeatures(final RoutingContext routingContext, final Vertx vertx) {
        // Convert the route into a websocket route, as the frontend will connect with a websocket
        routingContext.request().toWebSocket(ar -> {

            if (ar.succeeded()) {
                final ServerWebSocket ws = ar.result();

                final AtomicReference<String> emailRef = new AtomicReference<>();

                // Set in pollNow, and cleared in onComplete whether the fetch succeeds or fails.
                final AtomicBoolean isRunning = new AtomicBoolean(false); // To prevent overlapping execution

                final AtomicReference<Long> timerRef = new AtomicReference<>(null); // Holds the current timer ID

                final AtomicReference<String> tokenRef = new AtomicReference<>();

                // A poll every 10 s, so about 360 polls fall inside the one-hour grace period.
                final int intervalInMillis = 10000;

                // 60 * 60 * 1000 = 3,600,000 ms, which the log lines show as 60 minutes.
                final long gracePeriodInMillis = 60 * 60 * 1000;

                // stopTimer cancels the current polling timer if one is active. The timer is stored in an AtomicReference
                // so that threads see the correct value.
                final Runnable stopTimer = () -> {
                    // Because of getAndSet, a poll and the close handler that stop at the same
                    // moment never cancel the same id twice.
                    final Long currentTimer = timerRef.getAndSet(null);  // Atomically retrieve and clear the timer
                    if (currentTimer != null) {
                        vertx.cancelTimer(currentTimer);
                    }
                };

                // pollNow is executed by the polling loop.
                //
                // The method performs:
                //   • if token invalid:        stop timer, forget the session, send error
                //   • fetch features from licence server (blocking call)
                //   • on success:              send the result to the browser and remember it
                //   • on an outage:            reuse the last answer within the grace period
                //   • on a refusal:            send the error to the browser
                //
                // It is launched every 10 seconds by the Vert.x timer in the websocket handler.
                // If a previous call is still running, the isRunning atomic boolean prevents
                // parallel execution.
                final Runnable pollNow = () -> {
                    final String email = emailRef.get();
                    // A null email means no token was accepted yet, or the session was ended;
                    // timer ticks then do nothing.
                    if (email == null) return;

                    // The session token is checked offline (signature and expiry) before each poll.
                    if (!JwtService.isValid(tokenRef.get())) {
                        LOG.warn("Licence socket: the session token is no longer valid (signature or expiry); the browser is asked to log in again.");
                        stopTimer.run();
                        // Both values are cleared, so later ticks stop at the email check above.
                        tokenRef.set(null);
                        emailRef.set(null);
                        if (!ws.isClosed()) {
                            ws.writeTextMessage("{\"error\": \"Session expired, please re-authenticate\"}");
                        }
                        return;
                    }

                    // Only one fetch runs per socket; a tick that arrives while a fetch is still
                    // running is skipped, not queued.
                    if (isRunning.compareAndSet(false, true)) {
                        // The features are fetched off the event loop.
                        vertx.executeBlocking(() -> licenceServiceClient.getFeatures(email, getFingerprint()))
                            .onSuccess(reply -> {
                                // The service answered: the outage state of this email is cleared.
                                final var wasDownSince = firstFailureTimes.remove(email);
                                // Log keys are dropped only for answers below 500, so a repeated
                                // 5xx answer keeps its "answered" line at debug level. The
                                // "answers again" line is written only when an outage line was
                                // logged for this email.
                                if (reply.statusCode() < 500 && outageLogged.removeIf(key -> key.endsWith(":" + email))) {
                                    LOG.info("Licence service answers again"
                                        + (wasDownSince != null ? ", after " + (System.currentTimeMillis() - wasDownSince) / 1000 + " s" : "")
                                        + ".");
                                }
                                if (reply.ok()) {
                                    final var license = LicenseResponse.verified(reply.features(), reply.endDate());
                                    // This is the answer that returnGrace resends during a later
                                    // outage.
                                    lastSuccessfulResponses.put(email, license);
                                    send(ws, license);
                                } else if (reply.statusCode() >= 500) {
                                    // Answered, but not an answer to the licence question.
                                    logOutage("answered", email, "Licence service answered "
                                        + reply.statusCode() + ": " + cut(reply.body()));
                                    returnGrace(ws, emailRef, tokenRef, gracePeriodInMillis, stopTimer, email);
                                } else {
                                    // The service refused the session or the licence: the browser is told,
                                    // and the refusal is logged here as well.
                                    LOG.warn("Licence service refused (" + reply.statusCode() + "): "
                                        + cut(reply.body()) + " — the browser's session is ended.");
                                    // Dropped so that a later outage cannot grant a grace period
                                    // on a refused licence.
                                    lastSuccessfulResponses.remove(email);
                                    send(ws, LicenseResponse.error(reply.error()));
                                }
                            })
                            .onFailure(e -> {
                                // Once the browser has left, a failure is neither logged nor sent.
                                if (ws.isClosed()) return;
                                if (e instanceof LicenceVerificationException) {
                                    // An unverifiable response must not be trusted, and no grace period applies.
                                    LOG.warn("Licence service answer could not be verified: " + e.getMessage()
                                        + " — the browser's session is ended.");
                                    // The failure time is cleared, so a later outage starts a new
                                    // grace period.
                                    firstFailureTimes.remove(email);
                                    send(ws, LicenseResponse.error(
                                        "Licence service response could not be verified: " + e.getMessage()));
                                    return;
                                }
                                logOutage("unreachable", email, "Licence service could not be reached: "
                                    + e.getClass().getSimpleName());
                                returnGrace(ws, emailRef, tokenRef, gracePeriodInMillis, stopTimer, email);
                            })
                            .onComplete(v -> isRunning.set(false));
                    }
                };

                // Handle incoming WebSocket messages
                ws.textMessageHandler(messageString -> {
                    // Any exception, whether a parse error or an unknown project, is answered with
                    // "Invalid message format".
                    try {
                        final WsMessage message = ObjectMapper.getMapper().readValue(messageString, WsMessage.class);
                        if ("update-token".equals(message.message())) {
                            final String newToken = message.data() != null ? message.data().token() : null;
                            // Only a valid session token for this machine's fingerprint is accepted.
                            if (verifier.isSessionTokenFor(newToken, getFingerprint())) {
                                tokenRef.set(newToken); // Save it for the next re-checks

                                // Store the new session token.
                                SessionTokens.update(newToken);

                                // Send any pending token usage reports with the new token.
                                TokenUsageReporter.sendPending(licenceServiceClient, newToken);

                                // The old timer is stopped before a new one starts, so one socket
                                // never has two periodic timers.
                                stopTimer.run(); // Remove previous timer if it exists
                                // The email must be set before pollNow runs, because pollNow
                                // returns at once while it is null.
                                emailRef.set(JwtService.getEmail(newToken)); // The payload of the newly received token is decoded
                                // The immediate poll gives the browser an answer without waiting
                                // the first 10 s.
                                pollNow.run(); // Poll immediately

                                // Start periodic polling:
                                timerRef.set(vertx.setPeriodic(intervalInMillis, id -> pollNow.run()));
                            } else {
                                LOG.warn("Licence socket: update-token refused: not a valid session token for this machine (signature, expiry or fingerprint).");
                                tokenRef.set(null);
                                emailRef.set(null);
                                ws.writeTextMessage("{\"error\": \"Invalid or expired token\"}");
                            }
                        } else if ("check-local-license".equals(message.message())) {
                            final String projectId = message.data() != null ? message.data().projectId() : null;
                            final var project = Starter.getWorkspace().getProject(projectId);
                            final var projectLocation = project.getLocation();
                            final var licenceKeyModel = LicenceKeyModel.init(projectLocation);

                            // A null model is reported as an invalid local licence.
                            if (licenceKeyModel != null) {
                                send(ws, LicenseResponse.local(licenceKeyModel));
                            } else {
                                ws.writeTextMessage("{\"status\": \"Local license is invalid\"}");
                            }
                        } else if ("invalidate-token".equals(message.message())) {
                            // The browser signed out: end the session here too.
                            SessionTokens.invalidate(tokenRef.get());
                            tokenRef.set(null);
                            emailRef.set(null);
                            stopTimer.run();
                        } else {
                            // The type comes from the browser; printable keeps it to one short log
                            // line.
                            LOG.warn("Licence socket: unknown message type '" + printable(message.message()) + "'.");
                            ws.writeTextMessage("{\"error\": \"Unknown message type\"}");
                        }
                    } catch (final Exception e) {
                        // Log the exception class only, not its text.
                        LOG.warn("Licence socket: a message could not be handled: " + e.getClass().getSimpleName());
                        ws.writeTextMessage("{\"error\": \"Invalid message format\"}");
                    }
                });

                // When the browser disconnects (page closed, navigation away, connection loss),
                // the periodic polling timer should be stopped so the backend does not continue making
                // licence checks for a client that no longer listens.
                ws.closeHandler(v -> stopTimer.run());
            }
        });
    }

    // Record a failed licence service request, and answer the browser. While the first failure of this
    // email is younger than the grace period, the last successful answer is reused with "graced" set;
    // without such an answer, or after the grace period, the browser's session is ended.
    private static void returnGrace(final ServerWebSocket ws, final AtomicReference<String> emailRef,
                                   final AtomicReference<String> tokenRef, final long gracePeriodInMillis,
                                   final Runnable stopTimer, final String email) {
        final long now = System.currentTimeMillis();
        // putIfAbsent returns null only for the first failure since the last answer, so
        // firstFailure is true once per outage.
        final boolean firstFailure = firstFailureTimes.putIfAbsent(email, now) == null;
        final var lastSuccess = lastSuccessfulResponses.get(email);
        // Read back after putIfAbsent, so the value is the start of the outage, not now. Example:
        // a first failure at minute 0 gives graced answers until just before minute 60; the
        // session then ends.
        final var firstFailureTime = firstFailureTimes.get(email);

        // Grace needs an answer that succeeded earlier in this process and an outage younger than
        // the period.
        if (lastSuccess != null && firstFailureTime != null
            && now - firstFailureTime < gracePeriodInMillis) {
            // Only the start of the grace period is logged.
            if (firstFailure) {
                logOutage("grace", email, "Licence service unavailable: the last answer is used for up to "
                    + gracePeriodInMillis / 60000 + " minutes.");
            }
            send(ws, lastSuccess.asGraced());
        } else {
            LOG.warn(lastSuccess == null
                ? "Licence service unavailable and no earlier answer in this run of JOSF, so no grace period: the browser's session is ended."
                : "Licence service unavailable for longer than the grace period of "
                    + gracePeriodInMillis / 60000 + " minutes: the browser's session is ended.");
            // Stop the timer and invalidate the token in the backend so no further requests are made.
            stopTimer.run();
            // Clearing both values makes later ticks stop at the email check, even if a tick is
            // already queued.
            tokenRef.set(null);
            emailRef.set(null);
            ws.writeTextMessage("{\"error\": \"Unable to reach licence service\"}");
        }
    }

    @SuppressWarnings("unused")
    private record Message(String message) { }

    /**
     * Only sets the status and the JSON content type; the caller ends the response.
     */
    private static HttpServerResponse json(final RoutingContext routingContext, final int status) {
        return routingContext.response()
            .setStatusCode(status)
            .putHeader("content-type", "application/json; charset=utf-8");
    }

    /** Answers 502 when the licence service response could not be verified. */
    private static void unverified(final RoutingContext routingContext, final LicenceVerificationException e) {
        try {
            json(routingContext, 502).end(ObjectMapper.getMapper()
                .writeValueAsString(new Error("Licence service response could not be verified: " + e.getMessage())));
        } catch (final JsonProcessingException never) {
            // A fixed text is sent in case the error cannot be encoded.
            json(routingContext, 502).end("{\"error\": \"Licence service response could not be verified\"}");
        }
    }

    @SuppressWarnings("unused")
    private record Error(String error) { }

    /** Logs an outage line once per email and kind; repeats of the same line go out at debug level. */
    private static void logOutage(final String kind, final String email, final String text) {
        // Set.add is true only for the first "kind:email" key. The keys are removed when the
        // service answers below 500 again.
        if (outageLogged.add(kind + ":" + email)) {
            LOG.warn(text);
        } else {
            LOG.debug(text);
        }
    }

    /** A user string, cut short and stripped of control characters, fit for writing into the log. */
    static String printable(final String message) {
        if (message == null) {
            return "";
        }
        // Control characters such as newlines become spaces, so "a\nb" becomes "a b".
        final var clean = message.replaceAll("\\p{Cntrl}", " ");
        // Example: a 75-character text becomes its first 60 characters plus "…".
        return clean.length() > 60 ? clean.substring(0, 60) + "…" : clean;
    }

    /** A service body on one line, cut short enough for the log. */
    private static String cut(final String body) {
        if (body == null) {
            return "(no body)";
        }
        // Runs of whitespace, line breaks included, become one space, so a body stays on one log
        // line.
        final var oneLine = body.replaceAll("\\s+", " ").strip();
        // Bodies over 500 characters are cut to 500 plus "…".
        return oneLine.length() > 500 ? oneLine.substring(0, 500) + "…" : oneLine;
    }

    private static void send(final ServerWebSocket ws, final LicenseResponse response) {
        // A send after the socket has closed is skipped.
        if (ws.isClosed()) {
            return;
        }
        try {
            ws.writeTextMessage(ObjectMapper.getMapper().writeValueAsString(response));
        } catch (final JsonProcessingException e) {
            ws.writeTextMessage("{\"error\": \"Could not encode licence response\"}");
        }
    }
    /**
     * Read the uploaded licence files until a valid licence is found; invalid files are deleted.
     * When a project id is given, the valid licence is stored in that project's settings.
     * @param fileUploads : list of uploaded files to check for a license
     * @param projectId : id of the project from which the user is uploading a licence, or null
     * @return true if a valid licence has been found. False if not valid.
     */
    private static boolean validateAndProcessLicence(final List<FileUpload> fileUploads, final String projectId) {
        try {
            // The first valid file wins; files after it are neither read nor deleted.
            for (final FileUpload licenceFile : fileUploads) {
                final String licence = readLicenceFile(licenceFile);
                final LicenceKeyModel licenceKeyModel = LicenceKeyModel.parse(licence);

                if (licenceKeyModel.isValid()) {
                    if (projectId != null) {
                        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
                        final var settings = JosfSettingsRoutes.getSettings(projectLocation);
                        settings.setLicence(licence);
                        JosfSettingsRoutes.update(projectLocation, settings);
                    }
                    return true;
                } else {
                    // An invalid upload is deleted before the next file is tried.
                    Files.delete(Paths.get(licenceFile.uploadedFileName()));
                }
            }
            return false;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Reads the licence file uploaded by the user
     * @param licenceFile : the uploaded licence file
     * @return the content of the file
     * @throws IOException if the file cannot be read
     */
    private static String readLicenceFile(final FileUpload licenceFile) throws IOException {
        final Path uploadPath = Paths.get(licenceFile.uploadedFileName());
        final byte[] licenceContentAsBytes = Files.readAllBytes(uploadPath);
        // new String(byte[]) decodes with the platform's default charset.
        return new String(licenceContentAsBytes);
    }

    public static String getFingerprint() throws IOException {
        return MachineFingerprint.get();
    }
}
