/*
 * Runs one shared folder scenario against three kinds of stored models (page objects, traditional
 * test cases and data sheets), each through its own set of HTTP routes. The kinds differ in route
 * paths and in the verb used for updates, so the scenario takes these as parameters. It also
 * checks the files on disk under the kind's top-level folder. All three tests work in one project
 * created once for the class, each kind in its own folder, so they do not see each other's items.
 */
package josf.model.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.sellavik.receivePorts.DataDrivenStorageController;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** The folder jobs of page objects, data sheets and traditional test cases through their routes. */
public class ModelFolderTest {

    /**
     * These are shared by all three tests. project and location come from the single project
     * created in start.
     */
    static RouteHarness http;
    static String project;
    static Path location;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        TestProject created = TestProject.create("models");
        project = created.id();
        location = created.location();
        // Vert.x tries routes in the order they are added. That is why /api/page-object/path is
        // added before /api/page-object/:id, which would otherwise take "path" as an id; the
        // data-storage routes follow the same order.
        http = new RouteHarness(router -> {
            router.get("/api/page-object").blockingHandler(PageObjectController::readAll);
            router.put("/api/page-object").blockingHandler(PageObjectController::update);
            router.get("/api/page-object/path").blockingHandler(PageObjectController::getDirectoryStructure);
            router.get("/api/page-object/path/:path").blockingHandler(PageObjectController::getModelByPath);
            router.get("/api/page-object/:id").blockingHandler(PageObjectController::read);
            router.delete("/api/page-object/:path/:id").blockingHandler(PageObjectController::moveToTrash);
            router.put("/api/page-object/rename").blockingHandler(PageObjectController::rename);
            router.put("/api/page-object/move").blockingHandler(PageObjectController::move);
            router.post("/api/page-object/duplicate/:path/:title").blockingHandler(PageObjectController::duplicate);
            router.post("/api/page-object/add/folder").blockingHandler(PageObjectController::createDirectory);
            router.post("/api/page-object/add/page-object").blockingHandler(PageObjectController::create);

            // Traditional test cases are updated by POST and read by id under /id/, unlike the
            // other two kinds.
            router.post("/api/testcases/traditional/update").blockingHandler(TraditionalTestCaseRoutes::update);
            router.get("/api/testcases/traditional").blockingHandler(TraditionalTestCaseRoutes::getDirectoryStructure);
            router.get("/api/testcases/traditional/id/:id").blockingHandler(TraditionalTestCaseRoutes::read);
            router.get("/api/testcases/traditional/path/:path").blockingHandler(TraditionalTestCaseRoutes::getTestcaseByPath);
            router.delete("/api/testcases/traditional/:path/:id").blockingHandler(TraditionalTestCaseRoutes::moveToTrash);
            router.put("/api/testcases/traditional/rename").blockingHandler(TraditionalTestCaseRoutes::rename);
            router.put("/api/testcases/traditional/move").blockingHandler(TraditionalTestCaseRoutes::move);
            router.post("/api/testcases/traditional/duplicate/:path/:title").blockingHandler(TraditionalTestCaseRoutes::duplicate);
            router.post("/api/testcases/add/folder").blockingHandler(TraditionalTestCaseRoutes::createDirectory);
            router.post("/api/testcases/add/testcase").blockingHandler(TraditionalTestCaseRoutes::createTestcase);

            // Data sheets are updated and listed under /api/data-driven but use /api/data-storage
            // for everything else.
            router.put("/api/data-driven").blockingHandler(DataDrivenStorageController::update);
            router.get("/api/data-driven").blockingHandler(DataDrivenStorageController::readAll);
            router.get("/api/data-storage/path").blockingHandler(DataDrivenStorageController::getDirectoryStructure);
            router.get("/api/data-storage/:id").blockingHandler(DataDrivenStorageController::read);
            router.get("/api/data-storage/path/:path").blockingHandler(DataDrivenStorageController::getModelByPath);
            router.delete("/api/data-storage/:path/:id").blockingHandler(DataDrivenStorageController::moveToTrash);
            router.put("/api/data-storage/rename").blockingHandler(DataDrivenStorageController::rename);
            router.put("/api/data-storage/move").blockingHandler(DataDrivenStorageController::move);
            router.post("/api/data-storage/duplicate/:path/:title").blockingHandler(DataDrivenStorageController::duplicate);
            router.post("/api/data-storage/add/folder").blockingHandler(DataDrivenStorageController::createDirectory);
            router.post("/api/data-storage/add/model").blockingHandler(DataDrivenStorageController::create);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    static JsonObject send(String method, String path, Object body) throws Exception {
        // Every request names the project through the project-id header.
        HttpResponse<String> response = http.send(method, path, body == null ? null : body.toString(), "project-id", project);
        // Any answer other than 200 fails here, with the response body as the failure message.
        assertEquals(response.body(), 200, response.statusCode());
        // The reply is wrapped under "r" so that an object or an array body parses as one
        // JsonObject. Callers unwrap it with getJsonObject("r").
        return new JsonObject("{\"r\":" + response.body() + "}");
    }

    static String enc(String path) {
        // URLEncoder writes a space as "+", which a URL path would keep as a literal plus, so it
        // is replaced with %20. A slash is encoded too, so "login/abc" is sent as one segment,
        // "login%2Fabc", matching a single :path parameter.
        return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Create a folder and two items, list the tree, read by id and by path, update, rename, move, duplicate, move to
     * trash: the same job for each kind; {@code read} is the read-by-id route prefix, {@code tree} the tree route.
     */
    static void folderJob(String base, String tree, String read, String addFolder, String add, String update, String updateMethod, String folder) throws Exception {
        // The folder is created first so that the first item can be placed in it. The second item
        // is given no path and lands at the root.
        send("POST", addFolder, new JsonObject().put("path", "login"));
        JsonObject first = send("POST", add, new JsonObject().put("path", "login").put("title", "First")).getJsonObject("r");
        JsonObject second = send("POST", add, new JsonObject().put("title", "Second")).getJsonObject("r");
        // An item's path is its folder joined with its generated id, not its title.
        assertEquals("login/" + first.getString("id"), first.getString("path"));
        // Each kind keeps one JSON file in the item's directory, and the file name depends on the
        // kind.
        assertTrue(Files.isRegularFile(location.resolve(folder).resolve(first.getString("path"))
                .resolve(folder.equals("traditional") ? "test-case.json" : folder.equals("page-objects") ? "page-object.json" : "data-storage.json")));

        JsonObject root = send("GET", tree, null).getJsonObject("r");
        // In the tree the folder comes before the root-level item, and the folder's only child
        // carries the first item's title.
        assertEquals("login", root.getJsonArray("children").getJsonObject(0).getString("name"));
        assertEquals("First", root.getJsonArray("children").getJsonObject(0).getJsonArray("children").getJsonObject(0).getString("title"));
        assertEquals("Second", root.getJsonArray("children").getJsonObject(1).getString("title"));

        assertEquals("First", send("GET", read + first.getString("id"), null).getJsonObject("r").getString("title"));
        // Reading by path must return the same item as reading by id. The slash in the path is
        // encoded so that it fits the :path segment.
        assertEquals(first.getString("id"), send("GET", base + "/path/" + enc(first.getString("path")), null).getJsonObject("r").getString("id"));

        // The update body is the whole item as created, with only the description changed.
        send(updateMethod, update, first.copy().put("description", "changed"));
        assertEquals("changed", send("GET", read + first.getString("id"), null).getJsonObject("r").getString("description"));

        // The item is renamed before its folder, so its old path "login/<id>" is still valid.
        // After the folder rename, "login" is "auth" and the item's path starts with "auth/".
        send("PUT", base + "/rename", new JsonObject().put("path", first.getString("path")).put("name", "Renamed"));
        send("PUT", base + "/rename", new JsonObject().put("path", "login").put("name", "auth"));
        // Moving to an empty destination puts the item at the root, where its path is just its id.
        JsonObject moved = send("PUT", base + "/move", new JsonObject().put("path", "auth/" + first.getString("id")).put("destination", "")).getJsonObject("r");
        assertEquals(first.getString("id"), moved.getString("path"));
        JsonObject renamed = send("GET", read + first.getString("id"), null).getJsonObject("r");
        // The rename changed the title, and the earlier description change survived both the
        // rename and the move.
        assertEquals("Renamed", renamed.getString("title"));
        assertEquals("changed", renamed.getString("description"));

        // Duplicate takes the source path and the new title in the URL and gives the copy a new
        // id.
        JsonObject copy = send("POST", base + "/duplicate/" + enc(second.getString("path")) + "/Copy", null).getJsonObject("r");
        assertFalse(copy.getString("id").equals(second.getString("id")));
        assertEquals("Copy", send("GET", read + copy.getString("id"), null).getJsonObject("r").getString("title"));

        send("DELETE", base + "/" + enc(second.getString("path")) + "/" + second.getString("id"), null);
        // Moving to trash puts the item's directory under trash, named by its id. After that,
        // reading it by id answers 422.
        assertTrue(Files.isDirectory(location.resolve(folder).resolve("trash").resolve(second.getString("id"))));
        assertEquals(422, http.send("GET", read + second.getString("id"), null, "project-id", project).statusCode());
        // The root now holds exactly the renamed folder, the copy and the moved item, listed by
        // name as auth, Copy, Renamed. The trash folder is not among them.
        assertEquals(java.util.List.of("auth", "Copy", "Renamed"), send("GET", tree, null).getJsonObject("r").getJsonArray("children").stream()
                .map(node -> ((JsonObject) node).getString("name")).toList());
    }

    @Test
    public void pageObjectFolderJob() throws Exception {
        // Page objects are updated by PUT on the collection route and stored under page-objects.
        folderJob("/api/page-object", "/api/page-object/path", "/api/page-object/", "/api/page-object/add/folder", "/api/page-object/add/page-object", "/api/page-object", "PUT", "page-objects");
    }

    @Test
    public void traditionalTestCaseFolderJob() throws Exception {
        // Traditional test cases keep their folder and add routes under /api/testcases/add and are
        // stored under traditional.
        folderJob("/api/testcases/traditional", "/api/testcases/traditional", "/api/testcases/traditional/id/", "/api/testcases/add/folder", "/api/testcases/add/testcase",
                "/api/testcases/traditional/update", "POST", "traditional");
    }

    @Test
    public void dataSheetFolderJob() throws Exception {
        // Data sheets are stored under data-storage and updated through /api/data-driven.
        folderJob("/api/data-storage", "/api/data-storage/path", "/api/data-storage/", "/api/data-storage/add/folder", "/api/data-storage/add/model", "/api/data-driven", "PUT", "data-storage");
    }
}
