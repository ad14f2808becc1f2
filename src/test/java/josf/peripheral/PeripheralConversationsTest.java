/*
 * Holds four chats between a project's AI model setting and the chat tools, each started for a
 * different chat task. Each test checks which tools the model calls in a turn and what those calls
 * leave in the project. A class rule provides the project. setUp turns on input advice and saves
 * one test case with a goal, which the grill-me chat receives as context. Every chat gets a fresh
 * context whose conversation id comes from its task, so their stored state stays apart.
 */
package josf.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ChatTask;
import josf.ai.gpt.tools.ProjectKnowledgeTool;
import josf.ai.settings.ProjectAiSettings;

import nl.sellavik.receivePorts.AIRoutes;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The Peripheral's chats with the stand-in model (stubs/ModelServer.java): grill-me with the advisor, the marking
 * lesson, the application intro and the chat's offer of a Peripheral test case.
 */
public class PeripheralConversationsTest {

    /**
     * The fixture is built once for the class and supplies the project id and root folder that all
     * tests share.
     */
    @ClassRule
    public static final PeripheralFixture peripheral = new PeripheralFixture("chats", false, true);
    private static String project;
    private static JsonObject testCase;

    @BeforeClass
    public static void setUp() throws Exception {
        project = peripheral.project;
        // The settings file is written before any chat starts, with input advice turned on.
        Files.writeString(peripheral.root().resolve("settings/peripheral.json"), new JsonObject().put("inputAdvice", true).encode());
        JsonObject created = PeripheralTestCases.create(project, "", "Home page");
        // The goal is added to the created test case and saved. The saved JSON is kept as the
        // context the grill-me chat gets.
        testCase = PeripheralTestCases.save(project, created.getString("id"),
                created.put("goal", "The home page shows the heading 'Welcome'."));
    }

    private static GPTInterface start(ChatTask task, java.util.function.Consumer<ChatContext> more) throws Exception {
        ChatContext context = new ChatContext();
        context.setProjectId(project);
        // The conversation id comes from the task name: GRILL_ME gives "conv-grill_me", the id
        // under which the grill-me test later reads its inputs.
        context.setConversationId("conv-" + task.name().toLowerCase());
        // The setting id "stub" is also the one resolved against the project below to build the
        // model client.
        context.setAiSettingsId("stub");
        context.setCanUseTools(true);
        context.setTask(task);
        // The caller's extra setup runs after the common fields are set, so each task can add its
        // own context.
        more.accept(context);
        GPTInterface gpt = AIRoutes.createGPT(ProjectAiSettings.resolve(project, "stub"), null);
        // start receives the complete context before the first ask.
        gpt.start(context);
        return gpt;
    }

    /** As the chat's update-context message gives it: plain maps and lists. */
    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> plain(JsonObject json) {
        // Encoding to text and decoding into Map turns nested JsonObjects and JsonArrays into
        // plain maps and lists.
        return io.vertx.core.json.Json.decodeValue(json.encode(), java.util.Map.class);
    }

    /** Asks one turn; answers the tool calls of the turn as {name, input}. */
    private static List<JsonObject> ask(GPTInterface gpt, String text) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setOwner("user");
        message.setText(text);
        List<JsonObject> calls = new ArrayList<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Each streamed chunk is a JSON object. Only TOOL_CALL chunks are kept; their message is
        // decoded from URL-safe Base64 into the call's JSON. A null error still fails the wait,
        // with a generic message.
        gpt.ask(message, chunk -> {
            JsonObject json = new JsonObject(chunk);
            if ("TOOL_CALL".equals(json.getString("type"))) {
                calls.add(new JsonObject(new String(Base64.getUrlDecoder().decode(json.getString("message")),
                        StandardCharsets.UTF_8)));
            }
        }, error -> done.completeExceptionally(error == null ? new IllegalStateException("LLM error") : error),
                () -> done.complete(null));
        // Blocks until the turn completes or fails, for at most two minutes.
        done.get(120, TimeUnit.SECONDS);
        return calls;
    }

    private static List<String> names(List<JsonObject> calls) {
        return calls.stream().map(call -> call.getString("name")).toList();
    }

    @Test
    public void grillMeAsksProposesClosesAndTheAdvisorWritesItsAdvice() throws Exception {
        GPTInterface gpt = start(ChatTask.GRILL_ME, context -> context.setPeripheral(plain(testCase)));
        // The three turns make up one grill-me session: questions first, then a proposal that
        // carries the user's answer, then closing.
        assertEquals(List.of("ask_questions"), names(ask(gpt, "Grill me on this test case.")));
        List<JsonObject> proposed = ask(gpt, "The heading must say Welcome after login.");
        assertEquals(List.of("propose_peripheral_changes"), names(proposed));
        assertTrue(proposed.get(0).encode().contains("after login"));
        assertEquals(List.of("close_session"), names(ask(gpt, "Accepted.")));

        // After the session closes, the advisor's advice sits in the test case's directory with
        // six aspects and a positive overall score.
        Path dir = PeripheralStorage.findTestCaseDir(project, testCase.getString("id"));
        JsonObject advice = new JsonObject(Files.readString(dir.resolve("input-advice.json")));
        assertEquals(6, advice.getJsonArray("aspects").size());
        assertTrue(advice.getInteger("overall") > 0);
        // Inputs are looked up under the conversation id built in start.
        assertTrue(GrillMeInputs.read(dir, "conv-grill_me").getBoolean("available"));
    }

    @Test
    public void markingLessonProposesALessonFromTheExplanation() throws Exception {
        // The marking is passed to the context as plain data, and its explanation must reappear in
        // the proposed lesson.
        JsonObject marking = new JsonObject().put("kind", "wrongly_passed").put("runId", "20260101-000000-abcd")
                .put("testCaseTitle", "Home").put("outcome", "PASSED").put("explanation", "Check the heading after login.");
        GPTInterface gpt = start(ChatTask.MARKING_LESSON, context -> context.setMarking(plain(marking)));
        List<JsonObject> calls = ask(gpt, "Which lesson follows from this marking?");
        assertEquals(List.of("propose_lesson"), names(calls));
        assertTrue(calls.get(0).encode().contains("Check the heading after login."));
    }

    @Test
    public void applicationIntroWritesTheDescriptionAndTerms() throws Exception {
        GPTInterface gpt = start(ChatTask.APPLICATION_INTRO, context -> { });
        List<JsonObject> calls = ask(gpt, "It is a web shop where Customers order Products.");
        // One turn makes two calls in this order. The glossary read back afterwards holds the
        // user's message as the description and two terms.
        assertEquals(List.of("set_application_description", "put_glossary_terms"), names(calls));
        JsonObject glossary = ProjectKnowledgeTool.readGlossary(project);
        assertEquals("It is a web shop where Customers order Products.", glossary.getString("description"));
        assertEquals(2, glossary.getJsonArray("terms").size());
    }

    @Test
    public void chatOffersAPeripheralTestCase() throws Exception {
        // Peripheral use is enabled in the context for this chat.
        GPTInterface gpt = start(ChatTask.CHAT, context -> context.setPeripheralEnabled(true));
        List<JsonObject> calls = ask(gpt, "Make a Peripheral test case for ordering a product.");
        assertEquals(List.of("offer_peripheral_test_case"), names(calls));
    }
}
