/*
 * Captures the browser of a running test, either the visible viewport or one element found by a
 * step locator, and returns it as a PNG attached to a small JSON result. capture looks up the test
 * context and checks that the browser still answers by reading its URL. It then takes the
 * screenshot bytes, downscales them to fit 1280×720 and hands the encoded PNG to ToolImage.attach.
 * No browser, a closed browser, a missing element and other errors during the capture come back as
 * an error field. In the stored history compressResult drops the image, and a newer call replaces
 * older results.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import josf.action.web.WebAUT;
import josf.action.web.WebObject;
import josf.ai.gpt.models.ChatContext;
import josf.test.TestContext;

import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.test.TestContextController;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

import webApp.Starter;

/**
 * Takes a picture of the page as it stands in a running test, or of one element
 * on it, and hands it back as an image.
 */
public class GetScreenshotTool implements GPTTool {

    // The largest size the picture is handed over in; larger pictures are downscaled.
    static final int MAX_WIDTH = 1280;
    static final int MAX_HEIGHT = 720;

    /**
     * The text that stands in the result for the attached image.
     */
    static final String ATTACHED = "attached as an image";

    /**
     * The recovery hint that compressResult puts into the history note.
     */
    private static final String RECOVERY = "Call get_screenshot again to see the page as it is now.";

    /**
     * Returned both when no test context or web application exists and when the driver no longer
     * answers.
     */
    static final String NO_BROWSER = "There is no active browser, so there is no screenshot.";

    /**
     * Read at each execute, so the id used is the one current at call time, not at construction.
     */
    private final Supplier<String> testContextId;

    public GetScreenshotTool(ChatContext context) {
        // The lambda reads the chat context's test context id anew on every call.
        this(() -> context.getTestContextId());
    }

    public GetScreenshotTool(Supplier<String> testContextId) {
        this.testContextId = testContextId;
    }

    @Override
    public String getName() {
        return "get_screenshot";
    }

    @Override
    public String getDescription() {
        return "Take a screenshot of the visible part of the browser page and look at it. Use it for what the HTML does not "
                + "show well: the layout and position of elements (is a block above the results, next to a field), telling apart "
                + "blocks that look alike in the HTML, spotting a dialog, banner or overlay that covers the page, and understanding "
                + "why a step failed. Do not measure positions with JavaScript: look at the screenshot. It gives no locators: take "
                + "those from get_browser_context. Pass a 'locator' to capture only that element; this also shows an element below "
                + "the visible part. The image is downscaled to at most " + MAX_WIDTH + "×" + MAX_HEIGHT + " pixels.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {
                    "locator": {
                      "type": "string",
                      "description": "Optional element locator (id=..., name=..., cssSelector=..., or an XPath), as in a step. Only that element is captured. Leave empty for the visible page."
                    }
                  }
                }
                """);
    }

    @Override
    public boolean returnsImages() {
        return true;
    }

    /**
     * What remains of this call in the stored history: the attached image is
     * removed and the screenshot field is replaced by a note on how to take it
     * again. A result without an image is kept whole.
     */
    @Override
    public String compressResult(String result) {
        if (result == null)
            return result;
        try {
            JsonObject json = new JsonObject(result);
            // A result counts as holding an image when it has an attachedImage field or its
            // screenshot field equals ATTACHED; error results have neither and are kept whole.
            if (!json.containsKey("attachedImage") && !ATTACHED.equals(json.getString("screenshot")))
                return result;
            json.remove("attachedImage");
            return json.put("screenshot", "[Screenshot omitted from history. " + RECOVERY + "]").encode();
        } catch (Exception e) {
            // Text that is not JSON is kept as it is.
            return result;
        }
    }

    @Override
    public boolean supersededByNewerCall() {
        return true;
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // A missing input gives an empty locator, which means the visible page.
        return capture(testContextId.get(), input != null ? input.getString("locator", "") : "");
    }

    public static JsonObject capture(String testContextId, String locator) {
        // A null id skips the lookup; a missing context, or one with no web application, means
        // there is no browser.
        TestContext ctx = testContextId != null ? Starter.contextMap.get(testContextId) : null;
        if (ctx == null || ctx.getWebAUTList().isEmpty())
            return new JsonObject().put("error", NO_BROWSER);
        String target = locator != null ? locator.strip() : "";
        try {
            WebAUT webAut = new TestContextController(ctx).getWebAUT();
            String url;
            // Reading the URL also checks that the browser is still open: a WebDriverException
            // here is reported as no browser, not as a screenshot failure.
            try {
                url = webAut.getWebDriver().getCurrentUrl();
            } catch (WebDriverException closed) {
                return new JsonObject().put("error", NO_BROWSER);
            }
            byte[] shot;
            if (target.isEmpty()) {
                // With no locator, the driver's screenshot covers only the visible part of the
                // page.
                shot = webAut.getTakesScreenshot().getScreenshotAs(OutputType.BYTES);
            } else {
                // Resolved the same way a step resolves its locator.
                WebElement element;
                try {
                    // The WebObject is built from the locator's strategy with index 0; an
                    // IndexOutOfBoundsException from it means no element matched.
                    WebObject object = new WebObject(webAut, ActionRoutes.getWebObjectStrategy(target), 0);
                    element = object.getWebElement();
                } catch (IndexOutOfBoundsException notFound) {
                    return new JsonObject().put("error", "No element found for locator: " + target);
                }
                // An element screenshot also captures an element below the visible part, as the
                // description tells the model.
                shot = element.getScreenshotAs(OutputType.BYTES);
            }
            // The bytes are decoded, downscaled and then encoded again as PNG below, so the
            // attached image always has the width and height put into the result.
            BufferedImage image = downscale(ImageIO.read(new ByteArrayInputStream(shot)), MAX_WIDTH, MAX_HEIGHT);
            JsonObject result = new JsonObject().put("url", url);
            if (!target.isEmpty()) result.put("locator", target);
            result.put("width", image.getWidth()).put("height", image.getHeight())
                  .put("screenshot", ATTACHED);
            return ToolImage.attach(result, "image/png", png(image), image.getWidth(), image.getHeight());
        } catch (Exception e) {
            // Any other exception during the capture, including one from decoding or encoding the
            // image, becomes an error with its message.
            return new JsonObject().put("error", "Could not take the screenshot: " + e.getMessage());
        }
    }

    /**
     * Shrinks the image to fit within maxWidth×maxHeight, keeping its aspect ratio;
     * an image that already fits is returned as it is.
     */
    static BufferedImage downscale(BufferedImage image, int maxWidth, int maxHeight) {
        // The smaller of the two ratios decides, so both sides fit: 2560×1440 gives 0.5 and
        // becomes 1280×720, a 1000×2000 element gives min(1.28, 0.36) = 0.36 and becomes 360×720,
        // and 800×600 gives 1.2 and is returned unchanged.
        double scale = Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight());
        if (scale >= 1)
            return image;

        // Rounding can give 0 for a very thin image, so each side is held to at least 1 pixel.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        // TYPE_INT_RGB has no alpha channel, so the scaled copy carries no transparency.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        // SCALE_AREA_AVERAGING averages the source pixels that fall into each target pixel when
        // shrinking.
        graphics.drawImage(image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        // Releases the graphics context once drawing is done.
        graphics.dispose();
        return scaled;
    }

    /**
     * Encodes the image as PNG in memory for the attachment.
     */
    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
