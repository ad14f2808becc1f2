/*
 * Drives FilesController's handlers through an HTTP harness as one long scenario against a single
 * project created once for the class. The static setup wires each route to its handler, send adds
 * the project-id header, requires status 200 and unwraps any JSON body, and the single test builds
 * a small tree of files, reads it back, renames, moves, duplicates and deletes, then checks the
 * trash folder, the error answers and the usage lookup. The steps must run in this order, since
 * each operation acts on what the previous one left on disk.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import josf.peripheral.PeripheralStorage;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** The file repository job through its routes. */
public class FilesControllerTest {

    static RouteHarness http;
    static String project;

    @BeforeClass
    public static void start() throws Exception {
        // Starter.config is a static field that every test class here sets, so it is reset to an
        // empty object before the project is created.
        Starter.config = new JsonObject();
        project = TestProject.create("files").id();
        // Each route is registered with blockingHandler, so the file work runs off the event loop.
        // Paths that contain a slash are sent percent-encoded (%2F) so they fit into the single
        // :path segment.
        http = new RouteHarness(router -> {
            router.get("/api/files").blockingHandler(FilesController::readAll);
            router.get("/api/files/usage").blockingHandler(FilesController::usage);
            router.get("/api/files/path").blockingHandler(FilesController::getDirectoryStructure);
            router.delete("/api/files/:path").blockingHandler(FilesController::delete);
            router.put("/api/files/rename").blockingHandler(FilesController::rename);
            router.put("/api/files/move").blockingHandler(FilesController::move);
            router.post("/api/files/duplicate").blockingHandler(FilesController::duplicate);
            router.post("/api/files/add/folder").blockingHandler(FilesController::createDirectory);
            router.post("/api/files/add/model/:path").blockingHandler(FilesController::create);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    /**
     * The response body goes into the failure message, so a failing call shows the server's
     * answer. Wrapping the body as the value of "r" lets one parser return an object, an array or
     * a scalar alike: for example, a body of [1] becomes {"r":[1]} and yields a JsonArray.
     */
    static Object send(String method, String path, String body) throws Exception {
        HttpResponse<String> response = http.send(method, path, body, "project-id", project);
        assertEquals(response.body(), 200, response.statusCode());
        return new JsonObject("{\"r\":" + response.body() + "}").getValue("r");
    }

    @Test
    public void fileRepositoryJob() throws Exception {
        // The repository lives in file-repository under the project's storage root, so the test
        // can check the real files next to the HTTP answers.
        Path root = PeripheralStorage.projectRoot(project).resolve("file-repository");
        send("POST", "/api/files/add/folder", new JsonObject().put("path", "specs").encode());
        // specs%2Flogin.md decodes to specs/login.md, which puts the file inside the folder made
        // one step earlier; the raw request body becomes the file content.
        send("POST", "/api/files/add/model/specs%2Flogin.md", "# Login");
        send("POST", "/api/files/add/model/notes.txt", "notes");
        assertEquals("# Login", Files.readString(root.resolve("specs/login.md")));

        // Node paths are relative to the repository root and nest under the folder's children, so
        // the file inside specs reports specs/login.md rather than login.md.
        JsonObject tree = (JsonObject) send("GET", "/api/files/path", null);
        assertEquals("specs", tree.getJsonArray("children").getJsonObject(0).getString("path"));
        assertEquals("specs/login.md", tree.getJsonArray("children").getJsonObject(0).getJsonArray("children").getJsonObject(0).getString("path"));
        assertEquals("notes.txt", tree.getJsonArray("children").getJsonObject(1).getString("path"));

        // Rename keeps the folder and changes only the name, so specs/login.md becomes
        // specs/sign-in.md; move puts notes.txt into specs, which the later listing confirms.
        send("PUT", "/api/files/rename", new JsonObject().put("path", "specs/login.md").put("name", "sign-in.md").encode());
        send("PUT", "/api/files/move", new JsonObject().put("path", "notes.txt").put("destination", "specs").encode());
        send("POST", "/api/files/duplicate", new JsonObject().put("path", "specs/sign-in.md").put("name", "copy.md").encode());
        // Two different copy.md files are deleted: the duplicate inside specs and a new one at the
        // root. Both land in trash as separate entries starting with copy.md-, so the same name
        // deleted twice does not collide there.
        send("DELETE", "/api/files/specs%2Fcopy.md", null);
        send("POST", "/api/files/add/model/copy.md", "another");
        send("DELETE", "/api/files/copy.md", null);
        try (Stream<Path> trash = Files.list(root.resolve("trash"))) {
            assertEquals(2, trash.filter(file -> file.getFileName().toString().startsWith("copy.md-")).count());
        }
        // Deleting a path that no longer exists answers 422, and so does a request with an unknown
        // project-id header.
        assertEquals(422, http.send("DELETE", "/api/files/copy.md", null, "project-id", project).statusCode());
        assertEquals(422, http.send("GET", "/api/files", null, "project-id", "unknown").statusCode());
        // After all the changes only the two files in specs are listed, and the specs folder
        // itself does not appear as an entry.
        assertEquals(new JsonArray().add("specs/notes.txt").add("specs/sign-in.md"), new JsonArray(((JsonArray) send("GET", "/api/files", null)).stream()
                .map(file -> ((JsonObject) file).getString("path")).toList()));

        // A test-case file in peripheral storage that lists specs/sign-in.md among its requirement
        // fileIds makes the usage answer map that path to the test cases using it, here the one
        // with id p1.
        Path peripheral = PeripheralStorage.peripheralRoot(project).resolve("p1");
        Files.createDirectories(peripheral);
        Files.writeString(peripheral.resolve(PeripheralStorage.TEST_CASE_FILE), new JsonObject().put("id", "p1").put("title", "Login")
                .put("requirements", new JsonObject().put("fileIds", new JsonArray().add("specs/sign-in.md"))).encode());
        assertEquals("p1", ((JsonObject) send("GET", "/api/files/usage", null)).getJsonArray("specs/sign-in.md").getJsonObject(0).getString("id"));
    }
}
