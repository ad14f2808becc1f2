/*
 * Calls three chat tools directly, without a model. One adds a constraint prompt to the shared
 * ChatContext, one reports the browser page for the context's test context, and one searches and
 * reads a help site whose addresses come from the static Starter.config. Each test builds its own
 * ChatContext, so loaded prompts do not carry over between tests.
 */
package josf.ai.gpt.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;


import org.junit.Test;

import josf.ai.gpt.models.ChatContext;

import testsupport.StandIn;
import webApp.Starter;

public class ChatToolsTest {

    @Test
    public void loadInstructionsAddsTheConstraintPromptOnce() {
        ChatContext context = new ChatContext();
        LoadInstructionsTool tool = new LoadInstructionsTool(context);
        assertEquals("ok", tool.execute(new JsonObject().put("type", "ui"), "p").getString("status"));
        // Running the same type a second time must not add a second prompt.
        tool.execute(new JsonObject().put("type", "ui"), "p");
        assertEquals(1, context.getLoadedConstraintPrompts().size());
        assertTrue(context.getLoadedConstraintPrompts().get(0).startsWith("Instructions for web (UI) automation"));
        // An unsupported type is answered with an error key rather than an exception, and the
        // loaded prompts stay as they were.
        assertTrue(tool.execute(new JsonObject().put("type", "sql"), "p").containsKey("error"));
        assertEquals(1, context.getLoadedConstraintPrompts().size());
    }

    @Test
    public void browserContextWithoutATestContextHasNoPage() {
        ChatContext context = new ChatContext();
        context.setTestContextId("no-such-context");
        // An id that names no test context yields the literal "no url" instead of an error.
        assertEquals("no url", new GetBrowserContextTool(context).execute(new JsonObject(), "p").getString("url"));
    }

    @Test
    public void supportDocumentationSearchesAndReadsTheConfiguredHelpSite() throws Exception {
        // The local server opened here answers both the search path and the docs path, and it
        // closes when the block ends.
        try (StandIn docs = StandIn.start("SupportDocs")) {
            String base = docs.url();
            // Starter.config is static and the tool takes its URLs from it, so it is set before
            // the tool is created or run.
            Starter.config = new JsonObject().put("supportSearchUrl", base + "/contentsearch/v2/search")
                    .put("supportDocsUrl", base + "/docs/");
            SupportDocumentationTool tool = new SupportDocumentationTool();
            JsonArray found = tool.execute(new JsonObject().put("action", "search").put("query", "xpath locator"), "p")
                    .getJsonArray("results");
            assertEquals("Locating elements on a web page", found.getJsonObject(0).getString("title"));
            JsonObject article = tool.execute(new JsonObject().put("action", "read")
                    .put("url", found.getJsonObject(0).getString("url")), "p");
            assertTrue(article.encode(), article.getString("content").contains("it is tried as an XPath"));
            // Asking to read a URL outside the configured docs base is answered with an error key.
            assertTrue(tool.execute(new JsonObject().put("action", "read").put("url", "https://elsewhere.example/x"), "p")
                    .containsKey("error"));
        }
    }
}
