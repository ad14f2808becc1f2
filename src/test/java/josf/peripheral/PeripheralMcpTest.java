package josf.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import testsupport.StandIn;

/**
 * MCP connections and tickets against the served MCP server @modelcontextprotocol/server-everything
 * (stubs/mcp-everything, npm-installed there), with a connection whose auth type is none; the recipe search asks the
 * stand-in model (stubs/ModelServer.java).
 */
public class PeripheralMcpTest {

    /**
     * No browser; the model is needed for the ticket search.
     */
    @ClassRule
    public static final PeripheralFixture peripheral = new PeripheralFixture("mcp", false, true);
    private static StandIn mcp;
    private static String url;

    @BeforeClass
    public static void setUp() throws Exception {
        int mcpPort = StandIn.freePort();
        mcp = new StandIn(new ProcessBuilder("node", "start.mjs", String.valueOf(mcpPort))
                .directory(new File("stubs/mcp-everything")), "listening on port", mcpPort);
        // The MCP endpoint sits at /mcp on the server's URL.
        url = mcp.url() + "/mcp";
    }

    @AfterClass
    public static void tearDown() throws Exception {
        mcp.close();
    }

    private static JsonArray send(String method, String path, Object body, int status) throws Exception {
        JsonObject answer = peripheral.send(method, path, body, status);
        // A list answer is returned as it is, a single object becomes a one-element array, so
        // callers take getJsonObject(0) either way.
        return answer.getJsonArray("list", new JsonArray().add(answer));
    }

    private static JsonObject connection(String name) {
        // A custom connection for tickets whose auth type is none.
        return new JsonObject().put("name", name).put("preset", "custom").put("purpose", "tickets").put("url", url)
                .put("auth", new JsonObject().put("type", "none"));
    }

    @Test
    public void connectionIsSavedAndTestedWithItsReadOnlyTools() throws Exception {
        JsonObject result = send("POST", "/mcp-connections/test",
                new JsonObject().put("connection", connection("Everything")), 200).getJsonObject(0);
        assertTrue(result.encode(), result.getBoolean("ok"));
        assertTrue(result.getJsonArray("tools").stream().anyMatch(t -> "echo".equals(((JsonObject) t).getString("name"))));
        // The echo tool must show up both among the listed tools and among those allowed.
        assertTrue(result.getJsonArray("allowedTools").contains("echo"));

        JsonArray saved = send("PUT", "/mcp-connections",
                new JsonArray().add(connection("Everything")), 200);
        // Saved connections get ids that start with mcp-.
        assertTrue(saved.getJsonObject(0).getString("id").startsWith("mcp-"));
        assertEquals(saved, send("GET", "/mcp-connections", null, 200));
        // A blank name is refused with 422.
        send("PUT", "/mcp-connections", new JsonArray().add(connection(" ")), 422);
        // A URL on a free port where nothing listens still answers 200, with ok false in the body.
        JsonObject refused = send("POST", "/mcp-connections/test", new JsonObject()
                .put("connection", connection("Nothing").put("url", "http://127.0.0.1:" + StandIn.freePort() + "/mcp")), 200).getJsonObject(0);
        assertFalse(refused.getBoolean("ok"));
    }

    @Test
    public void ticketsAreFetchedByTheRecipeOrAfterTheModelFoundOne() throws Exception {
        // The named group key takes the whole ticket key and is put into the message argument,
        // e.g. SHOP-12 becomes message SHOP-12, which echo answers as the title Echo: SHOP-12.
        JsonObject withRecipe = connection("Recipe").put("recipe", new JsonObject().put("tool", "echo")
                .put("keyPattern", "^(?<key>.+)$").put("arguments", new JsonObject().put("message", "{key}")));
        JsonArray saved = send("PUT", "/mcp-connections",
                new JsonArray().add(withRecipe).add(connection("Search")), 200);
        JsonObject ticket = (send("POST", "/tickets/fetch", new JsonObject()
                .put("connectionId", saved.getJsonObject(0).getString("id")).put("keys", new JsonArray().add("SHOP-12")),
                200)).getJsonObject(0);
        assertTrue(ticket.encode(), ticket.getBoolean("ok"));
        assertEquals("Echo: SHOP-12", ticket.getString("title"));
        // A fetch without keys is refused with 422.
        send("POST", "/tickets/fetch", new JsonObject().put("keys", new JsonArray()), 422);

        String search = saved.getJsonObject(1).getString("id");
        // The Search connection has no recipe, so without search the fetch reports ok false, still
        // with status 200.
        JsonObject failed = (send("POST", "/tickets/fetch", new JsonObject()
                .put("connectionId", search).put("keys", new JsonArray().add("SHOP-7")), 200)).getJsonObject(0);
        assertFalse(failed.getBoolean("ok"));
        // With search set, the model finds a call; afterwards the connection holds a recipe whose
        // message argument is the {key} placeholder.
        JsonObject found = (send("POST", "/tickets/fetch", new JsonObject()
                .put("connectionId", search).put("keys", new JsonArray().add("SHOP-7")).put("search", true), 200))
                .getJsonObject(0);
        assertTrue(found.encode(), found.getBoolean("ok"));
        JsonObject learned = (send("GET", "/mcp-connections", null, 200)).getJsonObject(1);
        assertEquals("{key}", learned.getJsonObject("recipe").getJsonObject("arguments").getString("message"));
    }
}
