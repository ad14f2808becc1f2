package webApp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import josf.test.TestContext;
import josf.test.TestPreferences;

import nl.sellavik.receivePorts.TestContextRoutes;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** The browser of a test context (Debian chromium, headless) and its network mocks. */
public class WebDriverSessionTest {

    static RouteHarness http;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        http = new RouteHarness(router -> {
            router.get("/page").handler(RouteHarness.page(
                    "<html><body><p id='out'>waiting</p><script>fetch('/data').then(r => r.text())"
                            + ".then(t => document.getElementById('out').textContent = t)</script></body></html>"));
            router.get("/data").handler(rc -> rc.response().end("real"));
            router.get("/api/webdriver/:contextId").blockingHandler(WebDriverSession::start);
            router.delete("/api/webdriver/:contextId").blockingHandler(WebDriverSession::stop);
            router.get("/api/webdriver/screenshot/:id").blockingHandler(WebDriverSession::getScreenshot);
            router.get("/api/test/read-browser/:id").blockingHandler(TestContextRoutes::pingBrowser);
            router.put("/api/test/mock/:id").blockingHandler(TestContextRoutes::applyMock);
            router.delete("/api/test/mock/:ctxId/:mockId").blockingHandler(TestContextRoutes::deleteMock);
        });
        base = "http://127.0.0.1:" + http.port();
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    static TestContext context() {
        TestContext ctx = TestProject.context(null);
        TestPreferences preferences = new TestPreferences();
        preferences.baseUrl = base + "/page";
        ctx.setPreferences(preferences);
        return ctx;
    }

    static String status(TestContext ctx) throws Exception {
        return new JsonObject(http.send("GET", "/api/test/read-browser/" + ctx.getId(), null).body()).getString("status");
    }

    static String pageText(WebDriver driver) throws Exception {
        driver.navigate().refresh();
        String text = "waiting";
        for (int i = 0; i < 50 && text.equals("waiting"); i++) {
            Thread.sleep(100);
            text = driver.findElement(By.id("out")).getText();
        }
        return text;
    }

    @Test
    public void browserStartsOnTheBaseUrlTakesAScreenshotAndStops() throws Exception {
        TestContext ctx = context();
        assertEquals(201, http.send("GET", "/api/webdriver/" + ctx.getId(), null).statusCode());
        assertEquals(base + "/page", ctx.getWebAUT().getWebDriver().getCurrentUrl());
        assertEquals("ok", status(ctx));
        String image = new JsonObject(http.send("GET", "/api/webdriver/screenshot/" + ctx.getId(), null).body()).getString("base64Image");
        assertEquals("PNG", new String(Base64.getDecoder().decode(image), 1, 3));
        assertEquals(200, http.send("DELETE", "/api/webdriver/" + ctx.getId(), null).statusCode());
        assertEquals("not active", status(ctx));
    }

    @Test
    public void appliedMockAnswersThePageUntilDeleted() throws Exception {
        TestContext ctx = context();
        JsonObject mock = new JsonObject().put("id", "m1").put("browserNetwork", new JsonObject()
                .put("request", new JsonObject().put("method", "GET").put("url", base + "/data"))
                .put("response", new JsonObject().put("statusCode", 200).put("body", "mocked")));
        HttpResponse<String> applied = http.send("PUT", "/api/test/mock/" + ctx.getId(), mock.encode());
        assertEquals(202, applied.statusCode());
        WebDriver driver = ctx.getWebAUT().getWebDriver();
        try {
            assertEquals("mocked", pageText(driver));
            assertEquals(1, ctx.getActiveMocks().get(0).triggerCount);
            assertEquals(204, http.send("DELETE", "/api/test/mock/" + ctx.getId() + "/m1", null).statusCode());
            assertTrue(ctx.getActiveMocks().isEmpty());
            assertEquals("real", pageText(driver));
        } finally {
            driver.quit();
        }
    }
}
