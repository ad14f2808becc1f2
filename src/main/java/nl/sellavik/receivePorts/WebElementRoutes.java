/*
 * Every browser route goes through withBrowser. It parses the body, finds the test context in
 * Starter.contextMap by contextId, takes that context's WebAUT and runs a BrowserWork lambda whose
 * JSON text becomes a 200 answer. The CSS routes take their selector from filter(). The locator
 * routes turn the object string into a By through ActionRoutes.getWebObjectStrategy.
 * screenshotFullPage and getScreenShot are helpers for code that already holds a WebAUT.
 */
package nl.sellavik.receivePorts;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import josf.action.web.WebAUT;
import josf.action.web.WebObject;
import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.ObjectStrategy;
import josf.packs.ActionPack;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.ErrorResponse;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

import webApp.Starter;

/**
 * Web element routes: the installed location strategies, and listing, counting and capturing the
 * elements on the page of a context's browser. The POST bodies carry {@code contextId} plus
 * {@code filter} (a CSS selector, default every element) or {@code object} (a locator as in a step).
 */
public class WebElementRoutes {

    private static final Logger LOG = Logger.getLogger(WebElementRoutes.class);

    /** GET /api/webelement/locators: the installed strategies. */
    public static void getAllLocators(RoutingContext ctx) {
        reply(ctx, 200, locators().encode());
    }

    /** {@code [{by, aliases}]} of the installed strategies. */
    public static JsonArray locators() {
        JsonArray locators = new JsonArray();
        // Strategy classes without a JosfObjectStrategy annotation are left out of the list.
        for (Class<ObjectStrategy> strategyClass : ActionPack.getObjectStrategyClasses()) {
            JosfObjectStrategy annotation = strategyClass.getAnnotation(JosfObjectStrategy.class);
            if (annotation != null) {
                locators.add(new JsonObject().put("by", annotation.by()).put("aliases", new JsonArray(List.of(annotation.aliases()))));
            }
        }
        return locators;
    }

    /** POST /api/webelement/list: the elements matching the filter, {@code [{index, tagName, id, name, text, displayed}]}. */
    public static void getAllElements(RoutingContext ctx) {
        withBrowser(ctx, (body, aut) -> {
            JsonArray elements = new JsonArray();
            // findElements returns an empty list when nothing matches, so the answer is then an
            // empty array.
            List<WebElement> found = aut.getWebDriver().findElements(By.cssSelector(filter(body)));
            for (int i = 0; i < found.size(); i++) {
                WebElement element = found.get(i);
                // index is the element's position in this match list. id and name are null when
                // the element has no such DOM attribute.
                elements.add(new JsonObject()
                        .put("index", i)
                        .put("tagName", element.getTagName())
                        .put("id", element.getDomAttribute("id"))
                        .put("name", element.getDomAttribute("name"))
                        .put("text", element.getText())
                        .put("displayed", element.isDisplayed()));
            }
            return elements.encode();
        });
    }

    /** POST /api/webelement/countByFilter: {@code {count}} of the elements matching the filter. */
    public static void countAllElements(RoutingContext ctx) {
        withBrowser(ctx, (body, aut) -> new JsonObject()
                .put("count", aut.getWebDriver().findElements(By.cssSelector(filter(body))).size()).encode());
    }

    /** POST /api/webelement/countByStrategy: {@code {count}} of the elements the locator finds. */
    public static void countWebElementsByStrategy(RoutingContext ctx) {
        // parse() must give a By, because findElements takes one.
        withBrowser(ctx, (body, aut) -> new JsonObject()
                .put("count", aut.getWebDriver().findElements(ActionRoutes.getWebObjectStrategy(body.getString("object")).parse()).size())
                .encode());
    }

    /** POST /api/webelement/screenshot: {@code {base64Image}} of the element the locator finds. */
    public static void screenshotWebElement(RoutingContext ctx) {
        withBrowser(ctx, (body, aut) -> {
            // When no index is given, 0 selects the first element the locator finds.
            WebObject object = new WebObject(aut, ActionRoutes.getWebObjectStrategy(body.getString("object")), body.getInteger("index", 0));
            return new JsonObject().put("base64Image", object.getWebElement().getScreenshotAs(OutputType.BASE64)).encode();
        });
    }

    /**
     * The whole page, not only the visible part: the window is stretched to the page's size for
     * the capture and then set back.
     */
    public static RenderedImage screenshotFullPage(WebAUT aut) throws IOException {
        WebDriver driver = aut.getWebDriver();
        // The original size is saved so the finally block can restore it even if the script or the
        // capture throws.
        Dimension original = driver.manage().window().getSize();
        try {
            // The script returns [content width, content height, window frame width, window frame
            // height]. The document.body test covers pages that have no body yet, and innerWidth
            // and innerHeight set the smallest size.
            Object size = aut.getJavascriptExecutor().executeScript(
                    "return [Math.max(document.documentElement.scrollWidth, document.body ? document.body.scrollWidth : 0, window.innerWidth),"
                            + " Math.max(document.documentElement.scrollHeight, document.body ? document.body.scrollHeight : 0, window.innerHeight),"
                            + " window.outerWidth - window.innerWidth, window.outerHeight - window.innerHeight]");
            // Number is used because the driver may return integers or decimals for these values.
            List<?> dims = (List<?>) size;
            // The frame sizes are added because setSize sets the outer window. For example, a
            // content height of 3000 with a 100 pixel frame asks for 3100.
            int width = ((Number) dims.get(0)).intValue() + ((Number) dims.get(2)).intValue();
            int height = ((Number) dims.get(1)).intValue() + ((Number) dims.get(3)).intValue();
            // Math.max keeps the window from shrinking. For example, a 1400x900 window and a
            // 1200x3100 request give 1400x3100.
            driver.manage().window().setSize(new Dimension(Math.max(width, original.getWidth()), Math.max(height, original.getHeight())));
            byte[] png = aut.getTakesScreenshot().getScreenshotAs(OutputType.BYTES);
            // ImageIO.read returns null when no reader knows the image format.
            return ImageIO.read(new ByteArrayInputStream(png));
        } finally {
            driver.manage().window().setSize(original);
        }
    }

    /** The visible page as base64 PNG, with the object scrolled into view first. */
    public static String getScreenShot(WebAUT aut, WebObject object) {
        WebElement element = object.getWebElement();
        // The capture is the whole viewport, not the element alone; centring the element only
        // makes sure it is visible in the capture.
        aut.getJavascriptExecutor().executeScript("arguments[0].scrollIntoView({block: 'center'});", element);
        return aut.getTakesScreenshot().getScreenshotAs(OutputType.BASE64);
    }

    /**
     * Returns the JSON text for a 200 answer. Its exceptions are sorted into answers by
     * withBrowser.
     */
    private interface BrowserWork {
        String run(JsonObject body, WebAUT aut);
    }

    /** Runs the work on the context's newest browser: 404 without context or browser, 422 when the page work fails. */
    private static void withBrowser(RoutingContext ctx, BrowserWork work) {
        JsonObject body = ctx.body().asJsonObject();
        // A missing body and an unknown contextId both lead to the 404 below. The null check keeps
        // getString from being called on a null body.
        TestContext testContext = body == null ? null : Starter.contextMap.get(body.getString("contextId"));
        WebAUT aut = testContext == null ? null : testContext.getWebAUT();
        if (aut == null) {
            reply(ctx, 404, new ErrorResponse("0", "No browser is open for this test context", body).getErrorResponse().encode());
            return;
        }
        try {
            reply(ctx, 200, work.run(body, aut));
        } catch (WebDriverException | IllegalArgumentException | NullPointerException error) {
            LOG.warn("Web element request failed", error);
            reply(ctx, 422, new ErrorResponse("0", error.getMessage(), body).getErrorResponse().encode());
        }
    }

    private static String filter(JsonObject body) {
        String filter = body.getString("filter");
        // A missing or blank filter becomes "*", which matches every element.
        return filter == null || filter.isBlank() ? "*" : filter;
    }

    private static void reply(RoutingContext ctx, int status, String json) {
        ctx.response().putHeader("content-type", "application/json; charset=utf-8").setStatusCode(status).end(json);
    }
}
