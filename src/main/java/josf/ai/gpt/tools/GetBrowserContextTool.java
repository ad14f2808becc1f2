/*
 * Reads the HTML of the page in a running browser test and hands it to the model in parts, with
 * open dialogs marked. execute looks up the test context by the chat's context id on each call. It
 * runs PAGE_SCRIPT in the browser to get the outerHTML of the page or of an xpath match, plus one
 * visibility flag per dialog-like element, and then reads the current URL. page parses that HTML
 * with Jsoup, marks the open dialogs, strips it, cuts out the requested part and masks known
 * secrets. In the stored history a newer call replaces older results, and results over 500
 * characters keep only url and part fields.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.List;

import josf.action.web.WebAUT;
import josf.ai.gpt.HtmlStripper;
import josf.ai.gpt.PageParts;
import josf.ai.gpt.models.ChatContext;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.StringUtils;

import nl.sellavik.test.TestContextController;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import webApp.Starter;

public class GetBrowserContextTool implements GPTTool {

    // Results longer than this are replaced in the history; they are recoverable
    // by calling this tool again.
    private static final int COMPRESSION_THRESHOLD = 500;

    // Returns the outerHTML of the root (the xpath match, or the whole document)
    // together with, for every dialog-like element in it, whether it is visible.
    private static final String PAGE_SCRIPT = """
        var root = arguments[0] ? document.evaluate(arguments[0], document, null,
            XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue : document.documentElement;
        if (!root) return null;
        var dialogs = Array.prototype.slice.call(root.querySelectorAll(arguments[1]));
        if (root !== document.documentElement && root.matches && root.matches(arguments[1])) dialogs.unshift(root);
        return [root.outerHTML, dialogs.map(function (el) {
            var style = getComputedStyle(el);
            return el.getClientRects().length > 0 && style.visibility !== 'hidden' && parseFloat(style.opacity) !== 0;
        })];
        """;

    /**
     * The chat context whose test context id selects the browser; the id is read on every execute,
     * not at construction.
     */
    private final ChatContext context;

    public GetBrowserContextTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "get_browser_context";
    }

    @Override
    public String getDescription() {
        return "Get the browser HTML. Optionally pass an 'xpath' to retrieve only a specific subtree of the page — use this to focus on a section (e.g. a dialog, a form) and reduce noise. Leave xpath empty to get the full page. Containers without an id, role or label are left out of the HTML, so do not build locators on the parent or sibling structure you see; anchor them on an id, name, label, aria-label or text. A page larger than 50000 characters comes in parts: you get part 1 with an outline of the whole page that says in which part each dialog, form, landmark and heading is; ask for that part with 'part' when what you need is not in this one. An open dialog or popup is always shown first, in part 1. If HTML is an empty string, it means there is no active browser. You can use execute_step with action web-navigate to open a URL yourself, or ask the user to open a browser manually.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {
                    "xpath": {
                      "type": "string",
                      "description": "Optional XPath expression to select a specific element. Only the outerHTML of the first matching element is returned. Leave empty for the full page."
                    },
                    "part": {
                      "type": "integer",
                      "minimum": 1,
                      "description": "Which part of a large page to get, from 1 (the default). The outline in each part says where things are."
                    }
                  }
                }
                """);
    }

    @Override
    public String compressResult(String result) {
        if (result == null || result.length() <= COMPRESSION_THRESHOLD) return result;
        try {
            // The result is expected to be the JSON written by execute; any other text falls to
            // the catch and becomes a plain note.
            JsonObject json = new JsonObject(result);
            String html = json.getString("html", "");
            JsonObject compressed = new JsonObject().put("url", json.getString("url", ""));
            // Part number and count are kept only when the result carries a parts field; the html
            // field shrinks to a note with its length, so 40000 HTML characters become "[HTML
            // omitted from history — 40000 chars. ...]".
            if (json.containsKey("parts"))
                compressed.put("part", json.getValue("part")).put("parts", json.getValue("parts"));
            return compressed.put("html", GPTTool.omittedFromHistory("HTML", html.length(),
                    "Call get_browser_context again for the current page.")).encode();
        } catch (Exception e) {
            return GPTTool.omittedFromHistory("Browser context", result.length(),
                    "Call get_browser_context again for the current page.");
        }
    }

    @Override
    public boolean supersededByNewerCall() {
        return true;
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // Looked up on each call, so a browser started after the tool was made is found; a missing
        // id gives null, and the null check below then leaves the placeholder values.
        TestContext ctx = Starter.contextMap.get(context.getTestContextId());
        var controller = new TestContextController(ctx);
        // These placeholders stay when there is no test context or no web application in it, and
        // they still go through page like any other HTML.
        String pageHtml = "no html";
        List<?> open = null;
        String url = "no url";
        // A missing input or xpath gives an empty string, which is sent to the script as null so
        // the whole document is the root.
        String xpath = input != null ? input.getString("xpath", "") : "";
        try {
            if (ctx != null && !ctx.getWebAUTList().isEmpty()) {
                WebAUT webAut = controller.getWebAUT();
                // The second argument is the CSS selector for dialog-like elements; the script
                // returns null when the xpath matches nothing, which lands in the else branch
                // below.
                Object page = webAut.getJavascriptExecutor().executeScript(PAGE_SCRIPT,
                    (xpath == null || xpath.isBlank()) ? null : xpath,
                    "dialog, [role=dialog], [role=alertdialog], [aria-modal=true], "
                        + "[class*=modal], [class*=dialog], [class*=popup], [class*=overlay], [class*=lightbox]");
                // A usable answer is a two-element list: the HTML, then the visibility flags in
                // the order the script found the dialogs, with the root first when it matches the
                // selector itself.
                if (page instanceof List<?> found && found.size() == 2) {
                    pageHtml = String.valueOf(found.get(0));
                    // A second item that is not a list leaves open null, and page is then called
                    // with no flags.
                    open = found.get(1) instanceof List<?> flags ? flags : null;
                } else {
                    pageHtml = "No element found for xpath: " + xpath;
                }
                // The URL is read after the script and only when a web application is present;
                // otherwise it stays "no url".
                url = webAut.getWebDriver().getCurrentUrl();
            }
        } catch (IOException | ApplicationUnderTestException e) {
            // The error message takes the place of the HTML, so the model still gets a result
            // object instead of a thrown exception.
            pageHtml = "Error fetching browser context: " + e.getMessage();
        }
        return new JsonObject().put("url", url).mergeIn(page(pageHtml, open, part(input)));
    }

    /**
     * Builds the result for any HTML string, including the placeholder and error texts; execute
     * passes a null open list when the script gave no flags.
     */
    static JsonObject page(String pageHtml, List<?> open, int part) {
        Document doc = Jsoup.parse(pageHtml);
        PageParts.markOpen(doc, open);
        JsonObject result = PageParts.part(HtmlStripper.strip(doc), part);
        // Mask known secrets in the text handed to the model.
        for (String field : List.of("html", "outline"))
            if (result.containsKey(field))
                result.put(field, StringUtils.obfuscateSecret(result.getString(field).strip(),
                    Logger.getSecrets()).toString());
        return result;
    }

    /**
     * Turns the part argument into a number: 2 or 2.7 give 2, the string " 3 " gives 3, and a
     * missing value or text such as "two" gives 1; values below 1 are passed on unchanged.
     */
    private static int part(JsonObject input) {
        Object part = input != null ? input.getValue("part") : null;
        if (part instanceof Number number) return number.intValue();
        try { return part != null ? Integer.parseInt(part.toString().strip()) : 1; }
        catch (NumberFormatException e) { return 1; }
    }
}
