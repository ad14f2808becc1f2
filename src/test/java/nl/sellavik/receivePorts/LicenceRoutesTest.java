/*
 * Runs the licence routes against a local licence service started through StandIn, whose URL goes
 * into Starter.config before any route is called. Setup writes a known licence into the project's
 * settings. Each test then checks that the routes report that licence invalid, refuse to replace
 * it, pass on the service's refusals for sign-in, and answer over the feature WebSocket. All tests
 * share one harness, service and project, so none of them may leave a different licence stored.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.http.WebSocket;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.StandIn;
import testsupport.TestProject;
import testsupport.Tokens;
import webApp.Starter;

/** The licence routes as RoutesVerticle registers them, against the always-refusing licence service stand-in. */
public class LicenceRoutesTest {

    /**
     * The licence is three CRLF-separated lines; the routes report the first line as the company
     * name, as the ACME checks in the read and socket tests show.
     */
    private static final String LICENCE = "ACME\r\nKEY-PART-1\r\nKEY-PART-2";
    private static StandIn licenceService;
    private static RouteHarness harness;
    private static String projectId;
    private static String projectLocation;

    @BeforeClass
    public static void start() throws Exception {
        licenceService = StandIn.start("LicenceService");
        // /api is appended to the service URL, and the later refusal messages contain the full
        // /api/license/... path, showing that the routes build their calls from this base.
        Starter.config = new JsonObject().put("licenseServiceUrl", licenceService.url() + "/api");
        TestProject project = TestProject.create("licence");
        projectId = project.id();
        projectLocation = project.location().toString();
        // The licence is stored through JosfSettingsRoutes directly rather than over HTTP, so
        // every test starts with it already in place.
        var settings = JosfSettingsRoutes.getSettings(projectLocation);
        settings.setLicence(LICENCE);
        JosfSettingsRoutes.update(projectLocation, settings);

        harness = new RouteHarness(router -> {
            router.get("/api/licence").handler(LicenceRoutes::getLicence);
            router.put("/api/licence").handler(LicenceRoutes::updateLicence);
            router.put("/api/licence/validate").handler(LicenceRoutes::validateLicenceFile);
            router.post("/api/license/send-code").handler(LicenceRoutes::sendCode);
            router.post("/api/license/verify-code").handler(LicenceRoutes::verifyCode);
            // getFeatures needs the Vert.x instance as well as the context, so the lambda passes
            // ctx.vertx().
            router.get("/api/license/features").handler(ctx -> LicenceRoutes.getFeatures(ctx, ctx.vertx()));
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        harness.close();
        licenceService.close();
    }

    /**
     * Builds a multipart/form-data body by hand with the boundary b0: one part named file carrying
     * the licence text, closed by --b0--. The Content-Type header must name the same boundary, or
     * the server cannot split the parts.
     */
    private static HttpResponse<String> upload(String path, String licence) throws Exception {
        String body = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"licence.key\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + licence + "\r\n--b0--\r\n";
        return harness.send("PUT", path, body, "Content-Type", "multipart/form-data; boundary=b0", "project-id", projectId);
    }

    @Test
    public void theProjectLicenceIsReadAndRefused() throws Exception {
        HttpResponse<String> response = harness.send("GET", "/api/licence", null, "project-id", projectId);
        assertEquals(200, response.statusCode());
        JsonObject licence = new JsonObject(response.body());
        assertEquals(false, licence.getBoolean("valid"));
        assertEquals("ACME", licence.getString("companyName"));
    }

    @Test
    public void anUploadedLicenceIsRefusedAndNotStored() throws Exception {
        // A refused install answers 417 and leaves the stored licence untouched, while the
        // validate route answers 400 for the same refused text.
        HttpResponse<String> install = upload("/api/licence", "OTHER\r\nKEY-3");
        assertEquals(417, install.statusCode());
        assertTrue(install.body().startsWith("License file invalid or expired."));
        assertEquals(LICENCE, JosfSettingsRoutes.getSettings(projectLocation).licence);

        assertEquals(400, upload("/api/licence/validate", "OTHER\r\nKEY-3").statusCode());
    }

    @Test
    public void signInIsRefusedWithTheServiceAnswer() throws Exception {
        HttpResponse<String> send = harness.send("POST", "/api/license/send-code", "{\"email\":\"ann@example.org\"}");
        assertEquals(403, send.statusCode());
        assertTrue(new JsonObject(send.body()).getString("error").contains("/api/license/send-code"));

        HttpResponse<String> verify = harness.send("POST", "/api/license/verify-code",
                "{\"email\":\"ann@example.org\",\"fingerprint\":\"x\",\"code\":\"123456\"}");
        assertEquals(403, verify.statusCode());
        assertTrue(new JsonObject(verify.body()).getString("error").contains("/api/license/verify-code"));
        // When verification is refused, no X-Session-Token header is set.
        assertEquals(null, verify.headers().firstValue("X-Session-Token").orElse(null));
    }

    @Test
    public void theFeatureSocketRefusesAMadeUpTokenAndAnswersTheLocalLicence() throws Exception {
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // The socket is opened with the harness's own Vert.x client, and replies are queued, so
        // each poll takes the answer to the message just written and waits up to 30 seconds for
        // it.
        WebSocket socket = harness.vertx().createHttpClient().webSocket(harness.port(), "127.0.0.1", "/api/license/features")
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        socket.textMessageHandler(replies::add);
        String madeUp = Tokens.madeUp();

        // The made-up token is refused with the error text Invalid or expired token.
        socket.writeTextMessage(new JsonObject().put("message", "update-token").put("data", new JsonObject().put("token", madeUp)).encode());
        assertEquals("Invalid or expired token", new JsonObject(replies.poll(30, TimeUnit.SECONDS)).getString("error"));

        // check-local-license with the projectId answers with an empty feature list and the stored
        // licence, still invalid, with its company name.
        socket.writeTextMessage(new JsonObject().put("message", "check-local-license").put("data", new JsonObject().put("projectId", projectId)).encode());
        JsonObject local = new JsonObject(replies.poll(30, TimeUnit.SECONDS));
        assertEquals(0, local.getJsonArray("features").size());
        assertEquals(false, local.getJsonObject("localLicense").getBoolean("valid"));
        assertEquals("ACME", local.getJsonObject("localLicense").getString("companyName"));
        socket.close();
    }
}
