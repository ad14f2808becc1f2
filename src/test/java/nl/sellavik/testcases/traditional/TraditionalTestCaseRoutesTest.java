/*
 * Checks how TraditionalTestCaseRoutes lists and searches test cases that were written straight to
 * disk in the folder layout of a promoted peripheral case. promoted() lays each file down with an
 * origin field that the test case model has no property for. The test then checks that tags, the
 * free-text query, the folder-derived path and an update round trip all work from those files
 * alone. The project is created once per class, so the two cases written here are the only ones it
 * holds.
 */
package nl.sellavik.testcases.traditional;

import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import josf.peripheral.PeripheralStorage;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** Test cases as a promoted peripheral case lays them down, found by tag and by what they hold. */
public class TraditionalTestCaseRoutesTest {

    static RouteHarness http;
    static String project;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        // A fresh project, so readAll starts empty.
        project = TestProject.create("traditional").id();
        http = new RouteHarness(router -> {
            router.post("/api/testcases/traditional/update").blockingHandler(TraditionalTestCaseRoutes::update);
            router.get("/api/testcases/traditional/id/:id").blockingHandler(TraditionalTestCaseRoutes::read);
            router.get("/api/testcases/filter/tag/:tag").blockingHandler(TraditionalTestCaseRoutes::getTestCasesByTagname);
            router.get("/api/testcases/filter/query/:query").blockingHandler(TraditionalTestCaseRoutes::getTestCasesByFilterQuery);
            router.get("/api/testcases/tag").blockingHandler(TraditionalTestCaseRoutes::getAllAvailableTags);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    /**
     * Asserts 200, with the body as the failure message, and parses the answer as an array.
     */
    static JsonArray get(String path) throws Exception {
        HttpResponse<String> response = http.send("GET", path, null, "project-id", project);
        assertEquals(response.body(), 200, response.statusCode());
        return new JsonArray(response.body());
    }

    /** Writes a test case where promote puts it: traditional/<folder>/<id>/test-case.json. */
    static String promoted(String folder, String title, String description, String... tags) throws Exception {
        // Takes an id from the routes' own generator; it serves both as the file's id and as its
        // folder name.
        String id = TraditionalTestCaseRoutes.newTestCaseId();
        // folder may be nested, as in shop/cart; the id is always the last folder.
        Path dir = PeripheralStorage.projectRoot(project).resolve("traditional").resolve(folder).resolve(id);
        Files.createDirectories(dir);
        // origin is the extra field; steps hold one description, which the query test searches.
        Files.writeString(dir.resolve("test-case.json"), new JsonObject().put("id", id).put("title", title).put("description", description)
                .put("tags", new JsonArray(java.util.List.of((Object[]) tags))).put("origin", new JsonObject().put("peripheralId", "p1"))
                .put("steps", new JsonArray().add(new JsonObject().put("userDescription", "open the " + title + " page"))).encodePrettily());
        return id;
    }

    @Test
    public void tagsAndFilterQuery() throws Exception {
        String login = promoted("login", "Login", "happy path", "smoke", "auth");
        String cart = promoted("shop/cart", "Cart", "add two items", "smoke");
        assertEquals(2, TraditionalTestCaseRoutes.readAll(project).size());
        // Tags from both cases are merged without duplicates and sorted: smoke occurs twice but is
        // listed once.
        assertEquals(new JsonArray().add("auth").add("smoke"), get("/api/testcases/tag"));
        assertEquals(login, get("/api/testcases/filter/tag/auth").getJsonObject(0).getString("id"));
        assertEquals(2, get("/api/testcases/filter/tag/smoke").size());
        // the query looks at every value a test case holds: here a step description, case-insensitive
        JsonArray found = get("/api/testcases/filter/query/CART%20page");
        assertEquals(1, found.size());
        assertEquals(cart, found.getJsonObject(0).getString("id"));
        // path is the folder under traditional followed by the id.
        assertEquals("shop/cart/" + cart, found.getJsonObject(0).getString("path"));
        // "steps" is only a key, never a value, so it matches nothing.
        assertEquals(0, get("/api/testcases/filter/query/steps").size());

        // an update through the route, and the model read of it, keep what the model does not name (the origin)
        JsonObject read = new JsonObject(http.send("GET", "/api/testcases/traditional/id/" + login, null, "project-id", project).body());
        // The read answer is sent back with a new title, and the route rewrites the file.
        http.send("POST", "/api/testcases/traditional/update", read.put("title", "Log in").encode(), "project-id", project);
        // The origin field the model does not name survives both the read and the update, kept in
        // the model's getOther map.
        assertEquals(java.util.Map.of("peripheralId", "p1"), TraditionalTestCaseRoutes.readAll(project).stream()
                .filter(t -> t.title.equals("Log in")).findFirst().orElseThrow().getOther().get("origin"));
    }
}
