/*
 * Checks that the shutdown route closes every open test context, removes it from
 * Starter.contextMap, reports its id under closedContexts, and then stops the HTTP server. A
 * context is created before the request so that there is one to close.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.http.HttpResponse;

import josf.test.TestContext;

import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

public class SystemRoutesTest {

    @Test
    public void shutdownClosesContextsAndStopsServer() throws Exception {
        Starter.config = new JsonObject();
        TestContext context = TestProject.context(null);
        try (RouteHarness harness = new RouteHarness(router -> router.get("/api/system/shutdown")
                .handler(ctx -> SystemRoutes.shutdown(ctx, ctx.vertx())))) {
            HttpResponse<String> response = harness.send("GET", "/api/system/shutdown", null);

            assertEquals(200, response.statusCode());
            assertTrue(new JsonObject(response.body()).getJsonArray("closedContexts").contains(context.getId()));
            assertFalse(Starter.contextMap.containsKey(context.getId()));
            assertEquals("CLOSED", context.getStatus());
            // The server stops after the answer is sent, so the test waits a second and then
            // expects the next request to fail with an IOException instead of getting an answer.
            Thread.sleep(1000);
            try {
                harness.send("GET", "/api/system/shutdown", null);
                fail("the server still answers");
            } catch (IOException expected) {
            }
        }
    }
}
