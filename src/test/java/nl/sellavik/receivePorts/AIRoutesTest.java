/*
 * Runs AIRoutes over a live HTTP router against a model server started through StandIn. It covers
 * chat turns on three AI settings including a tool call, a setting that lacks its key, and the
 * form filler reading a page served by the same router. start() registers the routes and creates a
 * project with a secret store and four AI settings that all point at the model server's address.
 * Tests open sockets with chat() and collect each reply with turn(). The project, router and model
 * server are shared by all tests and closed in stop().
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import josf.ai.settings.ProjectAiSettings;
import josf.test.TestContext;

import nl.sellavik.receivePorts.security.SecretStorageRoutes;
import nl.sellavik.test.TestContextController;

import testsupport.RouteHarness;
import testsupport.StandIn;
import testsupport.TestProject;
import webApp.Starter;

/** The AI chat socket against the stand-in model server (stubs/ModelServer.java, started here). */
public class AIRoutesTest {

    /**
     * A page with the field shapes the form filler must handle: an input tied to its label by
     * for/id, inputs wrapped inside their labels, and a select whose first option has an empty
     * value. A hidden input and a submit button are expected to yield no step.
     */
    static final String FORM = """
            <html><head><title>Sign up</title></head><body><form>
            <label for="name">Full name</label><input id="name" type="text">
            <label>E-mail <input name="mail" type="email"></label>
            <label>Country <select name="country"><option value="">--</option><option>Netherlands</option></select></label>
            <input type="hidden" name="token" value="x"><button type="submit">Send</button>
            </form></body></html>""";

    static RouteHarness http;
    static StandIn modelServer;
    static String project;

    @BeforeClass
    public static void start() throws Exception {
        // Starter.config is static; it gets an empty object before any route handler runs.
        Starter.config = new JsonObject();
        modelServer = StandIn.start("ModelServer");
        http = new RouteHarness(router -> {
            router.get("/api/ai/gpt/:projectId").handler(AIRoutes::initGPT);
            // blockingHandler runs these handlers on a worker thread rather than the event loop.
            router.post("/api/security/secret").blockingHandler(SecretStorageRoutes::createStorage);
            router.get("/form").handler(RouteHarness.page(FORM));
            router.post("/api/test").blockingHandler(TestContextRoutes::start);
            router.delete("/api/test/:id").blockingHandler(TestContextRoutes::stop);
            router.post("/api/ai/form-filler").handler(AIRoutes::formFiller);
        });
        project = TestProject.create("aichat").id();
        // Creates the project's secret store with a password, requiring 201, before settings with
        // keys are saved.
        assertEquals(201, http.send("POST", "/api/security/secret", "{\"password\":\"pw\"}", "project-id", project).statusCode());
        String address = modelServer.url();
        JsonArray settings = new JsonArray();
        // Each row is id, platform and key. o has no key, yet it still chats below. nokey lacks a
        // key on a platform that needs one, which the refusal test depends on.
        for (String[] s : new String[][] {{"o", "local_ollama", null}, {"a", "azure_openai", "key-a"},
                {"c", "azure_claude", "key-c"}, {"nokey", "azure_openai", null}}) {
            settings.add(new JsonObject().put("id", s[0]).put("platform", s[1]).put("modelName", "model-" + s[0])
                    .put("connectionString", address).put("apiKey", s[2]));
        }
        ProjectAiSettings.save(project, new JsonObject().put("settings", settings));
    }

    @AfterClass
    public static void stop() throws Exception {
        modelServer.close();
        http.close();
    }

    /** Opens the chat socket, starts a chat with the setting, and answers the queue of incoming messages. */
    static WebSocket chat(String settingsId, BlockingQueue<String> incoming) throws Exception {
        // Waits at most ten seconds for the socket; update-context is sent first because it picks
        // the project and setting that later prompts on this socket use.
        WebSocket socket = http.vertx().createHttpClient().webSocket(new WebSocketConnectOptions().setHost("127.0.0.1")
                .setPort(http.port()).setURI("/api/ai/gpt/" + project)).toCompletionStage().toCompletableFuture()
                .get(10, TimeUnit.SECONDS);
        // Every text frame is queued as it arrives, so turn() can read them in order from the test
        // thread.
        socket.textMessageHandler(incoming::add);
        socket.writeTextMessage(message("update-context", new JsonObject().put("projectId", project)
                .put("aiSettingsId", settingsId).put("task", "CHAT").put("canUseTools", true)));
        return socket;
    }

    /**
     * The data field is itself encoded JSON text, not a nested object.
     */
    static String message(String name, JsonObject data) {
        return new JsonObject().put("message", name).put("data", data.encode()).encode();
    }

    /** The chunks of one turn as "TYPE:text" up to DONE or ERROR, CHUNK texts joined. */
    static List<String> turn(BlockingQueue<String> incoming) throws Exception {
        List<String> chunks = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        while (true) {
            String wire = incoming.poll(60, TimeUnit.SECONDS);
            JsonObject chunk = new JsonObject(wire);
            String type = chunk.getString("type");
            // Each frame's message is Base64url-encoded UTF-8 text.
            String decoded = new String(Base64.getUrlDecoder().decode(chunk.getString("message")), StandardCharsets.UTF_8);
            // CHUNK pieces accumulate into one entry and USAGE frames are skipped. Any other type
            // first flushes the pending text, so CHUNK "a", CHUNK "b", then a TOOL_CALL yields
            // "CHUNK:ab" before "TOOL_CALL:…".
            if ("CHUNK".equals(type)) {
                text.append(decoded);
            } else if (!"USAGE".equals(type)) {
                if (!text.isEmpty()) chunks.add("CHUNK:" + text);
                text.setLength(0);
                chunks.add(type + ":" + decoded);
            }
            // DONE and ERROR flush pending text like any other type, so the reply text is always
            // listed before them and ends the list.
            if ("DONE".equals(type) || "ERROR".equals(type)) return chunks;
        }
    }

    /**
     * On each setting with a key, a two-word greeting gets a reply quoting it, then DONE. A
     * question carrying the test context id gets a get_test_context tool call, a tool result
     * containing the buffered customer value, an answer quoting that result, and DONE last.
     */
    @Test
    public void turnsWithEachPlatformIncludingAToolCallAndItsResult() throws Exception {
        TestContext context = TestProject.context(null);
        // The buffered value is what both the tool result and the answer must contain.
        context.addBuffer("customer", "Ann");
        for (String settingsId : List.of("o", "a", "c")) {
            BlockingQueue<String> incoming = new LinkedBlockingQueue<>();
            WebSocket socket = chat(settingsId, incoming);
            socket.writeTextMessage(message("user-prompt", new JsonObject().put("owner", "user").put("text", "Hello there")));
            List<String> greeting = turn(incoming);
            // Exactly two entries: the joined reply text and DONE.
            assertEquals(settingsId + " " + greeting, 2, greeting.size());
            assertTrue(greeting.get(0), greeting.get(0).startsWith("CHUNK:You wrote 2 words: \"Hello there\"."));

            socket.writeTextMessage(message("user-prompt", new JsonObject().put("owner", "user")
                    .put("text", "What is in the test context?").put("testContextId", context.getId())));
            List<String> chunks = turn(incoming);
            assertEquals(settingsId + " " + chunks, "get_test_context",
                    new JsonObject(chunks.get(0).substring("TOOL_CALL:".length())).getString("name"));
            assertTrue(chunks.get(1), chunks.get(1).startsWith("TOOL_RESULT:") && chunks.get(1).contains("Ann"));
            assertTrue(chunks.get(2), chunks.get(2).startsWith("CHUNK:The tool get_test_context answered: ")
                    && chunks.get(2).contains("Ann"));
            assertEquals("DONE:", chunks.get(chunks.size() - 1));
            socket.close();
        }
    }

    @Test
    public void aSettingWithoutItsKeyIsRefused() throws Exception {
        BlockingQueue<String> incoming = new LinkedBlockingQueue<>();
        // Refused at update-context: the turn's only frame is the ERROR, without any prompt being
        // sent.
        chat("nokey", incoming);
        assertEquals(List.of("ERROR:The AI setting model-nokey has no key yet: add it in the AI settings."), turn(incoming));
    }

    /**
     * Starts a headless test context on this router's /form page and asks form-filler for steps.
     * The context is deleted in finally even when an assertion fails.
     */
    @Test
    public void formFillerBuildsAStepForEachFieldOfThePage() throws Exception {
        JsonObject preferences = new JsonObject().put("baseUrl", "http://127.0.0.1:" + http.port() + "/form")
                .put("webAUTPreferences", new JsonObject().put("headless", true));
        String contextId = new JsonObject(http.send("POST", "/api/test", preferences.encode(), "project-id", project).body())
                .getString("id");
        try {
            new TestContextController(Starter.contextMap.get(contextId)).getWebAUT();
            HttpResponse<String> filled = http.send("POST", "/api/ai/form-filler", new JsonObject().put("contextId", contextId).encode());
            assertEquals(filled.body(), 201, filled.statusCode());
            JsonObject result = new JsonObject(filled.body());
            assertEquals("Sign up", result.getString("title"));
            List<String> steps = new ArrayList<>();
            for (Object step : result.getJsonArray("steps")) {
                JsonObject web = ((JsonObject) step).getJsonObject("webAction");
                steps.add(web.getString("actionId") + " " + web.getJsonObject("object").getString("object") + " "
                        + web.getJsonObject("testdata").getString("data") + " | " + web.getString("userDescription"));
            }
            // One step per visible field, located by id when the input has one and by name
            // otherwise. The select gets its first option with a non-empty value, and the hidden
            // input and button add none.
            assertEquals(List.of("web-type //input[@id='name'] Test Full name | Type into Full name",
                    "web-type //input[@name='mail'] test@example.com | Type into E-mail",
                    "web-select //select[@name='country'] Netherlands | Select 'Netherlands' in Country"), steps);
        } finally {
            http.send("DELETE", "/api/test/" + contextId, null, "project-id", project);
        }
    }
}
