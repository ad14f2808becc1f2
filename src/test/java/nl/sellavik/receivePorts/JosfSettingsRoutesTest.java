/*
 * Reads a fresh project's settings through the settings routes, changes baseUrl with a PUT, and
 * checks that both settings.json on disk and a second read show the new value. A request without a
 * project-id header is answered with 422.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

public class JosfSettingsRoutesTest {

    /**
     * New projects start as WEB_AUTOMATION. The update sends back the whole settings object as it
     * was read, with only baseUrl changed, so every other field keeps the value the server gave.
     */
    @Test
    public void readsAndUpdatesProjectSettings() throws Exception {
        Starter.config = new JsonObject();
        TestProject project = TestProject.create("settings");
        Path location = project.location();

        try (RouteHarness harness = new RouteHarness(router -> {
            router.get("/api/settings").handler(JosfSettingsRoutes::read);
            router.put("/api/settings").handler(JosfSettingsRoutes::update);
        })) {
            JsonObject settings = new JsonObject(harness.send("GET", "/api/settings", null, "project-id", project.id()).body());
            assertEquals("WEB_AUTOMATION", settings.getString("projectType"));

            settings.put("baseUrl", "http://127.0.0.1:1/app");
            HttpResponse<String> updated = harness.send("PUT", "/api/settings", settings.encode(), "project-id", project.id());
            assertEquals(200, updated.statusCode());
            assertTrue(Files.readString(location.resolve("settings/settings.json")).contains("http://127.0.0.1:1/app"));
            assertEquals("http://127.0.0.1:1/app",
                    new JsonObject(harness.send("GET", "/api/settings", null, "project-id", project.id()).body()).getString("baseUrl"));

            assertEquals(422, harness.send("GET", "/api/settings", null).statusCode());
        }
    }
}
