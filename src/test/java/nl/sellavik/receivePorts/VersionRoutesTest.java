/*
 * Checks that the version route answers 200 with a JSON body whose version equals
 * VersionRoutes.getImplementedVersion(), so the route and the static lookup agree.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;

import org.junit.Test;

import testsupport.RouteHarness;

public class VersionRoutesTest {

    @Test
    public void answersImplementedVersion() throws Exception {
        try (RouteHarness harness = new RouteHarness(router -> router.get("/api/version").handler(VersionRoutes::getVersion))) {
            HttpResponse<String> response = harness.send("GET", "/api/version", null);
            assertEquals(200, response.statusCode());
            JsonObject body = new JsonObject(response.body());
            assertEquals(VersionRoutes.getImplementedVersion(), body.getString("version"));
        }
    }
}
