package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.WorkspaceController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.RouteHarness;
import webApp.Starter;

public class JosfSettingsRoutesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsAndUpdatesProjectSettings() throws Exception {
        Starter.config = new JsonObject();
        Path location = temp.newFolder().toPath();
        ProjectModel project = new ProjectModel();
        project.setName("Settings");
        project.setLocation(location.toString());
        new WorkspaceController().addProject(project, null, null);

        try (RouteHarness harness = new RouteHarness(router -> {
            router.get("/api/settings").handler(JosfSettingsRoutes::read);
            router.put("/api/settings").handler(JosfSettingsRoutes::update);
        })) {
            JsonObject settings = new JsonObject(harness.send("GET", "/api/settings", null, "project-id", project.getId()).body());
            assertEquals("WEB_AUTOMATION", settings.getString("projectType"));

            settings.put("baseUrl", "http://127.0.0.1:1/app");
            HttpResponse<String> updated = harness.send("PUT", "/api/settings", settings.encode(), "project-id", project.getId());
            assertEquals(200, updated.statusCode());
            assertTrue(Files.readString(location.resolve("settings/settings.json")).contains("http://127.0.0.1:1/app"));
            assertEquals("http://127.0.0.1:1/app",
                    new JsonObject(harness.send("GET", "/api/settings", null, "project-id", project.getId()).body()).getString("baseUrl"));

            assertEquals(422, harness.send("GET", "/api/settings", null).statusCode());
        }
    }
}
