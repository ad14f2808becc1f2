/*
 * Drives a headless Chromium browser through HTTP routes against a small local page, with one test
 * context that every test shares. The start method registers the page, context, action-list,
 * action and web-element routes on a RouteHarness, then opens the context. Every step goes through
 * step or run: run adds the shared context id, PUTs the step to /api/v2/action and insists on HTTP
 * 200. The tests then check the result field (PASS, FAIL, ERROR, SKIP) and its message. The
 * browser and its buffers outlive each test, so tests that need the page call openPage first
 * instead of relying on test order.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

import josf.locators.XPathLocator;

import nl.sellavik.test.action.TestActionTranslator;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/**
 * Steps through PUT /api/v2/action with the stand-in action pack (josf.packs.dir) on a local page
 * in headless Chromium; the action list and the web element routes on the same page.
 */
public class ActionRoutesTest {

    /**
     * Served at /page. Clicking the button changes the status text from Idle to Bought, and
     * navigateClickAndVerify checks that change.
     */
    static final String PAGE = """
            <html lang="en"><head><title>Shop</title></head><body>
            <h1 id="title">Welcome</h1>
            <button id="buy" onclick="document.getElementById('status').textContent='Bought'">Buy</button>
            <p id="status">Idle</p>
            <input name="q" value="hello" aria-label="search">
            </body></html>""";

    /**
     * Set once in start and shared by every test: the harness, the project id sent as the
     * project-id header, and the id of the single browser context.
     */
    static RouteHarness http;
    static String project;
    static String contextId;

    @BeforeClass
    public static void start() throws Exception {
        // Replaces the global Starter.config before any route runs, so this one setting is the
        // whole configuration the routes see for the class.
        Starter.config = new JsonObject().put("showObjectTimeout", 2);
        project = TestProject.create("actions").id();
        // Context start and stop are registered as blocking handlers, so they run off the event
        // loop.
        http = new RouteHarness(router -> {
            router.get("/page").handler(RouteHarness.page(PAGE));
            router.post("/api/test").blockingHandler(TestContextRoutes::start);
            router.delete("/api/test/:id").blockingHandler(TestContextRoutes::stop);
            router.get("/api/action").handler(TestActionTranslator::getListOfActions);
            RouteHarness.actionRoute(router);
            router.get("/api/webelement/locators").handler(WebElementRoutes::getAllLocators);
            router.post("/api/webelement/list").handler(WebElementRoutes::getAllElements);
            router.post("/api/webelement/countByFilter").handler(WebElementRoutes::countAllElements);
            router.post("/api/webelement/screenshot").handler(WebElementRoutes::screenshotWebElement);
            router.post("/api/webelement/countByStrategy").handler(WebElementRoutes::countWebElementsByStrategy);
        });
        // baseUrl points at the harness's own /page route on whatever port the harness bound.
        JsonObject preferences = new JsonObject().put("baseUrl", "http://127.0.0.1:" + http.port() + "/page")
                .put("webAUTPreferences", new JsonObject().put("headless", true));
        HttpResponse<String> started = http.send("POST", "/api/test", preferences.encode(), "project-id", project);
        // Passing the body as the assertion message shows the server's answer if the context fails
        // to open.
        assertEquals(started.body(), 201, started.statusCode());
        contextId = new JsonObject(started.body()).getString("id");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The context is deleted before the harness is closed, because the delete request still
        // needs the harness.
        http.send("DELETE", "/api/test/" + contextId, null, "project-id", project);
        http.close();
    }

    /**
     * Wraps a browser step as a webAction with a raw object, the test data and an empty options
     * array. For example, step("web-verify", "", "id=title", "Goodbye") checks the title text
     * against Goodbye.
     */
    static JsonObject step(String actionId, String subActionId, String object, String data) throws Exception {
        JsonObject webAction = new JsonObject().put("actionId", actionId).put("subActionId", subActionId)
                .put("object", new JsonObject().put("type", "raw").put("object", object))
                .put("testdata", new JsonObject().put("data", data)).put("options", new JsonArray());
        return run(new JsonObject().put("webAction", webAction));
    }

    /**
     * Reloads /page so a test starts from the untouched page (status Idle), whatever earlier tests
     * clicked.
     */
    static void openPage() throws Exception {
        step("web-navigate", "", "http://127.0.0.1:" + http.port() + "/page", "");
    }

    static JsonObject run(JsonObject step) throws Exception {
        // Puts the context id into the caller's own step object before encoding it, so that object
        // is changed.
        HttpResponse<String> response = http.send("PUT", "/api/v2/action", step.put("contextId", contextId).encode(), "project-id", project);
        assertEquals(response.body(), 200, response.statusCode());
        return new JsonObject(response.body());
    }

    @Test
    public void navigateClickAndVerify() throws Exception {
        JsonObject navigated = step("web-navigate", "", "http://127.0.0.1:" + http.port() + "/page", "");
        assertEquals(navigated.getString("message"), "PASS", navigated.getString("result"));
        // This click is built without subActionId, object type or options, and adds takeScreenshot
        // "1". The route accepts this shorter form and returns a screenshot inside webAction.
        JsonObject click = new JsonObject().put("actionId", "web-click").put("object", new JsonObject().put("object", "id=buy"))
                .put("testdata", new JsonObject().put("data", "")).put("takeScreenshot", "1");
        JsonObject clicked = run(new JsonObject().put("webAction", click));
        assertEquals("PASS", clicked.getString("result"));
        assertTrue(clicked.getJsonObject("webAction").getString("screenshot").startsWith("iVBOR"));
        // This passes only because the click's onclick handler has already set the status text to
        // Bought.
        JsonObject verified = step("web-verify", "", "cssSelector=#status", "Bought");
        assertEquals(verified.getString("message"), "PASS", verified.getString("result"));
        assertNotNull(verified.getString("executionTimestamp"));
    }

    @Test
    public void failingVerifyIsFailWithScreenshot() throws Exception {
        openPage();
        // The page title is Welcome, so the verify fails. A FAIL result carries an expected/found
        // message and a screenshot.
        JsonObject failed = step("web-verify", "", "id=title", "Goodbye");
        assertEquals("FAIL", failed.getString("result"));
        assertEquals("Expected `Goodbye`, found `Welcome`", failed.getString("message"));
        assertTrue(failed.getJsonObject("webAction").getString("screenshot").length() > 100);
        // comparisons need no browser
        assertEquals("PASS", step("web-verify", "web-verify-is-greater-than", "10", "9.5").getString("result"));
    }

    @Test
    public void setVariableThenUseIt() throws Exception {
        // With no object, the data "who=Alice" sets the buffer who directly. The next step shows
        // that ${who} is replaced by Alice before the comparison.
        assertEquals("PASS", step("web-set-variable", "", "", "who=Alice").getString("result"));
        assertEquals("PASS", step("web-verify", "web-verify-is-equal-to", "${who}", "Alice").getString("result"));
        openPage();
        // With an element as the object, the data names the variable that takes the element's
        // text. heading becomes Welcome, which the next verify compares against.
        assertEquals("PASS", step("web-set-variable", "", "id=title", "heading").getString("result"));
        assertEquals("PASS", step("web-verify", "", "id=title", "${heading}").getString("result"));
    }

    @Test
    public void timedPauseNeedsNoRetry() throws Exception {
        // The object is the pause length in milliseconds, so executionTimeMs must reach at least
        // 700.
        JsonObject paused = step("web-wait", "web-wait-timed-pause", "700", "");
        assertEquals("PASS", paused.getString("result"));
        assertTrue(paused.getLong("executionTimeMs") >= 700);
        // an action failing with anything but a locator or assertion error is ERROR with its message
        JsonObject broken = step("web-wait", "web-wait-timed-pause", "soon", "");
        // "soon" cannot be read as a number. The number-parsing exception's message is passed
        // through unchanged.
        assertEquals("ERROR", broken.getString("result"));
        assertEquals("For input string: \"soon\"", broken.getString("message"));
    }

    @Test
    public void locatorChoice() {
        // No browser is needed here. A case-mixed XPath= prefix still maps to By.xpath, a string
        // with no strategy prefix falls back to an XPathLocator, and css= maps to By.cssSelector.
        assertEquals(By.xpath("//a"), ActionRoutes.getWebObjectStrategy("XPath=//a").parse());
        assertTrue(ActionRoutes.getWebObjectStrategy("https://x.test/") instanceof XPathLocator);
        assertEquals(By.cssSelector("#a"), ActionRoutes.getWebObjectStrategy("css=#a").parse());
    }

    @Test
    public void missingElementIsError() throws Exception {
        openPage();
        // A missing element gives ERROR rather than FAIL, with a message naming the locator that
        // was used.
        JsonObject missing = step("web-click", "", "id=nope", "");
        assertEquals("ERROR", missing.getString("result"));
        assertEquals("Unable to locate element by: id=nope", missing.getString("message"));
        // label= is not a known strategy prefix, so the step fails as ERROR before any lookup.
        JsonObject unknown = step("web-click", "", "label=Buy", "");
        assertEquals("ERROR", unknown.getString("result"));
        assertTrue(unknown.getString("message"), unknown.getString("message").contains("does not start with a known location strategy"));
    }

    @Test
    public void disabledStepIsSkipped() throws Exception {
        JsonObject webAction = new JsonObject().put("actionId", "web-click")
                .put("object", new JsonObject().put("object", "id=buy")).put("testdata", new JsonObject().put("data", ""));
        // isDisabled makes the route answer SKIP without running the click.
        JsonObject skipped = run(new JsonObject().put("isDisabled", true).put("webAction", webAction));
        assertEquals("SKIP", skipped.getString("result"));
        // An unknown context id on the action route gives 500. This request is also sent without
        // the project-id header.
        assertEquals(500, http.send("PUT", "/api/v2/action", new JsonObject().put("contextId", "nope").put("webAction", webAction).encode()).statusCode());
    }

    @Test
    public void actionListNamesThePackActions() throws Exception {
        // The list covers actions from several groups, not only web actions: acc-verify and
        // files-verify-file-size appear as well.
        JsonArray actions = new JsonArray(http.send("GET", "/api/action", null).body());
        assertTrue(actions.stream().map(a -> ((JsonObject) a).getString("actionId")).toList()
                .containsAll(java.util.List.of("web-navigate", "web-click", "web-verify", "web-wait", "acc-verify", "files-verify-file-size")));
        // every call hands out new objects, so a caller may trim them
        TestActionTranslator.getActionCollection().get("Web").get(0).subActions.clear();
        // After the first Web action's subActions were cleared, a fresh call still returns a Web
        // action with subActions.
        assertTrue(TestActionTranslator.getActionCollection().get("Web").stream().anyMatch(a -> !a.subActions.isEmpty()));
    }

    @Test
    public void webElementRoutesOnThePage() throws Exception {
        openPage();
        JsonArray locators = new JsonArray(http.send("GET", "/api/webelement/locators", null).body());
        assertTrue(locators.encode(), locators.encode().contains("\"by\":\"cssSelector\""));
        JsonObject body = new JsonObject().put("contextId", contextId);
        // body.copy() keeps the base body holding only contextId, so each request adds its own
        // field to a separate copy.
        JsonArray buttons = new JsonArray(http.send("POST", "/api/webelement/list", body.copy().put("filter", "button").encode()).body());
        assertEquals("buy", buttons.getJsonObject(0).getString("id"));
        // "h1, p" matches one h1 and one p, so the count is 2, and 2 − 1 equals 1.
        assertEquals(1, new JsonObject(http.send("POST", "/api/webelement/countByFilter", body.copy().put("filter", "h1, p").encode()).body()).getInteger("count") - 1);
        assertEquals(1, (int) new JsonObject(http.send("POST", "/api/webelement/countByStrategy", body.copy().put("object", "name=q").encode()).body()).getInteger("count"));
        String image = new JsonObject(http.send("POST", "/api/webelement/screenshot", body.copy().put("object", "id=buy").encode()).body()).getString("base64Image");
        assertTrue(image.startsWith("iVBOR"));
        // An unknown context gives 404 on the web-element routes, whereas the action route answers
        // 500.
        assertEquals(404, http.send("POST", "/api/webelement/countByFilter", new JsonObject().put("contextId", "nope").encode()).statusCode());
    }
}
