package webApp;

import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.TestProject;
import testsupport.Tokens;

/** A route behind the gate, registered through AuthedRouter as RoutesVerticle does. */
public class AuthHandlerTest {

    private static RouteHarness harness;
    private static String projectId;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        projectId = TestProject.create("gate").id();
        harness = new RouteHarness(router -> new AuthedRouter(router).post("/api/gated").handler(ctx -> ctx.response().end("passed")));
    }

    @AfterClass
    public static void stop() throws Exception {
        harness.close();
    }

    @Test
    public void withoutALicenceOrAValidSessionTokenTheRouteAnswers401() throws Exception {
        String madeUp = "Bearer " + Tokens.madeUp();
        for (String[] headers : new String[][] {{"project-id", projectId}, {"project-id", projectId, "Authorization", madeUp},
                {"Authorization", madeUp}, {"project-id", "no-such-project"}}) {
            HttpResponse<String> response = harness.send("POST", "/api/gated", "{}", headers);
            assertEquals(401, response.statusCode());
            assertEquals("Unauthorized", new JsonObject(response.body()).getString("error"));
        }
    }
}
