package josf.ai.gpt.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;

import org.junit.Test;

import josf.ai.gpt.models.ChatContext;

import webApp.Starter;

public class ChatToolsTest {

    @Test
    public void loadInstructionsAddsTheConstraintPromptOnce() {
        ChatContext context = new ChatContext();
        LoadInstructionsTool tool = new LoadInstructionsTool(context);
        assertEquals("ok", tool.execute(new JsonObject().put("type", "ui"), "p").getString("status"));
        tool.execute(new JsonObject().put("type", "ui"), "p");
        assertEquals(1, context.getLoadedConstraintPrompts().size());
        assertTrue(context.getLoadedConstraintPrompts().get(0).startsWith("Instructions for web (UI) automation"));
        assertTrue(tool.execute(new JsonObject().put("type", "sql"), "p").containsKey("error"));
        assertEquals(1, context.getLoadedConstraintPrompts().size());
    }

    @Test
    public void browserContextWithoutATestContextHasNoPage() {
        ChatContext context = new ChatContext();
        context.setTestContextId("no-such-context");
        assertEquals("no url", new GetBrowserContextTool(context).execute(new JsonObject(), "p").getString("url"));
    }

    @Test
    public void supportDocumentationSearchesAndReadsTheConfiguredHelpSite() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process docs = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SupportDocs.java", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    if (System.currentTimeMillis() > end) throw notYet;
                }
            }
            String base = "http://127.0.0.1:" + port;
            Starter.config = new JsonObject().put("supportSearchUrl", base + "/contentsearch/v2/search")
                    .put("supportDocsUrl", base + "/docs/");
            SupportDocumentationTool tool = new SupportDocumentationTool();
            JsonArray found = tool.execute(new JsonObject().put("action", "search").put("query", "xpath locator"), "p")
                    .getJsonArray("results");
            assertEquals("Locating elements on a web page", found.getJsonObject(0).getString("title"));
            JsonObject article = tool.execute(new JsonObject().put("action", "read")
                    .put("url", found.getJsonObject(0).getString("url")), "p");
            assertTrue(article.encode(), article.getString("content").contains("it is tried as an XPath"));
            assertTrue(tool.execute(new JsonObject().put("action", "read").put("url", "https://elsewhere.example/x"), "p")
                    .containsKey("error"));
        } finally {
            docs.destroy();
        }
    }
}
