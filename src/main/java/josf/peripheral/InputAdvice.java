/*
 * Has an AI advisor judge how unambiguous a Peripheral test case's input is, and keeps that
 * judgement as input-advice.json in the test case folder. write finds the test case and hashes its
 * own inputs, then runs an ADVISOR chat given the WriteInputAdvice tool. The tool checks the
 * model's six aspect scores and hands them over through a Holder. write then weights them with
 * overall and band and saves the result. read loads saved advice and marks it out of date when the
 * input hash has changed since.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ChatTask;
import josf.ai.gpt.models.ReasoningEffort;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.settings.ProjectAiSettings;
import josf.storage.workspace.AISettingsInterface;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.AIRoutes;

final class InputAdvice {

    private static final Logger LOG = Logger.getLogger(InputAdvice.class);

    static final String FILE = "input-advice.json";

    /**
     * How long ask waits for the advisor chat before cancelling it.
     */
    static final int TIMEOUT_SECONDS = 240;

    /**
     * The weights add up to 100, and the key order is the order execute puts the aspects in.
     */
    static final Map<String, Integer> ASPECTS = new LinkedHashMap<>();
    static {
        ASPECTS.put("testGoal", 25);
        ASPECTS.put("testPlan", 25);
        ASPECTS.put("logicalTestSteps", 25);
        ASPECTS.put("guardrails", 10);
        ASPECTS.put("data", 10);
        ASPECTS.put("actionSet", 5);
    }

    /**
     * The source hashes that make up inputHash: changing any of these inputs makes saved advice
     * out of date, while other hashes from InputManifest do not.
     */
    private static final List<String> OWN_INPUTS = List.of("goal", "testPlan", "guardrails", "praLevel",
            "requirements", "dataSources", "actionSet", "applicationTools");

    /**
     * Scores 0 to 39 are "Ambiguous", 40 to 74 "Needs work" and 75 to 100 "Clear", the same ranges
     * the tool schema gives the model.
     */
    static final int NEEDS_WORK = 40;

    static final int CLEAR = 75;

    private static final Pattern CALL_MARKUP = Pattern.compile(
            "</?(?:parameter|summary|invoke|function_calls|antml:[a-z_]+)\\b[^>]*>");

    private InputAdvice() {
    }

    /**
     * Weighted average over the aspects that have both a score and a known name; not-applicable
     * aspects drop out with their weight. For example, with testGoal, testPlan and
     * logicalTestSteps at 80, guardrails at 30, data not applicable and actionSet at 100, that is
     * 6800 / 90 = 75.6, rounded to 76. Guardrails is under 40, so the result is capped at 74,
     * which is "Needs work". Returns null when no aspect is scored.
     */
    static Integer overall(JsonArray aspects) {
        int weights = 0;
        int sum = 0;
        boolean ambiguous = false;
        for (Object item : aspects) {
            JsonObject aspect = (JsonObject) item;
            Integer score = aspect.getInteger("score");
            Integer weight = ASPECTS.get(aspect.getString("aspect"));
            if (score == null || weight == null) {
                continue;
            }
            weights += weight;
            sum += weight * score;
            ambiguous |= score < NEEDS_WORK;
        }
        if (weights == 0) {
            return null;
        }
        // Float division rounds to the nearest whole number instead of truncating.
        int overall = Math.round((float) sum / weights);
        // One ambiguous aspect keeps the whole input below "Clear".
        return ambiguous ? Math.min(overall, CLEAR - 1) : overall;
    }

    static String band(Integer score) {
        if (score == null) {
            return null;
        }
        return score < NEEDS_WORK ? "Ambiguous" : score < CLEAR ? "Needs work" : "Clear";
    }

    /**
     * Builds "key=hash" lines in OWN_INPUTS order, with an empty hash for a missing key, and
     * returns the SHA-256 of them as 64 hex characters. If the project settings cannot be read,
     * the default requirements limit is used, and because that limit feeds the hashes, it can
     * change the result.
     */
    static String inputHash(String projectId, Path testCaseDir, PeripheralTestCase input) {
        int maxChars;
        try {
            maxChars = PeripheralStorage.readSettings(projectId).getRequirementsMaxChars();
        } catch (Exception e) {
            maxChars = new PeripheralSettings().getRequirementsMaxChars();
        }
        var hashes = InputManifest.sourceHashes(projectId, testCaseDir, input, maxChars);
        StringBuilder own = new StringBuilder();
        OWN_INPUTS.forEach(key -> own.append(key).append('=')
                .append(hashes.getOrDefault(key, "")).append('\n'));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(own.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when no advice was saved. Advice with no stored hash reads as out of date,
     * because a computed hash is never empty.
     */
    static JsonObject read(String projectId, Path testCaseDir, PeripheralTestCase now) throws IOException {
        Path file = testCaseDir.resolve(FILE);
        if (!Files.exists(file)) {
            return null;
        }
        JsonObject advice = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
        return advice.put("outOfDate", !advice.getString("inputHash", "").equals(
                inputHash(projectId, testCaseDir, now)));
    }

    static void delete(Path testCaseDir) throws IOException {
        Files.deleteIfExists(testCaseDir.resolve(FILE));
    }

    /**
     * Failures come back as a JSON object with "error" instead of being thrown. The hash is taken
     * before the advisor is asked, so edits made while it runs leave the new advice out of date.
     */
    static JsonObject write(String projectId, ChatContext grillMe) {
        Object id = grillMe.getPeripheral() == null ? null : grillMe.getPeripheral().get("id");
        if (!(id instanceof String peripheralId) || peripheralId.isBlank()) {
            return new JsonObject().put("error", "No Peripheral test case: grill-me runs from the Peripheral editor.");
        }
        try {
            Path dir = PeripheralStorage.findTestCaseDir(projectId, peripheralId);
            PeripheralTestCase input = ObjectMapper.getMapper()
                    .convertValue(grillMe.getPeripheral(), PeripheralTestCase.class);
            String inputHash = inputHash(projectId, dir, input);
            Holder holder = new Holder();
            String failed = ask(projectId, grillMe, holder);
            // No advice means the tool never accepted an answer; ask's own failure message is
            // preferred when it has one.
            if (holder.advice == null) {
                return new JsonObject().put("error", failed != null ? failed : "The advisor gave no advice.");
            }
            // These aspects were already checked and put in ASPECTS order by the tool.
            JsonArray aspects = holder.advice.getJsonArray("aspects");
            Integer overall = overall(aspects);
            JsonObject advice = new JsonObject()
                    .put("createdAt", Instant.now().toString())
                    .put("conversationId", grillMe.getConversationId())
                    .put("inputHash", inputHash)
                    .put("overall", overall)
                    .put("band", band(overall))
                    .put("summary", holder.advice.getString("summary"))
                    .put("aspects", aspects);
            // Replaces any earlier advice for this test case.
            Files.writeString(dir.resolve(FILE), advice.encodePrettily(), StandardCharsets.UTF_8);
            return advice;
        } catch (Exception e) {
            LOG.warn("The input advice could not be written", e);
            return new JsonObject().put("error", "The input advice could not be written: " + e.getMessage());
        }
    }

    /**
     * Runs the advisor in a new chat context that takes grill-me's project, test case,
     * conversation, environment and test context, with the ADVISOR task and high reasoning effort.
     * Returns null once the chat finishes, otherwise a message saying why it did not.
     */
    private static String ask(String projectId, ChatContext grillMe, Holder holder) throws IOException {
        String settingId = ProjectAiSettings.roleOrDefault(
                projectId, GrillMe.aiSettingsId(projectId, grillMe.getAiSettingsId()));
        AISettingsInterface ai = ProjectAiSettings.resolve(projectId, settingId);
        ChatContext context = new ChatContext();
        context.setProjectId(projectId);
        context.setAiSettingsId(ai.getId());
        context.setCanUseTools(true);
        context.setTask(ChatTask.ADVISOR);
        context.setReasoningEffort(ReasoningEffort.HIGH);
        context.setPeripheral(grillMe.getPeripheral());
        context.setConversationId(grillMe.getConversationId());
        context.setEnvironmentId(grillMe.getEnvironmentId());
        context.setTestContextId(grillMe.getTestContextId());

        GPTInterface gpt = AIRoutes.createGPT(ai, grillMe.usageFor(ai));
        gpt.start(context, List.of(new WriteInputAdvice(holder)));
        CompletableFuture<Void> done = new CompletableFuture<>();
        ChatMessage message = new ChatMessage();
        message.setOwner("user");
        message.setText(GrillMe.contextSection(context) + "\n\nJudge this input now and give your advice with write_input_advice.");
        // Streamed text is ignored, because the advice only arrives through the tool.
        gpt.ask(message, chunk -> {}, error ->
                done.completeExceptionally(error != null ? error : new IllegalStateException("LLM error")),
                () -> done.complete(null));
        try {
            done.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return null;
        } catch (TimeoutException e) {
            // The chat is cancelled so it stops working; the holder may still be empty.
            gpt.cancel();
            return "The advisor took too long.";
        } catch (Exception e) {
            LOG.warn("The advisor failed", e);
            return "The advisor could not be reached: " + e.getMessage();
        }
    }

    // Cuts the text off at the first tool-call markup the model leaked into it.
    static String clean(String text) {
        if (text == null) {
            return "";
        }
        Matcher markup = CALL_MARKUP.matcher(text);
        return (markup.find() ? text.substring(0, markup.start()) : text).strip();
    }

    /**
     * Shared between write and the tool: the tool fills it during the chat, and write reads it
     * after ask returns. write makes one for each call.
     */
    static final class Holder {
        JsonObject advice;
    }

    static final class WriteInputAdvice implements GPTTool {

        private final Holder holder;

        WriteInputAdvice(Holder holder) {
            this.holder = holder;
        }

        @Override
        public boolean waitsForUser() {
            return true;
        }

        @Override
        public String getName() {
            return "write_input_advice";
        }

        @Override
        public String getDescription() {
            return "Give your advice on the input: every aspect once, with a score, or not applicable, and a finding. Ends your work.";
        }

        @Override
        public JsonObject getInputSchema() {
            return new JsonObject("""
                    {
                      "type": "object", "additionalProperties": false, "required": ["summary", "aspects"],
                      "properties": {
                        "summary": { "type": "string", "minLength": 1, "maxLength": 1000,
                          "description": "In two or three sentences: how steerable this input is, and the one change that helps most." },
                        "aspects": {
                          "type": "array", "minItems": 6, "maxItems": 6,
                          "items": {
                            "type": "object", "additionalProperties": false, "required": ["aspect", "applicable"],
                            "properties": {
                              "aspect": { "type": "string",
                                "enum": ["testGoal", "testPlan", "logicalTestSteps", "guardrails", "data", "actionSet"] },
                              "applicable": { "type": "boolean",
                                "description": "False only when the test case does not need this aspect, such as no data." },
                              "score": { "type": "integer", "minimum": 0, "maximum": 100,
                                "description": "How unambiguous this aspect is for an AI: 0-39 ambiguous, 40-74 needs work, 75-100 clear." },
                              "what": { "type": "string", "maxLength": 600, "description": "What is ambiguous, or what is clear." },
                              "why": { "type": "string", "maxLength": 600,
                                "description": "Why that makes an AI wander or runs differ." },
                              "example": { "type": "string", "maxLength": 800,
                                "description": "A clearer version, as an example for the tester; empty when it is clear." }
                            }
                          }
                        }
                      }
                    }
                    """);
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            JsonArray aspects = input.getJsonArray("aspects", new JsonArray());
            JsonArray kept = new JsonArray();
            Set<String> seen = new HashSet<>();
            for (Object item : aspects) {
                if (!(item instanceof JsonObject aspect) || !ASPECTS.containsKey(aspect.getString("aspect"))) {
                    return new JsonObject().put("error", "Each aspect is one of " + ASPECTS.keySet() + ".");
                }
                String key = aspect.getString("aspect");
                if (!seen.add(key)) {
                    return new JsonObject().put("error", "Aspect '" + key + "' is there twice; give every aspect once.");
                }
                boolean applicable = aspect.getBoolean("applicable", true);
                Integer score = aspect.getInteger("score");
                if (applicable && (score == null || score < 0 || score > 100)) {
                    return new JsonObject().put("error", "Aspect '" + key + "' applies and needs a score from 0 to 100.");
                }
                kept.add(new JsonObject()
                        .put("aspect", key)
                        .put("weight", ASPECTS.get(key))
                        .put("score", applicable ? score : null)
                        .put("what", clean(aspect.getString("what", "")))
                        .put("why", clean(aspect.getString("why", "")))
                        .put("example", clean(aspect.getString("example", ""))));
            }
            // Catches missing aspects, so five valid aspects still fail here.
            if (!seen.containsAll(ASPECTS.keySet())) {
                return new JsonObject().put("error", "Give every aspect once: " + ASPECTS.keySet() + ".");
            }
            // Puts the aspects in the order of ASPECTS, whatever order the model used.
            JsonArray ordered = new JsonArray();
            ASPECTS.keySet().forEach(aspectKey -> kept.stream().map(JsonObject.class::cast)
                    .filter(a -> aspectKey.equals(a.getString("aspect"))).forEach(ordered::add));
            // Setting the holder is the handover to write; a later valid call replaces earlier
            // advice.
            holder.advice = new JsonObject().put("summary", clean(input.getString("summary", ""))).put("aspects", ordered);
            return new JsonObject().put("written", true);
        }
    }
}
