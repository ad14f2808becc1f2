/*
 * Drives page objects through their HTTP routes and checks that test cases using them follow
 * along. One harness serves a small static page together with the context, action and page-object
 * routes. webStepOnPageObjectReference starts a headless browser context on that page and runs web
 * steps addressed only by page object id. The other tests build a page object with page() and save
 * a test case referring to it through TraditionalTestCaseRoutes.STORE. They then ask the routes
 * for usages, or to resolve or remove those references, and read the stored steps back with
 * steps(). Each call to page() and testCase() creates new records, so tests never share ids.
 */
package nl.sellavik.receivePorts.pageObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.sellavik.receivePorts.TestContextRoutes;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** Page objects and page actions in use: a web step on a page object through PUT /api/v2/action, usage, resolve and remove. */
public class PageObjectControllerTest {

    /**
     * Clicking the button sets the status paragraph's text, which the verify step reads. The two
     * p.s paragraphs are what the Status and Third objects index into.
     */
    static final String PAGE = """
            <html lang="en"><head><title>Shop</title></head><body><button id="buy" onclick="document.getElementById('status').textContent='Bought'">Buy</button>
            <p class="s">one</p><p id="status" class="s">Idle</p></body></html>""";

    static RouteHarness http;
    static String project;

    @BeforeClass
    public static void start() throws Exception {
        // Config is replaced wholesale, dropping anything a previous test class set.
        Starter.config = new JsonObject().put("showObjectTimeout", 2);
        project = TestProject.create("pages").id();
        http = new RouteHarness(router -> {
            // Serves PAGE so the browser has a local page to open.
            router.get("/page").handler(RouteHarness.page(PAGE));
            router.post("/api/test").blockingHandler(TestContextRoutes::start);
            router.delete("/api/test/:id").blockingHandler(TestContextRoutes::stop);
            RouteHarness.actionRoute(router);
            router.post("/api/page-object/add/page-object").blockingHandler(PageObjectController::create);
            router.put("/api/page-object").blockingHandler(PageObjectController::update);
            router.get("/api/page-object/action-usage/:id").blockingHandler(PageObjectController::collectPageActionUsage);
            router.put("/api/page-object/page-action/resolve").blockingHandler(PageObjectController::resolvePageActions);
            router.put("/api/page-object/page-action/remove").blockingHandler(PageObjectController::deletePageActions);
            router.get("/api/page-object/object-usage/:id").blockingHandler(PageObjectController::collectPageObjectUsage);
            router.put("/api/page-object/page-object/resolve").blockingHandler(PageObjectController::resolvePageObjects);
            router.put("/api/page-object/page-object/remove").blockingHandler(PageObjectController::deletePageObjects);
            router.delete("/api/page-object/variable-list/:actionId").blockingHandler(PageObjectController::removeVariableInReferredObjects);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    /**
     * The status is asserted first, with the body as the failure message. Wrapping the body as
     * {"r": ...} lets one parser take both object and array answers; callers pick
     * getJsonObject("r") or getJsonArray("r").
     */
    static JsonObject send(String method, String path, JsonObject body, int status) throws Exception {
        HttpResponse<String> response = http.send(method, path, body == null ? null : body.encode(), "project-id", project);
        assertEquals(response.body(), status, response.statusCode());
        return new JsonObject("{\"r\":" + response.body() + "}");
    }

    /**
     * Builds a raw locator, with strategy and value in one string, such as id=buy or a bare XPath.
     */
    static JsonObject locator(String object) {
        return new JsonObject().put("type", "raw").put("object", object);
    }

    /** A page object model with a button, a status text (two locators, second match), a third match that is not there and a login action with two inputs. */
    static JsonObject page() throws Exception {
        // index counts from 1 among the unique matches. p.s and the XPath both find the same two
        // paragraphs, merged to two, so index 2 is the status paragraph and index 3 has no
        // element.
        return send("POST", "/api/page-object/add/page-object", new JsonObject().put("title", "Shop")
                .put("objectList", new JsonArray()
                        .add(new JsonObject().put("title", "Buy").put("testObjects", new JsonArray().add(locator("id=buy"))))
                        .add(new JsonObject().put("title", "Status").put("index", "2")
                                .put("testObjects", new JsonArray().add(locator("cssSelector=p.s")).add(locator("//p[@class='s']"))))
                        .add(new JsonObject().put("title", "Third").put("index", "3")
                                .put("testObjects", new JsonArray().add(locator("cssSelector=p.s")).add(locator("//p[@class='s']")))))
                .put("actionList", new JsonArray().add(new JsonObject().put("title", "Login")
                        .put("steps", new JsonArray().add(new JsonObject().put("userDescription", "type user")))
                        .put("variableList", new JsonArray().add(new JsonObject().put("name", "user")).add(new JsonObject().put("name", "pass"))))), 200)
                .getJsonObject("r");
    }

    /**
     * subActionId and options are left empty; the target is given only as a page object id, which
     * the server must turn into locators.
     */
    static JsonObject webStep(String actionId, String pageObjectId, String data) {
        return new JsonObject().put("webAction", new JsonObject().put("actionId", actionId).put("subActionId", "")
                .put("object", new JsonObject().put("type", "pageObjectReference").put("pageObjectReference", pageObjectId))
                .put("testdata", new JsonObject().put("data", data)).put("options", new JsonArray()));
    }

    @Test
    public void webStepOnPageObjectReference() throws Exception {
        // Headless, so the test runs without a display.
        JsonObject preferences = new JsonObject().put("baseUrl", "http://127.0.0.1:" + http.port() + "/page")
                .put("webAUTPreferences", new JsonObject().put("headless", true));
        // Starting a context answers 201 with its id, and the browser opens on baseUrl.
        String context = send("POST", "/api/test", preferences, 201).getJsonObject("r").getString("id");
        try {
            // the browser starts on the base URL
            JsonObject page = page();
            String buy = page.getJsonArray("objectList").getJsonObject(0).getString("id");
            String status = page.getJsonArray("objectList").getJsonObject(1).getString("id");
            JsonObject clicked = send("PUT", "/api/v2/action", webStep("web-click", buy, "").put("contextId", context), 200).getJsonObject("r");
            assertEquals(clicked.getString("message"), "PASS", clicked.getString("result"));
            // Passes only if the click changed the status text, so it also proves the click
            // reached the page.
            JsonObject verified = send("PUT", "/api/v2/action", webStep("web-verify", status, "Bought").put("contextId", context), 200).getJsonObject("r");
            assertEquals(verified.getString("message"), "PASS", verified.getString("result"));
            // both locators find the same two elements, each counted once: there is no third
            String third = page.getJsonArray("objectList").getJsonObject(2).getString("id");
            // A missing element is a step result of ERROR inside a 200 answer.
            assertEquals("ERROR", send("PUT", "/api/v2/action", webStep("web-verify", third, "").put("contextId", context), 200).getJsonObject("r").getString("result"));
            // An unknown page object id, by contrast, fails the request itself with 404 and an
            // errorMessage.
            JsonObject missing = send("PUT", "/api/v2/action", webStep("web-click", "gone", "").put("contextId", context), 404).getJsonObject("r");
            assertEquals("The page object with ID `gone` does not exist (anymore)", missing.getString("errorMessage"));
        } finally {
            // Stops the context and its browser even when an assertion fails. It is sent raw, so a
            // failing status here does not hide the first error.
            http.send("DELETE", "/api/test/" + context, null, "project-id", project);
        }
    }

    /** A test case running the page's login action and clicking its button; answers it. */
    static JsonObject testCase(JsonObject page) throws Exception {
        // Action and object ids were assigned by the create route, so they are read from the
        // created page.
        JsonObject action = page.getJsonArray("actionList").getJsonObject(0);
        JsonArray variables = new JsonArray();
        // Copies each declared variable and gives it a value, so the reference carries both user
        // and pass.
        action.getJsonArray("variableList").forEach(v -> variables.add(((JsonObject) v).copy().put("value", "x")));
        JsonObject reference = new JsonObject().put("pageActionReference", new JsonObject().put("pageObjectModelId", page.getString("id"))
                .put("pageActionId", action.getString("id")).put("variables", variables));
        JsonObject click = webStep("web-click", page.getJsonArray("objectList").getJsonObject(0).getString("id"), "");
        // Saved directly through the store rather than through a route; the usage and resolve
        // routes must still find it.
        return TraditionalTestCaseRoutes.STORE.create(project, new JsonObject().put("title", "Buy as user")
                .put("steps", new JsonArray().add(reference).add(click)));
    }

    @Test
    public void pageActionUsage() throws Exception {
        JsonObject page = page();
        JsonObject testCase = testCase(page);
        String actionId = page.getJsonArray("actionList").getJsonObject(0).getString("id");
        // Expects exactly one usage, the test case, reported with type "test-case".
        JsonArray usages = send("GET", "/api/page-object/action-usage/" + actionId, null, 200).getJsonArray("r");
        assertEquals(1, usages.size());
        assertEquals(testCase.getString("id"), usages.getJsonObject(0).getString("id"));
        assertEquals("test-case", usages.getJsonObject(0).getString("type"));
        String buy = page.getJsonArray("objectList").getJsonObject(0).getString("id");
        // The click step's pageObjectReference counts as a use of the Buy object.
        assertEquals(testCase.getString("id"), send("GET", "/api/page-object/object-usage/" + buy, null, 200).getJsonArray("r").getJsonObject(0).getString("id"));
    }

    /**
     * Re-reads the stored test cases on every call, so it sees what the routes changed. The model
     * is encoded to JSON to reach its steps.
     */
    static JsonArray steps(JsonObject testCase) {
        return TraditionalTestCaseRoutes.readAll(project).stream().filter(t -> t.id.equals(testCase.getString("id")))
                .map(t -> new JsonObject(io.vertx.core.json.Json.encode(t)).getJsonArray("steps")).findFirst().orElseThrow();
    }

    @Test
    public void resolveAndRemoveUsages() throws Exception {
        JsonObject page = page();
        JsonObject action = page.getJsonArray("actionList").getJsonObject(0);
        JsonObject testCase = testCase(page);
        // a variable dropped from the action is dropped from the references
        action.getJsonArray("variableList").remove(1);
        // Saved first, so the stored action no longer declares pass when the cleanup below runs.
        send("PUT", "/api/page-object", page, 200);
        // References to the action keep only the variables the action still declares.
        send("DELETE", "/api/page-object/variable-list/" + action.getString("id"), null, 200);
        JsonArray variables = steps(testCase).getJsonObject(0).getJsonObject("pageActionReference").getJsonArray("variables");
        assertEquals(1, variables.size());
        assertEquals("user", variables.getJsonObject(0).getString("name"));
        // resolving puts the action's steps in a group and the page object's first locator in the step
        send("PUT", "/api/page-object/page-action/resolve", new JsonObject().put("id", action.getString("id")), 200);
        send("PUT", "/api/page-object/page-object/resolve", new JsonObject().put("id", page.getJsonArray("objectList").getJsonObject(0).getString("id")), 200);
        JsonArray resolved = steps(testCase);
        // The page action reference has been replaced by a testStepGroup holding the action's own
        // steps.
        assertEquals("type user", resolved.getJsonObject(0).getJsonObject("testStepGroup").getJsonArray("testSteps").getJsonObject(0).getString("userDescription"));
        // The object is now the page object's first locator.
        assertEquals("id=buy", resolved.getJsonObject(1).getJsonObject("webAction").getJsonObject("object").getString("object"));
        // The step no longer refers to the page object.
        assertNull(resolved.getJsonObject(1).getJsonObject("webAction").getJsonObject("object").getString("pageObjectReference"));
        // removing drops the steps
        JsonObject other = testCase(page);
        send("PUT", "/api/page-object/page-action/remove", new JsonObject().put("id", action.getString("id")), 200);
        send("PUT", "/api/page-object/page-object/remove", new JsonObject().put("id", page.getJsonArray("objectList").getJsonObject(0).getString("id")), 200);
        // Removing the action and the object deletes both steps that used them, leaving none.
        assertEquals(0, steps(other).size());
    }
}
