/*
 * Vert.x route handlers that create, inspect, change and tear down test contexts held in
 * Starter.contextMap by id, and push context updates to websocket clients. startContext reads
 * TestPreferences from the body and builds the context through createContext, which sets up
 * certificates and a per-context SSLContext, loads environment variables into the buffers,
 * refreshes the logger's secret list and runs the start hooks. The subscriber given to the context
 * debounces updates and sends JSON snapshots from buildJSONcontext to every socket that openSocket
 * registered in the shared Starter.contextSockets set. closeContext releases database clients,
 * browsers and downloaded files before removing the context. The mock handlers put a single
 * DevTools network filter on a Chrome driver that answers matching requests with the registered
 * mock responses.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import josf.action.web.WebAUT;
import josf.hooks.HooksController;
import josf.mock.MockRecorder;
import josf.model.KeyValuePair;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.mock.BrowserNetworkMock;
import josf.model.mock.MockTriggerResult;
import josf.security.certificate.CertificateController;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.environments.EnvironmentVariableRoutes;
import nl.sellavik.receivePorts.security.CertificateRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;
import nl.sellavik.test.TestContextController;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.remote.http.Filter;

import webApp.Starter;

public class TestContextRoutes {

    /**
     * One shared logger for all the static handlers below; Logger.setSecrets on the Logger class
     * is updated per context in updateSecretsInLogger.
     */
    static Logger log = Logger.getLogger("TestContextRoutes");

    /**
     * start and startDebug share startContext and differ only in the debug flag stored on the new
     * context, which buildJSONcontext later reports as isDebug.
     */
    public static void start(RoutingContext routingContext) {
        startContext(routingContext, false);
    }
    public static void startDebug(RoutingContext routingContext) {
        startContext(routingContext, true);
    }

    /**
     * Sockets are not bound to one context: every socket in Starter.contextSockets receives the
     * snapshots of every context that broadcasts.
     */
    public static void openSocket(RoutingContext routingContext) {
        log.trace("Request received to open a new websocket");
        // A failed upgrade is dropped without a reply or log. A successful one is registered, and
        // its close handler takes it out of the set again so later broadcasts skip it.
        routingContext.request().toWebSocket(ar -> {
            if (ar.succeeded()) {
                ServerWebSocket result = ar.result();
                ar.result().closeHandler(closed ->
                {
                    log.debug("Removing server socket");
                    Starter.contextSockets.remove(result);
                });
                Starter.contextSockets.add(result);
            }
        });
    }

    /**
     * Replies 201 with the JSON snapshot of the new context, or 422 with an ErrorResponse. The
     * response is written once at the end, after either branch has filled in statusCode and
     * response.
     */
    private static void  startContext(RoutingContext routingContext, boolean isDebug) {
        int statusCode = 201;
        String projectId = routingContext.request().getHeader("project-id");
        JsonObject request = routingContext.body().asJsonObject();
        String title = routingContext.pathParam("title");

        JsonObject response = new JsonObject();
        TestPreferences preferences;
        try {
            // A body that cannot be mapped onto TestPreferences, or an IOException from
            // createContext (or an unknown project), gives 422 with the request echoed in the error.
            preferences = ObjectMapper.getMapper().readValue(request.toString(), TestPreferences.class);

            // Each started context gets its own subscriber with its own one-thread scheduler.
            // onComplete shuts that scheduler down, so its thread lives only as long as the
            // context's publisher runs.
            Flow.Subscriber<TestContext> subscriber = new Flow.Subscriber<>() {

                // Updates arriving within 300 ms of a broadcast are merged into one. Example:
                // updates at 0, 100 and 200 ms send the 0 ms one at once, the 100 ms one is
                // overwritten by the 200 ms one, and that one goes out at about 300 ms, which
                // opens a new window until about 600 ms.
                private static final int DEBOUNCE_WINDOW_MS = 300;

                // debounceWindowActive marks that a broadcast went out less than
                // DEBOUNCE_WINDOW_MS ago. pendingContext holds only the newest update seen during
                // that window, so earlier ones within the window are never sent.
                private final ScheduledExecutorService debounceExecutor = Executors.newScheduledThreadPool(1);
                private final AtomicBoolean debounceWindowActive = new AtomicBoolean(false);
                private final AtomicReference<TestContext> pendingContext = new AtomicReference<>();

                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    // Request as much as possible. We want it all!
                    subscription.request(Long.MAX_VALUE);
                    log.trace("Completed. Subscriber is subscribed.");
                }

                @Override
                public void onNext(TestContext updatedContext) {
                    // compareAndSet lets exactly one caller open the window even when updates come
                    // from several threads. The others fall through and only store their context.
                    if (debounceWindowActive.compareAndSet(false, true)) {
                        // No active window: broadcast immediately and open debounce window
                        broadcastContext(updatedContext);
                        debounceExecutor.schedule(
                            this::onDebounceWindowExpired, DEBOUNCE_WINDOW_MS, TimeUnit.MILLISECONDS);
                    } else {
                        // Active window: just store the latest context, will be sent when window expires
                        pendingContext.set(updatedContext);
                    }
                }

                // Runs on the scheduler thread. Taking the pending context and clearing the flag
                // lets the recursive onNext win compareAndSet, so the stored update is broadcast
                // at once and starts its own window. With nothing pending, the next update is sent
                // without delay.
                private void onDebounceWindowExpired() {
                    TestContext pending = pendingContext.getAndSet(null);
                    debounceWindowActive.set(false);
                    if (pending != null) {
                        // A context arrived during the window: broadcast it and open a new window
                        onNext(pending);
                    }
                }

                // Encodes once and sends the same string to every socket. A failing socket is only
                // logged so the others still get the message, and an encoding failure is logged
                // instead of escaping into the publisher.
                private void broadcastContext(TestContext context) {
                    try {
                        String rawContext = buildJSONcontext(context).encode();
                        log.trace("Sending context on socket");
                        for (ServerWebSocket socket : Starter.contextSockets) {
                            try {
                                socket.writeTextMessage(rawContext);
                            } catch (Exception e) {
                                log.debug("Could not send context on a closed socket: " + e);
                            }
                        }
                    } catch (Exception e) {
                        log.error("Something went wrong with encoding: " + e, e);
                    }
                }

                // Errors from the publisher are only logged. The scheduler is shut down only in
                // onComplete.
                @Override
                public void onError(Throwable throwable) {
                    log.error(throwable);
                }

                @Override
                public void onComplete() {
                    log.trace("Completed. Subscriber is completed.");
                    debounceExecutor.shutdown();
                }
            };
            // The subscriber is passed in before any buffers or hooks run, so updates made during
            // creation can already reach the sockets.
            TestContext ctx = createContext(projectId, preferences, title, isDebug, subscriber);
            response = buildJSONcontext(ctx);

        } catch (IOException | IllegalArgumentException e) {
            statusCode = 422;
            ErrorResponse errorBody = new ErrorResponse("1", e.getMessage(), request);
            response = errorBody.getErrorResponse();
        }

        // Json.encodePrettily serializes the success snapshot and the error body alike, with the
        // same JSON content type in both cases.
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Also usable outside the HTTP route. An IOException from the certificate or environment
     * lookups propagates to the caller, while problems in certificateSetup itself are only logged.
     */
    public static TestContext createContext(String projectId, TestPreferences preferences, String title,
                                            boolean isDebug, Flow.Subscriber<TestContext> subscriber) throws IOException {
        // Preferences, project id, debug flag and title are set before certificateSetup because
        // that method reads the project and the certificate settings from the context.
        TestContext ctx = TestContext.init(subscriber);
        ctx.setPreferences(preferences);
        ctx.setProjectId(projectId);
        ctx.setDebug(isDebug);
        ctx.setTitle(title);
        certificateSetup(projectId, ctx);
        // Without an active environment id the buffers start without environment variables. With
        // one, each variable becomes a buffer and overwrites any existing buffer of the same name.
        if (preferences.activeEnvironmentId != null) {
            Map<String, String> envVars = EnvironmentVariableRoutes.getVariablesByEnvironmentId(projectId, preferences.activeEnvironmentId);
            ctx.getBuffers().putAll(envVars);
        }
        // The context is registered before the logger and hooks run, so hooks and later requests
        // can already find it by id.
        Starter.contextMap.put(ctx.getId(), ctx);
        // Logger.setSecrets takes one set at a time, so starting a context replaces the secrets of
        // any context started earlier.
        updateSecretsInLogger(ctx);
        HooksController.runAfterTestContextStartsHooks(ctx);
        return ctx;
    }

    /**
     * Collects the secret values of the context's project and active environment so the logger
     * knows them. A locked store or a failed lookup leaves the set empty, and that empty set still
     * replaces the previous one.
     */
    private static void updateSecretsInLogger(TestContext ctx) {
        Set<String> secrets = new HashSet<>();
        try {
            if (SecretStorageRoutes.isUnlocked(ctx.getProjectId())) {
                // Aliases whose lookup returns null are dropped, and duplicate values collapse in
                // the set.
                secrets = SecretStorageRoutes.getCurrentKeys(ctx.getProjectId())
                    .stream()
                    .map(alias -> SecretStorageRoutes.getSecret(alias, ctx.getPreferences().activeEnvironmentId, ctx.getProjectId()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            }
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Unable to load secrets into logger: " + e.getMessage());
        }
        Logger.setSecrets(secrets);
    }

    /**
     * An unknown id returns silently. Teardown order is database clients, browsers, files to
     * delete, then the before-stop hooks, ctx.close() and removal from the map, so the hooks run
     * while the context can still be looked up.
     */
    public static void closeContext(String contextId) {
        TestContext ctx = Starter.contextMap.get(contextId);
        if (ctx == null)
            return;
        if (!ctx.getDbClients().isEmpty()) {
            ctx.getDbClients().forEach((id, client) -> client.close());
        }
        if (!ctx.getWebAUTList().isEmpty()) {
            // A ConcurrentModificationException stops the loop over the remaining browsers, but
            // the file cleanup, hooks and removal below still run.
            try {
                ctx.getWebAUTList().forEach(webAUT ->  {
                    if (webAUT.getWebDriver() != null) {
                        // The interceptor is closed before the driver quits. The after-stop hooks
                        // run even when quit throws; a browser that is gone does not stop the close.
                        if (null != webAUT.getInterceptor()) {
                            webAUT.getInterceptor().close();
                        }
                        HooksController.runBeforeWebDriverStopsHooks(ctx);
                        try {
                            webAUT.getWebDriver().quit();
                        } catch (WebDriverException gone) {
                            log.warn("The browser could not be quit: " + gone.getMessage());
                        } finally {
                            HooksController.runAfterWebDriverStopsHooks(ctx);
                        }
                    }
                });
            } catch (ConcurrentModificationException error) {
                log.warn("There was a concurrent modification. Clearing the web list");
            }
        }
        // Only files marked for deletion are removed. A failed delete is logged and the remaining
        // files are still processed.
        ctx.getDownloadedFiles()
            .stream()
            .forEach(file -> {
                if (file.isShouldDelete()) {
                    try {
                        Files.delete(Paths.get(file.getFilePath()));
                    } catch (IOException e) {
                        log.error(String.format("An error occured during the deletion of a downloaded file: %s", file.getFilePath()), e);
                    }
                }
            });
        HooksController.runBeforeTestContextStopsHooks(ctx);
        ctx.close();
        Starter.contextMap.remove(contextId);
    }

    /**
     * Replies 200 with the id of the closed context, or 200 with an empty object when the id is
     * unknown. Any exception during closing gives 422 with the requested id in the error body.
     */
    public static void stop(RoutingContext routingContext) {
        int statusCode = 200;
        String contextId = routingContext.request().getParam("id");
        JsonObject response = new JsonObject();
        try {
            // The id is read before closeContext, which removes the context from the map.
            TestContext ctx = Starter.contextMap.get(contextId);
            if (ctx != null) {
                response.put("id", ctx.getId());
                closeContext(contextId);
            }
        } catch (Exception exception) {
            statusCode = 422;
            response = new ErrorResponse("1", exception.getMessage(), contextId).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Always replies 200. The body's status field is ok, connection lost or not active, which
     * tells apart a responsive browser, a driver call that throws and a context without a web
     * application.
     */
    @Deprecated(since = "3.3.8", forRemoval = true)
    public static void pingBrowser(RoutingContext routingContext) {
        int statusCode = 200;
        String ctxId = routingContext.pathParam("id");
        TestContext ctx = Starter.contextMap.get(ctxId);
        WebAUT aut = ctx.getWebAUT();
        JsonObject response = new JsonObject();
        String status;
        if (aut != null) {
            try {
                // Any call on the driver tells whether the browser still responds
                aut.getWebDriver().getCurrentUrl();
                status = "ok";
            } catch (Exception e) {
                status = "connection lost";
            }
        } else {
            status = "not active";
        }
        response.put("status", status);

        routingContext.response()
            .setStatusCode(statusCode)
            .putHeader("content-type", "application/json; charset=utf-8")
            .end(Json.encodePrettily(response));
    }

    /**
     * switchTo().alert() throws a WebDriverException when no alert is open, so the catch is the
     * false result.
     */
    private static boolean alertIsPresent(WebAUT webAUT) {
        try {
            webAUT.getWebDriver().switchTo().alert();
            return true;
        } catch (WebDriverException noAlert) {
            return false;
        }
    }

    /**
     * Unknown ids give 404 with an empty object, because buildJSONcontext returns an empty object
     * for null.
     */
    @Deprecated(since = "3.3.8", forRemoval = true)
    public static void read(RoutingContext routingContext) {
        String ctxId = routingContext.pathParam("id");
        TestContext ctx = Starter.contextMap.get(ctxId);
        int statusCode = ctx != null ? 200 : 404;
        JsonObject response = buildJSONcontext(ctx);

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Collections are encoded to a JSON string and parsed back into Vert.x JsonObject or
     * JsonArray, so nested beans become plain JSON that JsonObject.encode can write.
     * webAutTitleList holds only each web application's path.
     */
    public static JsonObject buildJSONcontext(TestContext ctx) {
        JsonObject response = new JsonObject();
        if (ctx != null) {
            response.put("webAutTitleList", ctx.getWebAUTList().stream().map(webAut -> webAut.getPath()).toArray());
            response.put("buffers", new JsonObject(Json.encode(ctx.getBuffers())));
            response.put("preferences", new JsonObject(Json.encode(ctx.getPreferences())));
            response.put("status", ctx.getStatus());
            response.put("apiResponses", new JsonArray(Json.encode(ctx.getApiResponses())));
            response.put("accessibilityReports", new JsonArray(Json.encode(ctx.getAccessibilityReports())));
            response.put("activatedMocks", new JsonArray(Json.encode(ctx.getActiveMocks())));
            response.put("downloadedFiles", new JsonArray(Json.encode(ctx.getDownloadedFiles())));
            response.put("id", ctx.getId());
            response.put("cookies", ctx.getCookies());
            response.put("isDebug", ctx.isDebug());
        }
        return response;
    }

    /**
     * The key is always translated as plain text. The value takes the JSON route when, after
     * trimming, it starts and ends with matching braces or brackets: " {\"a\":1} " does, "{abc"
     * does not. A null value is tested as an empty string, and the untrimmed original is passed on
     * in both routes.
     */
    public static KeyValuePair translateVariable (KeyValuePair item, TestContext ctx, boolean emptyReplacement) {
        KeyValuePair parsedItem = new KeyValuePair();
        parsedItem.key = ActionRoutes.translateBuffers(item.key, ctx, emptyReplacement);

        String trimmedValue = item.value != null ? item.value.trim(): "";
        if ((trimmedValue.startsWith("{") && trimmedValue.endsWith("}"))
                || (trimmedValue.startsWith("[") && trimmedValue.endsWith("]"))) {
            parsedItem.value = ActionRoutes.translateBuffersForJson(item.value, ctx);
        } else {
            parsedItem.value = ActionRoutes.translateBuffers(item.value, ctx, emptyReplacement);
        }
        return parsedItem;
    }

    /**
     * Every item is translated before any buffer is written, so one failing item leaves the
     * buffers unchanged. The reply is the translated list, or an empty list with 404 for an
     * unknown context.
     */
    public static void updateVariables(RoutingContext routingContext) {
        String ctxId = routingContext.pathParam("id");
        // Boolean.parseBoolean gives true only for "true" in any case; a missing or other value
        // gives false.
        Boolean emptyReplacement = Boolean.parseBoolean(routingContext.pathParam("emptyReplacement"));
        TestContext ctx = Starter.contextMap.get(ctxId);
        int statusCode = ctx != null ? 200 : 404;
        List<KeyValuePair> parsedList = new ArrayList<>();
        if (ctx != null) {
            List<KeyValuePair> request = Arrays
                    .asList(routingContext.body().asPojo(KeyValuePair[].class));
            for (KeyValuePair item : request) {
                try {
                    parsedList.add(translateVariable(item, ctx, emptyReplacement));
                } catch (IllegalArgumentException functionParseError) {
                    statusCode = 422;
                    String errorMessage = String.format("Error during updating the variable `%s` with value `%s`. Error message: \r\n%s",
                            item.key, item.value, functionParseError.getLocalizedMessage());
                    // The 422 error ends the response immediately and returns, so the final reply
                    // below is never written for this request.
                    routingContext
                        .response()
                        .setStatusCode(statusCode)
                        .end(
                            (new ErrorResponse("0", errorMessage, request.toString(), functionParseError))
                                .getErrorResponse()
                                .toBuffer()
                        );
                    return;
                }
            }
            for (KeyValuePair keyValuePair : parsedList) {
                ctx.addBuffer(keyValuePair.key, keyValuePair.value);
            }

        }
        routingContext.response().setStatusCode(statusCode).end(Json.encode(parsedList));
    }

    /**
     * The reply always echoes the sentence. For a known context it adds the translation, and any
     * translation error yields the untranslated sentence instead of an error status.
     */
    public static void bufferToText(RoutingContext routingContext) {
        String ctxId = routingContext.pathParam("id");
        String sentence = routingContext.body().asString();
        TestContext ctx = Starter.contextMap.get(ctxId);
        int statusCode = ctx != null ? 200 : 404;
        JsonObject response = new JsonObject();
        response.put("sentence", sentence );
        if (ctx != null) {
            try {
                String translation = ActionRoutes.translateBuffers(sentence, ctx);
                response.put("translation", translation);
            } catch (Exception someError) {
                response.put("translation", sentence);
            }
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Picks the OS certificate store types from os.name: Windows-ROOT for Windows, both keychain
     * stores for macOS, none for other systems.
     */
    private static List<String> getOsTrustStoreTypes() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) {
            return List.of("Windows-ROOT");
        }
        if (osName.contains("mac")) {
            return List.of("KeychainStore-ROOT", "KeychainStore");
        }
        return List.of();
    }

    /**
     * First enables each project certificate alias that the controller does not yet hold; a
     * failure on one alias is logged and the loop goes on. Then it builds the context's SSLContext
     * from the merged trust sources. Any failure there is logged and leaves the context without an
     * SSLContext.
     */
    private static void certificateSetup(String projectId, TestContext ctx) {

        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        log.info("### CERTIFICATE SETUP ###");
        CertificateRoutes.getAllAliases(projectId).forEach(alias -> {
            try {
                CertificateController controller = CertificateRoutes.getController(location, ctx);
                if (!controller.certificateExists(alias)) {
                    log.info(String.format("Enabling certificate `%s`", alias));
                    String certificatePath = CertificateRoutes.getCertificatePath(alias, projectId).toString();
                    controller.addCertificate(certificatePath, alias);
                } else {
                    log.info(String.format("Already enabled certificate `%s`", alias));
                }
            } catch (Throwable error) {
                log.fatal("An error occurred during the enabling of certificates.");
                log.fatal(error);
            }
        });

        try {
            // Store path and password may contain buffer references and are resolved against the
            // context first.
            String storePath = ActionRoutes.translateBuffers(
                ctx.getPreferences().securitySettings.certificateSettings.storePath, ctx);
            String storePassword = ActionRoutes.translateBuffers(
                ctx.getPreferences().securitySettings.certificateSettings.storePassword, ctx);

            // Load custom keystore for client certificate authentication
            File keyFile = Paths.get(storePath).toFile();
            KeyStore keystore = null;
            // Without the keystore file there are no key managers, so no client certificate is
            // offered. Trust still comes from the other sources. (An unset path is the working
            // folder on Java 24+, so only a regular file counts.)
            if (keyFile.isFile()) {
                keystore = KeyStore.getInstance(keyFile, storePassword.toCharArray());
            } else {
                log.warn(String.format("SSL keystore file not found at: %s \u2014 falling back to default Java cacerts only", storePath));
            }

            // Start with an empty merged trust store and explicitly add all trust anchors:
            // the default Java cacerts, any OS trust store and the custom keystore.
            KeyStore mergedTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty store that the sources below fill in.
            mergedTrustStore.load(null, null);

            boolean hasTrustedCerts = false;

            // Default Java cacerts — always included as first source
            File defaultCacerts = Paths.get(
                System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
            if (!defaultCacerts.exists()) {
                log.error(String.format("Default Java cacerts not found at: %s",
                    defaultCacerts.getAbsolutePath()));
            } else {
                // Default cacerts entries keep their own aliases. The OS and custom entries get a
                // prefix, so equal alias names from different sources do not overwrite each other.
                KeyStore defaultTrust = KeyStore.getInstance(defaultCacerts, "changeit".toCharArray());
                Enumeration<String> defaultAliases = defaultTrust.aliases();
                while (defaultAliases.hasMoreElements()) {
                    String alias = defaultAliases.nextElement();
                    mergedTrustStore.setCertificateEntry(alias, defaultTrust.getCertificate(alias));
                }
                hasTrustedCerts = true;
            }

            // OS trust stores (Windows, macOS) — merged on top
            for (String osTrustStoreType : getOsTrustStoreTypes()) {
                try {
                    KeyStore osTrust = KeyStore.getInstance(osTrustStoreType);
                    // For OS stores, loading with nulls reads the certificates from the operating
                    // system. An unsupported type throws and is logged at info level, and the
                    // other sources still count.
                    osTrust.load(null, null);
                    int osCertificates = 0;
                    Enumeration<String> osAliases = osTrust.aliases();
                    while (osAliases.hasMoreElements()) {
                        String alias = osAliases.nextElement();
                        // Only certificate entries are copied; key entries in an OS store are not
                        // trusted.
                        if (osTrust.isCertificateEntry(alias)) {
                            mergedTrustStore.setCertificateEntry(osTrustStoreType + "_" + alias, osTrust.getCertificate(alias));
                            osCertificates++;
                        }
                    }
                    // A store that loads but holds no certificates does not count as a trust
                    // source.
                    hasTrustedCerts = hasTrustedCerts || osCertificates > 0;
                    log.info(String.format("Added %d certificate authorities from the %s store", osCertificates, osTrustStoreType));
                } catch (Exception exception) {
                    log.info(String.format("Certificate store %s is not available: %s", osTrustStoreType, exception.getMessage()));
                }
            }

            // Add custom keystore certificates to trust store and build key managers if available
            KeyManager[] keyManagers = null;
            // Certificate entries of the custom keystore become trust anchors, while its key
            // entries reach only the KeyManagerFactory, which uses the same password as the store.
            if (keystore != null) {
                Enumeration<String> customAliases = keystore.aliases();
                while (customAliases.hasMoreElements()) {
                    String alias = customAliases.nextElement();
                    if (keystore.isCertificateEntry(alias)) {
                        mergedTrustStore.setCertificateEntry("custom_" + alias, keystore.getCertificate(alias));
                        hasTrustedCerts = true;
                    }
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keystore, storePassword.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }

            // Trust is enough to build the context: cacerts alone, any OS certificate or any
            // custom certificate entry lets it continue.
            if (!hasTrustedCerts) {
                log.error("No trusted certificates available (neither Java cacerts nor custom keystore). SSL context not cached.");
                return;
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(mergedTrustStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The finished SSLContext is stored on the test context; a later run of this method
            // replaces it.
            sslContext.init(keyManagers, trustManagers, SecureRandom.getInstanceStrong());
            ctx.setSslContext(sslContext);
            log.info("SSL context cached successfully for test context");
        } catch (Exception e) {
            log.error(String.format("Failed to cache SSL context: %s", e.getMessage()), e);
        }
    }

    /**
     * Replies 202 when the mock is installed, 417 when the driver is not a Chrome driver with
     * DevTools, and 400 when the body cannot be parsed or the web application cannot be obtained.
     */
    public static void applyMock(RoutingContext routingContext) {
        int statusCode = 202;
        String contextId = routingContext.request().getParam("id");
        try {
            BrowserNetworkMock newMock = ObjectMapper.getMapper().readValue(routingContext.body().asString(), BrowserNetworkMock.class);
            TestContext ctx = Starter.contextMap.get(contextId);
            TestContextController controller = new TestContextController(ctx);
            WebDriver driver = controller.getWebAUT().getWebDriver();
            // maybeGetDevTools returns an empty Optional when the driver cannot open a DevTools
            // connection, which the check below turns into 417.
            Optional<DevTools> possibleDevTools = driver instanceof HasDevTools devToolsDriver ? devToolsDriver.maybeGetDevTools() : Optional.empty();
            if (
                    !possibleDevTools.isPresent() ||
                    !(driver instanceof ChromeDriver)
            ) {
                statusCode = 417;
                routingContext.response().setStatusCode(statusCode).end();
                return;
            }
            // The mock is recorded only after the driver check passes, so a 417 leaves both lists
            // unchanged.
            controller.getWebAUT().addBrowserNetworkMock(newMock);
            ctx.addMock(newMock.getId());
            DevTools tools = possibleDevTools.get();
            // A DevTools session is opened on the current window if none exists, before the filter
            // is installed.
            tools.createSessionIfThereIsNotOne(driver.getWindowHandle());
            applyRemainingMocks(ctx, tools);
        } catch (IOException | ApplicationUnderTestException e) {
            log.error(e);
            statusCode = 400;
        }
        routingContext.response().setStatusCode(statusCode).end();
    }

    /**
     * Rebuilds interception from scratch: the old filter is removed first so filters do not stack.
     * With no mocks left, traffic is no longer intercepted.
     */
    private static void applyRemainingMocks(TestContext ctx, DevTools tools) {
        tools.getDomains().network().resetNetworkFilter();
        if (ctx.getWebAUT().getBrowserNetworkMocks().isEmpty())
            return;
        // The mock list is read on each intercepted request, not copied when the filter is built.
        // Mocks are tried in list order and the first match is counted and answered; requests that
        // match none go on to the network.
        Filter f = next -> request -> {
            for (BrowserNetworkMock mock : ctx.getWebAUT().getBrowserNetworkMocks()) {
                SendableRequest ourRequest = mock.getBrowserNetwork().getRequest();
                MockTriggerResult result = MockRecorder.matchesRequest(
                    request,
                    ourRequest,
                    mock.getRules()
                );
                if (result.isMatch()) {
                    ApiResponse ourResponse = mock.getBrowserNetwork().getResponse();
                    ctx.triggerMock(mock.getId());
                    return MockRecorder.toResponse(ourResponse, ctx);
                }
            }
            return next.execute(request);
        };
        tools.getDomains().network().interceptTrafficWith(f);
    }

    /**
     * ctx.removeMock runs before the driver is checked, so a 417 or an ignored failure still
     * follows that removal. On success the reply is 204 and the filter is rebuilt from the mocks
     * that remain.
     */
    public static void deleteMock(RoutingContext routingContext) {
        int statusCode = 204;
        String contextId = routingContext.request().getParam("ctxId");
        String mockId = routingContext.request().getParam("mockId");
        TestContext ctx = Starter.contextMap.get(contextId);
        ctx.removeMock(mockId);
        TestContextController controller = new TestContextController(ctx);
        try {
            WebDriver driver = controller.getWebAUT().getWebDriver();
            Optional<DevTools> possibleDevTools = driver instanceof HasDevTools devToolsDriver ? devToolsDriver.maybeGetDevTools() : Optional.empty();
            if (
                !possibleDevTools.isPresent() ||
                !(driver instanceof ChromeDriver)
            ) {
                statusCode = 417;
                routingContext.response().setStatusCode(statusCode).end();
                return;
            }
            DevTools tools = possibleDevTools.get();
            tools.createSessionIfThereIsNotOne(driver.getWindowHandle());
            applyRemainingMocks(ctx, tools);
        } catch (IOException | ApplicationUnderTestException ignored) {
            // Failing to reapply the remaining mocks is ignored; the mock is already removed
        }
        routingContext.response().setStatusCode(statusCode).end();
    }

}
