/*
 * Drives the workspace routes that create, list, rename, describe, version-stamp, inspect and
 * remove projects. One harness serves the whole class, and a fresh temporary folder per test holds
 * the project locations. create posts a name and location merged with extra fields and requires
 * 201; listed finds a project by id in the workspace listing. The tests check both the HTTP
 * answers and the files each route writes: project.json, settings/settings.json, README.md and a
 * git clone.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import josf.storage.workspace.ProjectInfo;
import josf.util.ObjectMapper;

import org.eclipse.jgit.api.Git;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.RouteHarness;
import webApp.Starter;

public class WorkspaceRoutesTest {

    /**
     * The temporary folder is an instance rule, so each test gets its own, removed afterwards. The
     * harness is static and shared, so projects created by earlier tests stay in the workspace
     * listing, and lookups go by id rather than by position.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static RouteHarness harness;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        harness = new RouteHarness(router -> {
            router.get("/api/workspace").handler(WorkspaceRoutes::read);
            router.get("/api/workspace/project/:path").handler(WorkspaceRoutes::getProjectProspectInformation);
            router.post("/api/workspace/project").handler(WorkspaceRoutes::createProject);
            router.put("/api/workspace/project").handler(WorkspaceRoutes::updateProjectName);
            router.patch("/api/workspace/project/:id").handler(WorkspaceRoutes::updateProjectVersion);
            router.delete("/api/workspace/project/:id").handler(WorkspaceRoutes::deleteProject);
            router.put("/api/workspace/project/description").handler(WorkspaceRoutes::setProjectDescription);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        harness.close();
    }

    private JsonObject create(String name, Path location, JsonObject extra) throws Exception {
        // mergeIn lets extra add fields such as versionControlSettings; it would also replace name
        // or location if extra carried those keys.
        JsonObject body = new JsonObject().put("name", name).put("location", location.toString()).mergeIn(extra);
        HttpResponse<String> response = harness.send("POST", "/api/workspace/project", body.encode());
        assertEquals(response.body(), 201, response.statusCode());
        return new JsonObject(response.body());
    }

    /**
     * Returns null when no listed project has the id, which the delete test relies on.
     */
    private JsonObject listed(String id) throws Exception {
        JsonArray projects = new JsonObject(harness.send("GET", "/api/workspace", null).body()).getJsonArray("projects");
        return projects.stream().map(JsonObject.class::cast).filter(p -> p.getString("id").equals(id)).findFirst().orElse(null);
    }

    @Test
    public void createsProjectInNewFolderAndListsIt() throws Exception {
        // The location folder does not exist yet; creating the project makes it and writes
        // project.json plus settings with the WEB_AUTOMATION project type.
        Path location = temp.getRoot().toPath().resolve("new-project");
        JsonObject project = create("Created", location, new JsonObject());

        assertEquals("Created", listed(project.getString("id")).getString("name"));
        assertTrue(Files.exists(location.resolve("project.json")));
        assertTrue(Files.readString(location.resolve("settings/settings.json")).contains("WEB_AUTOMATION"));
    }

    @Test
    public void createsProjectFromRemoteRepository() throws Exception {
        // The remote is a local repository with one empty commit, so it has a branch to clone. Its
        // file URI is sent as remoteUrl together with alias and emailAddress, and the clone ends
        // up on the same branch as the remote.
        Path remote = temp.newFolder("remote").toPath();
        try (Git git = Git.init().setDirectory(remote.toFile()).call()) {
            git.commit().setAllowEmpty(true).setMessage("first").setAuthor("a", "a@example.test").setCommitter("a", "a@example.test").call();
        }
        Path location = temp.getRoot().toPath().resolve("cloned");
        JsonObject vcs = new JsonObject().put("remoteUrl", remote.toUri().toString()).put("alias", "a").put("emailAddress", "a@example.test");
        create("Cloned", location, new JsonObject().put("versionControlSettings", vcs));

        try (Git clone = Git.open(location.toFile()); Git origin = Git.open(remote.toFile())) {
            assertEquals(origin.getRepository().getBranch(), clone.getRepository().getBranch());
        }
    }

    @Test
    public void renamesProject() throws Exception {
        JsonObject project = create("Old name", temp.newFolder().toPath(), new JsonObject());
        // The rename sends the whole created project with only the name changed; copy() leaves the
        // original object as it was.
        HttpResponse<String> response = harness.send("PUT", "/api/workspace/project", project.copy().put("name", "New name").encode());

        assertEquals(200, response.statusCode());
        assertEquals("New name", listed(project.getString("id")).getString("name"));
    }

    @Test
    public void setsDescriptionAsReadme() throws Exception {
        Path location = temp.newFolder().toPath();
        String id = create("Described", location, new JsonObject()).getString("id");
        // The description is written as given to README.md in the project folder, and the listing
        // returns the same text as description.
        HttpResponse<String> response = harness.send("PUT", "/api/workspace/project/description",
                new JsonObject().put("description", "# Described\nText").encode(), "project-id", id);

        assertEquals(200, response.statusCode());
        assertEquals("# Described\nText", Files.readString(location.resolve("README.md")));
        assertEquals("# Described\nText", listed(id).getString("description"));
    }

    @Test
    public void stampsImplementedVersionIntoProjectFile() throws Exception {
        Path location = temp.newFolder().toPath();
        String id = create("Versioned", location, new JsonObject()).getString("id");
        // project.json is overwritten with an older version so the PATCH has something to replace.
        // Afterwards the file holds the implemented version, and an unknown id answers 422.
        Files.writeString(location.resolve("project.json"), "{\"projectVersion\":\"0.0.1\"}");

        assertEquals(200, harness.send("PATCH", "/api/workspace/project/" + id, null).statusCode());
        ProjectInfo info = ObjectMapper.getMapper().readValue(location.resolve("project.json").toFile(), ProjectInfo.class);
        assertEquals(VersionRoutes.getImplementedVersion(), info.getProjectVersion());
        assertEquals(422, harness.send("PATCH", "/api/workspace/project/unknown", null).statusCode());
    }

    private JsonObject prospect(Path path) throws Exception {
        // The full folder path is URL-encoded so it fits the single :path segment, with its
        // separators percent-encoded.
        HttpResponse<String> response = harness.send("GET", "/api/workspace/project/" + URLEncoder.encode(path.toString(), StandardCharsets.UTF_8), null);
        assertEquals(200, response.statusCode());
        return new JsonObject(response.body());
    }

    @Test
    public void readsProspectOfFolders() throws Exception {
        // A folder holding project.json is reported as existing, as a JOSF directory and as a
        // valid location, with the file's contents under projectInfo. A missing folder is neither
        // existing nor a JOSF directory but is still valid. A folder already added as a project is
        // invalid, with a fixed reason.
        Path josfFolder = temp.newFolder("josf").toPath();
        Files.writeString(josfFolder.resolve("project.json"), "{\"projectVersion\":\"1.0.0\"}");
        JsonObject josf = prospect(josfFolder);
        assertTrue(josf.getBoolean("exists") && josf.getBoolean("josfDirectory") && josf.getBoolean("validLocation"));
        assertEquals("1.0.0", josf.getJsonObject("projectInfo").getString("projectVersion"));

        JsonObject plain = prospect(temp.getRoot().toPath().resolve("nothing-here"));
        assertFalse(plain.getBoolean("exists") || plain.getBoolean("josfDirectory"));
        assertTrue(plain.getBoolean("validLocation"));

        Path added = temp.newFolder("added").toPath();
        create("Added", added, new JsonObject());
        JsonObject taken = prospect(added);
        assertFalse(taken.getBoolean("validLocation"));
        assertEquals("That location is already added as a project", taken.getString("invalidReason"));
    }

    @Test
    public void deletesProjectFromWorkspaceKeepingFiles() throws Exception {
        Path location = temp.newFolder().toPath();
        String id = create("Deleted", location, new JsonObject()).getString("id");

        // Deleting removes the project from the workspace listing only; project.json stays on
        // disk.
        assertEquals(200, harness.send("DELETE", "/api/workspace/project/" + id, null).statusCode());
        assertEquals(null, listed(id));
        assertTrue(Files.exists(location.resolve("project.json")));
    }
}
