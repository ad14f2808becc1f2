/*
 * Deploys the Starter verticle on a free port and drives its HTTP API end to end with the JDK
 * HttpClient. The test waits until /api/version answers, then creates a project and a test context
 * whose ids feed the later requests. It then checks the expected status of each route in a table,
 * the Origin check, and finally the shutdown route. The send helper builds each request against
 * the port field that the test sets first.
 */
package webApp;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.Test;

import testsupport.StandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** Starts the program's verticle on a free port and calls one route of each group of RoutesVerticle. */
public class StarterTest {

    /**
     * One client is shared by send and the Origin checks, so every request goes through the same
     * connection pool.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Set at the start of the test and read by send, so send must not run before it is assigned.
     */
    private int port;

    @Test
    public void startsAndEveryGroupAnswers() throws Exception {
        port = StandIn.freePort();
        Vertx vertx = Vertx.vertx();
        // The licence and telemetry URLs point at a local address, which keeps the started program
        // from calling an outside service.
        JsonObject config = new JsonObject().put("http.port", port).put("allowSeasonImages", false)
                .put("licenseServiceUrl", "http://127.0.0.1:9/api").put("telemetryUrl", "http://127.0.0.1:9/telemetry/");
        // Blocks until deployment completes; after 60 seconds get throws a TimeoutException, which
        // fails the test.
        vertx.deployVerticle(new Starter(), new DeploymentOptions().setConfig(config))
                .toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS);

        HttpResponse<String> version = null;
        // A ConnectException means nothing is listening yet, so the loop sleeps and retries. This
        // gives at least 600 × 100 ms = 60 s of waiting. Any other exception escapes and fails the
        // test at once.
        for (int i = 0; i < 600 && version == null; i++) {
            try {
                version = send("GET", "/api/version", null, null);
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(100);
            }
        }
        assertNotNull("the routes never answered", version);
        assertEquals(200, version.statusCode());

        // The "shop" path lies inside a freshly created temp directory and is not created here, so
        // each run gets an unused location.
        String location = Files.createTempDirectory("started").resolve("shop").toString();
        HttpResponse<String> created = send("POST", "/api/workspace/project",
                new JsonObject().put("name", "Shop").put("location", location).put("projectType", "WEB_AUTOMATION").encode(), null);
        assertEquals(created.body(), 201, created.statusCode());
        // This id is sent as the project-id header on the later requests.
        String project = new JsonObject(created.body()).getString("id");
        assertTrue(send("GET", "/api/workspace", null, null).body().contains(project));

        // The context id from this 201 answer is used in several routes below and must appear in
        // the shutdown answer.
        HttpResponse<String> context = send("POST", "/api/test", "{}", project);
        assertEquals(context.body(), 201, context.statusCode());
        String contextId = new JsonObject(context.body()).getString("id");

        // Each row holds the method, the path, the expected status and, for some rows, a request
        // body at index 3.
        String[][] groups = {
                {"GET", "/api/settings", "200"},
                {"GET", "/api/functions", "200"},
                {"GET", "/api/test/" + contextId, "200"},
                {"GET", "/api/webdriver/read/" + contextId, "200"},
                {"GET", "/api/environment", "200"},
                {"GET", "/api/variable", "200"},
                {"GET", "/api/environment-variables", "200"},
                {"GET", "/api/webelement/locators", "200"},
                {"GET", "/api/page-object", "200"},
                {"GET", "/api/action", "200"},
                {"GET", "/api/peripheral/test-cases", "200"},
                {"GET", "/api/peripheral/pra", "401"},
                {"GET", "/api/ai-settings", "401"},
                {"GET", "/api/testcases/traditional", "200"},
                {"GET", "/api/security/certificate", "200"},
                {"GET", "/api/api-modelling/v3/host", "200"},
                {"GET", "/api/database-modelling/databases", "200"},
                {"GET", "/api/data-driven", "200"},
                {"GET", "/api/files", "200"},
                {"GET", "/api/logs", "200"},
                {"GET", "/api/telemetry/config", "200"},
                {"GET", "/api/licence", "200"},
                {"GET", "/api/season-images/winter.png", "200"},
                {"GET", "/api/ai/gpt/" + project, "401"},
                {"GET", "/api/peripheral/action-catalog", "401"},
                {"GET", "/api/api-modelling/v3/resource", "200"},
                {"GET", "/api/api-modelling/v3/request", "200"},
                {"POST", "/api/api-modelling/generate/jsonpath", "200", "{\"a\":1}"},
                {"GET", "/api/database-configuration/", "200"},
                {"GET", "/api/security/secret", "200"},
                {"PUT", "/api/v2/action", "200", new JsonObject().put("contextId", contextId).put("isDisabled", true).encode()},
        };
        for (String[] group : groups) {
            // Rows with only three entries are sent with no body. Every row carries the project-id
            // header.
            HttpResponse<String> answer = send(group[0], group[1], group.length > 3 ? group[3] : null, project);
            // The message names the path and the body that came back, so a failure shows which
            // route answered what.
            assertEquals(group[1] + " answered " + answer.body(), Integer.parseInt(group[2]), answer.statusCode());
        }

        // the program's own page may call the routes, a page of another site may not
        for (String[] page : new String[][] {{"http://localhost:" + port, "200"}, {"http://shop.example", "403"}}) {
            // Built directly instead of through send, because send cannot add the Origin header.
            // The localhost origin uses the same port as the server.
            HttpRequest fromPage = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/settings"))
                    .header("project-id", project).header("Origin", page[0]).build();
            assertEquals(page[0], Integer.parseInt(page[1]), client.send(fromPage, HttpResponse.BodyHandlers.ofString()).statusCode());
        }

        HttpResponse<String> shutdown = send("GET", "/api/system/shutdown", null, null);
        assertEquals(200, shutdown.statusCode());
        // Shutdown must report the context opened above, so that context has to still exist when
        // this runs.
        assertTrue(shutdown.body().contains(contextId));
    }

    private HttpResponse<String> send(String method, String path, String body, String project) throws Exception {
        // A null body becomes noBody, which lets one helper serve GET and body-carrying methods
        // alike.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The version, workspace and shutdown calls pass null here, so they are sent with no
        // project-id header.
        if (project != null) request.header("project-id", project);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
