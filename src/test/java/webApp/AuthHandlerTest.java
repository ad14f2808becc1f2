package webApp;

import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.WorkspaceController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.RouteHarness;

/** A route behind the gate, registered through AuthedRouter as RoutesVerticle does. */
public class AuthHandlerTest {

    private static RouteHarness harness;
    private static String projectId;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        WorkspaceController workspace = new WorkspaceController();
        if (!workspace.hasWorkspace()) workspace.create();
        ProjectModel project = new ProjectModel();
        project.setName("gate");
        project.setLocation(Files.createTempDirectory("gate-project").toString());
        workspace.addProject(project, null, null);
        projectId = project.getId();
        harness = new RouteHarness(router -> new AuthedRouter(router).post("/api/gated").handler(ctx -> ctx.response().end("passed")));
    }

    @AfterClass
    public static void stop() throws Exception {
        harness.close();
    }

    @Test
    public void withoutALicenceOrAValidSessionTokenTheRouteAnswers401() throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String madeUp = "Bearer " + b64.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("{\"sub\":\"ann@example.org\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        for (String[] headers : new String[][] {{"project-id", projectId}, {"project-id", projectId, "Authorization", madeUp},
                {"Authorization", madeUp}, {"project-id", "no-such-project"}}) {
            HttpResponse<String> response = harness.send("POST", "/api/gated", "{}", headers);
            assertEquals(401, response.statusCode());
            assertEquals("Unauthorized", new JsonObject(response.body()).getString("error"));
        }
    }
}
