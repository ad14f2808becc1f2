/*
 * Exercises test contexts through their routes, together with the environment, variable, secret
 * and certificate routes that feed them, all using one project made for the class. startContext
 * posts preferences, requires 201 and returns the new context's id. The tests read, stop and
 * update contexts, translate text against their variables, load environment values on activation
 * or at start, use a stored secret in a translation, and check that a certificate added to the
 * project is written into the keystore the context builds.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Year;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.sellavik.receivePorts.environments.EnvironmentModelRoutes;
import nl.sellavik.receivePorts.environments.EnvironmentVariableRoutes;
import nl.sellavik.receivePorts.environments.VariableModelRoutes;
import nl.sellavik.receivePorts.security.CertificateRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** The test-context jobs through the routes as RoutesVerticle registers them. */
public class TestContextRoutesTest {

    static RouteHarness http;
    static String project;
    static Path location;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        TestProject created = TestProject.create("contexts");
        project = created.id();
        location = created.location();
        http = new RouteHarness(router -> {
            router.get("/api/test/open-context-socket").handler(TestContextRoutes::openSocket);
            router.post("/api/test").blockingHandler(TestContextRoutes::start);
            router.delete("/api/test/:id").blockingHandler(TestContextRoutes::stop);
            router.get("/api/test/:id").blockingHandler(TestContextRoutes::read);
            // /api/test/variables/false/<id> has two segments after variables and so only matches
            // the :emptyReplacement route, which stores variables; /api/test/variables/<id> goes
            // to bufferToText, which translates text.
            router.put("/api/test/variables/:emptyReplacement/:id").blockingHandler(TestContextRoutes::updateVariables);
            router.put("/api/test/variables/:id").blockingHandler(TestContextRoutes::bufferToText);
            router.post("/api/environment").blockingHandler(EnvironmentModelRoutes::create);
            router.put("/api/environment/set-active/:contextId").blockingHandler(EnvironmentVariableRoutes::activateAndLoad);
            router.post("/api/variable").blockingHandler(VariableModelRoutes::create);
            router.post("/api/environment-variable").blockingHandler(EnvironmentVariableRoutes::create);
            router.post("/api/security/unlock/:projectId").blockingHandler(SecretStorageRoutes::unlockProject);
            router.get("/api/security/secret/:projectId").blockingHandler(SecretStorageRoutes::isProjectUnlocked);
            router.post("/api/security/secret").blockingHandler(SecretStorageRoutes::createStorage);
            router.put("/api/security/secret/:alias").blockingHandler(SecretStorageRoutes::setKey);
            router.post("/api/security/certificate").blockingHandler(CertificateRoutes::add);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return http.send(method, path, body, "project-id", project);
    }

    /**
     * The response body becomes the failure message when the status is not 201; the id is read
     * from the created context's JSON.
     */
    static String startContext(JsonObject preferences) throws Exception {
        HttpResponse<String> started = send("POST", "/api/test", preferences.encode());
        assertEquals(started.body(), 201, started.statusCode());
        return new JsonObject(started.body()).getString("id");
    }

    @Test
    public void startReadAndStopContext() throws Exception {
        String id = startContext(new JsonObject().put("baseUrl", "http://localhost/app"));
        JsonObject read = new JsonObject(send("GET", "/api/test/" + id, null).body());
        assertEquals(id, read.getString("id"));
        assertEquals("http://localhost/app", read.getJsonObject("preferences").getString("baseUrl"));

        // Stopping answers with the stopped context's id, after which reading that context gives
        // 404.
        HttpResponse<String> stopped = send("DELETE", "/api/test/" + id, null);
        assertEquals(200, stopped.statusCode());
        assertEquals(id, new JsonObject(stopped.body()).getString("id"));
        assertEquals(404, send("GET", "/api/test/" + id, null).statusCode());
    }

    @Test
    public void unknownContextIdIsAnsweredNotFound() throws Exception {
        assertEquals(404, send("GET", "/api/test/nope", null).statusCode());
        // Stopping an unknown id answers with an empty JSON object, encoded as "{ }", while
        // reading it or translating against it answers 404. Starting a context in an unknown
        // project answers 422.
        assertEquals("{ }", send("DELETE", "/api/test/nope", null).body());
        assertEquals(404, send("PUT", "/api/test/variables/nope", "text").statusCode());
        assertEquals(422, http.send("POST", "/api/test", "{}", "project-id", "no-such-project").statusCode());
    }

    @Test
    public void contextSocketReceivesUpdates() throws Exception {
        CompletableFuture<String> message = new CompletableFuture<>();
        // The socket and its handler are in place before the context exists, and the short sleeps
        // give the server time to take the connection and the new context. The future completes
        // only on a message containing socketValue, so earlier updates are ignored.
        http.vertx().createHttpClient().webSocket(new WebSocketConnectOptions().setHost("127.0.0.1").setPort(http.port())
                .setURI("/api/test/open-context-socket")).onSuccess(socket -> socket.textMessageHandler(text -> {
                    if (text.contains("socketValue")) message.complete(text);
                })).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        Thread.sleep(200);
        String id = startContext(new JsonObject());
        Thread.sleep(400);
        // The body is an array of key/value pairs, and setting one pushes an update carrying the
        // context id over the socket.
        send("PUT", "/api/test/variables/false/" + id, "[{\"key\":\"socket\",\"value\":\"socketValue\"}]");
        assertEquals(id, new JsonObject(message.get(10, TimeUnit.SECONDS)).getString("id"));
    }

    @Test
    public void variablesAreTranslatedWithBuffersAndFunctions() throws Exception {
        // Values are stored as given, so greeting keeps ${name}. Translation replaces ${greeting}
        // with Hi ${name} without expanding that inner reference, and replaces ${dateTime(yyyy)}
        // with the current four-digit year.
        String id = startContext(new JsonObject());
        HttpResponse<String> updated = send("PUT", "/api/test/variables/false/" + id,
                "[{\"key\":\"name\",\"value\":\"Ann\"},{\"key\":\"greeting\",\"value\":\"Hi ${name}\"}]");
        assertEquals(200, updated.statusCode());
        JsonObject translated = new JsonObject(send("PUT", "/api/test/variables/" + id, "${greeting} in ${dateTime(yyyy)}").body());
        assertEquals("Hi ${name} in " + Year.now(), translated.getString("translation"));

        // A value calling an unknown function is rejected with 422, and the errorMessage names the
        // function.
        HttpResponse<String> failed = send("PUT", "/api/test/variables/false/" + id, "[{\"key\":\"x\",\"value\":\"${noSuchFunction()}\"}]");
        assertEquals(422, failed.statusCode());
        assertTrue(new JsonObject(failed.body()).getString("errorMessage").contains("noSuchFunction"));
    }

    @Test
    public void activatedEnvironmentLoadsItsVariablesIntoTheContext() throws Exception {
        // An environment-variable entry links an environment id with a variable id and a value.
        // Activating the environment for a running context returns the context with that value in
        // buffers under the variable name host. A context started with activeEnvironmentId gets
        // the value at start.
        String environment = new JsonObject(send("POST", "/api/environment", "{\"name\":\"test\"}").body()).getString("id");
        String variable = new JsonObject(send("POST", "/api/variable", "{\"name\":\"host\"}").body()).getString("id");
        send("POST", "/api/environment-variable", new JsonObject().put("environmentId", environment)
                .put("variableId", variable).put("value", "test.local").encode());
        String id = startContext(new JsonObject());
        JsonObject loaded = new JsonObject(send("PUT", "/api/environment/set-active/" + id, "{\"id\":\"" + environment + "\"}").body());
        assertEquals("test.local", loaded.getJsonObject("buffers").getString("host"));
        String next = startContext(new JsonObject().put("activeEnvironmentId", environment));
        assertEquals("test.local", new JsonObject(send("GET", "/api/test/" + next, null).body()).getJsonObject("buffers").getString("host"));
    }

    @Test
    public void secretIsStoredUnlockedAndUsedBySecretFunction() throws Exception {
        // Creating the storage with a password answers 201 and storing the token alias answers
        // 200. Unlocking with a wrong password gives 401 and with the right one 200, after which
        // the project reports unlocked and ${secret(token)} translates to the stored value.
        assertEquals(201, send("POST", "/api/security/secret", "{\"password\":\"pw\"}").statusCode());
        assertEquals(200, send("PUT", "/api/security/secret/token", "{\"value\":\"s3cret\"}").statusCode());
        assertEquals(401, send("POST", "/api/security/unlock/" + project, "{\"password\":\"wrong\"}").statusCode());
        assertEquals(200, send("POST", "/api/security/unlock/" + project, "{\"password\":\"pw\"}").statusCode());
        assertEquals(Boolean.TRUE, new JsonObject(send("GET", "/api/security/secret/" + project, null).body()).getBoolean("unlocked"));
        String id = startContext(new JsonObject());
        assertEquals("s3cret", new JsonObject(send("PUT", "/api/test/variables/" + id, "${secret(token)}").body()).getString("translation"));
    }

    @Test
    public void addedCertificateIsEnabledInTheContextKeystore() throws Exception {
        // Takes the first certificate from the JDK's own cacerts trust store, opened with its
        // default password, so the test has a real certificate without making one. Its DER bytes
        // are wrapped in base64 between PEM markers.
        KeyStore cacerts = KeyStore.getInstance(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile(), "changeit".toCharArray());
        Certificate certificate = cacerts.getCertificate(cacerts.aliases().nextElement());
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        HttpResponse<String> added = send("POST", "/api/security/certificate", new JsonObject().put("alias", "ca").put("content", pem).encode());
        assertEquals(added.body(), 201, added.statusCode());
        // The context gets a store path under the project location and a password. After it
        // starts, that file opens as a PKCS12 keystore holding the added certificate under the
        // alias ca.
        Path store = location.resolve("client.p12");
        startContext(new JsonObject().put("securitySettings", new JsonObject().put("certificateSettings",
                new JsonObject().put("storePath", store.toString()).put("storePassword", "changeit"))));
        KeyStore contextStore = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
        assertNotNull(contextStore.getCertificate("ca"));
    }
}
