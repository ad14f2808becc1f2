/*
 * Keeps one test case's proposed test-plan entries as a JSON array in test-plan-proposals.json
 * inside its folder. A proposal starts "open" with a null decidedAt; decide or markAccepted later
 * sets it to accepted or rejected, and only decide with "accepted" also appends it to testPlan in
 * peripheral-test-case.json. Methods that change the file read the whole array, edit it and write
 * it back, and being static synchronized keeps these cycles from interleaving within one JVM.
 * Every write passes the text through ToolResultMasker.mask, so the file can differ from the
 * objects that are returned.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import josf.ai.gpt.ToolResultMasker;

/** Stored ideas for test-plan entries that the user has not yet accepted. */
final class TestPlanProposals {
    static final String FILE = "test-plan-proposals.json";

    private TestPlanProposals() {
    }

    /**
     * Produces ids such as "ptc-1a2b3c4d"; when the proposal is accepted, the same id becomes the
     * planned test case's id.
     */
    static String newId() {
        return "ptc-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * A missing file reads as no proposals; an existing file must hold a JSON array.
     */
    static synchronized JsonArray read(Path testCaseDir) throws IOException {
        Path file = testCaseDir.resolve(FILE);
        return Files.exists(file)
                ? new JsonArray(Files.readString(file, StandardCharsets.UTF_8))
                : new JsonArray();
    }

    /**
     * These overloads default steps to an empty array and withoutBaseSteps to false.
     */
    static synchronized JsonObject add(Path testCaseDir, String title, String purpose,
                                       String rationale, String source, String runId)
            throws IOException {
        return add(testCaseDir, title, purpose, rationale, source, runId, new JsonArray());
    }

    static synchronized JsonObject add(Path testCaseDir, String title, String purpose,
                                       String rationale, String source, String runId,
                                       JsonArray steps) throws IOException {
        return add(testCaseDir, title, purpose, rationale, source, runId, steps, false);
    }

    static synchronized JsonObject add(Path testCaseDir, String title, String purpose,
                                       String rationale, String source, String runId,
                                       JsonArray steps, boolean withoutBaseSteps)
            throws IOException {
        JsonObject proposal = new JsonObject().put("id", newId()).put("title", title)
                .put("purpose", purpose)
                .put("steps", steps == null ? new JsonArray() : steps)
                .put("withoutBaseSteps", withoutBaseSteps)
                .put("rationale", rationale).put("source", source)
                .put("runId", runId).put("status", "open")
                .put("createdAt", Instant.now().toString()).putNull("decidedAt");
        // New proposals are appended, so the file keeps creation order.
        JsonArray all = read(testCaseDir);
        all.add(proposal);
        write(testCaseDir, all);
        return proposal;
    }

    /**
     * An open proposal is rewritten instead of stacking a near-identical variant.
     *
     * Only OPEN ones: an accepted or rejected proposal is the user's decision and is left as it
     * is. Without {@code replacesId}, it must be the same title, ignoring whitespace and case.
     */
    static synchronized JsonObject addOrReplace(Path testCaseDir, String replacesId, String title,
            String purpose, String rationale, String source, String runId, JsonArray steps)
            throws IOException {
        // A match on replacesId wins at once. Otherwise the first open proposal with the same
        // title is kept as a fallback while the loop goes on looking for the id, so with
        // replacesId "ptc-b", "ptc-b" is replaced even if an earlier "ptc-a" has the same title.
        JsonArray all = read(testCaseDir);
        JsonObject open = null;
        for (Object item : all) {
            JsonObject proposal = (JsonObject) item;
            if (!"open".equals(proposal.getString("status"))) continue;
            if (replacesId != null && replacesId.equals(proposal.getString("id")))
            { open = proposal; break; }
            if (open == null && sameTitle(proposal.getString("title"), title)) open = proposal;
        }
        // With no match a new proposal is added, and withoutBaseSteps defaults to false.
        if (open == null) return add(testCaseDir, title, purpose, rationale, source, runId, steps);
        // id, status, createdAt and withoutBaseSteps keep their stored values; updatedAt is added.
        open.put("title", title).put("purpose", purpose).put("rationale", rationale)
                .put("steps", steps == null ? new JsonArray() : steps)
                .put("source", source).put("runId", runId)
                .put("updatedAt", Instant.now().toString());
        write(testCaseDir, all);
        // The "replaced" marker goes on a copy, so it appears only in the returned value and never
        // in the file.
        return open.copy().put("replaced", true);
    }

    private static boolean sameTitle(String a, String b) {
        // Null titles never match; "Login  Flow" and "loginflow" do.
        return a != null && b != null
                && a.replaceAll("\\s+", "").equalsIgnoreCase(b.replaceAll("\\s+", ""));
    }

    static synchronized JsonObject decide(Path testCaseDir, String proposalId, String status)
            throws IOException {
        if (!"accepted".equals(status) && !"rejected".equals(status))
            throw new IllegalArgumentException("status must be accepted or rejected.");
        JsonArray all = read(testCaseDir);
        JsonObject proposal = find(all, proposalId);
        if (proposal == null)
            throw new IllegalArgumentException("Unknown test plan proposal: " + proposalId);
        // Accepting a proposal that is already accepted does not append it again, while a rejected
        // one can still be accepted and appended; rejecting never removes an existing plan entry.
        if ("accepted".equals(status) && !"accepted".equals(proposal.getString("status"))) {
            Path testCaseFile = testCaseDir.resolve("peripheral-test-case.json");
            JsonObject testCase = new JsonObject(Files.readString(testCaseFile, StandardCharsets.UTF_8));
            JsonArray plan = testCase.getJsonArray("testPlan", new JsonArray());
            // The first entry added to an empty plan clears the exploratory flag.
            if (plan.isEmpty()) testCase.put("exploratory", false);
            // order is computed before the add, so a plan with 2 entries gives the new one order
            // 3.
            plan.add(new JsonObject()
                    .put("id", proposal.getString("id"))
                    .put("title", proposal.getString("title"))
                    .put("purpose", proposal.getString("purpose"))
                    .put("rationale", proposal.getString("rationale"))
                    .put("steps", proposal.getJsonArray("steps", new JsonArray()))
                    .put("withoutBaseSteps", proposal.getBoolean("withoutBaseSteps", false))
                    .put("source", proposal.getString("source"))
                    .put("runId", proposal.getString("runId"))
                    .put("order", plan.size() + 1));
            testCase.put("testPlan", plan);
            // The test case is written before the proposal file, so if that later write fails, the
            // plan already holds the entry.
            Files.writeString(testCaseFile, testCase.encodePrettily(), StandardCharsets.UTF_8);
        }
        // The status and decidedAt are set even when the status does not change.
        proposal.put("status", status).put("decidedAt", Instant.now().toString());
        write(testCaseDir, all);
        return proposal;
    }

    /**
     * Replaces the rows of the template in open proposals by its texts, filled in with each
     * row's values.
     */
    static synchronized void inlineTemplate(Path testCaseDir, JsonObject template) throws IOException {
        // Only open proposals are rewritten; every step must be a JSON object and the template
        // must have an "id". The file is written only if at least one row was replaced.
        JsonArray all = read(testCaseDir);
        boolean changed = false;
        for (Object item : all) {
            JsonObject proposal = (JsonObject) item;
            if (!"open".equals(proposal.getString("status"))) continue;
            JsonArray steps = new JsonArray();
            for (Object stepItem : proposal.getJsonArray("steps", new JsonArray())) {
                JsonObject step = (JsonObject) stepItem;
                if (!template.getString("id").equals(step.getString("templateId")))
                { steps.add(step); continue; }
                Map<String, String> values = new java.util.LinkedHashMap<>();
                step.getJsonObject("values", new JsonObject())
                        .forEach(e -> values.put(e.getKey(), String.valueOf(e.getValue())));
                LogicalSteps.texts(template).forEach(t -> steps.add(new JsonObject()
                        .put("text", LogicalSteps.fill(t, values))));
                changed = true;
            }
            proposal.put("steps", steps);
        }
        if (changed) write(testCaseDir, all);
    }

    /**
     * Marks the open proposals whose ids are given as accepted, WITHOUT copying them to the plan.
     */
    static synchronized void markAccepted(Path testCaseDir, List<String> planIds) throws IOException {
        // Proposals that are already decided or not listed stay as they are; the file is written
        // only when something changed.
        JsonArray all = read(testCaseDir);
        boolean changed = false;
        for (Object item : all) {
            JsonObject proposal = (JsonObject) item;
            if (!"open".equals(proposal.getString("status"))
                    || !planIds.contains(proposal.getString("id"))) continue;
            proposal.put("status", "accepted").put("decidedAt", Instant.now().toString());
            changed = true;
        }
        if (changed) write(testCaseDir, all);
    }

    /**
     * Proposals not yet in the plan, open or rejected alike.
     */
    static List<JsonObject> notInPlan(Path testCaseDir) throws IOException {
        // Not synchronized itself, but read is, so it never sees a half-applied cycle from the
        // other methods.
        List<JsonObject> result = new ArrayList<>();
        for (Object item : read(testCaseDir)) {
            JsonObject proposal = (JsonObject) item;
            if (!"accepted".equals(proposal.getString("status"))) result.add(proposal);
        }
        return result;
    }

    private static JsonObject find(JsonArray all, String id) {
        // Items that are not JSON objects are skipped; the first proposal with the id is returned.
        for (Object item : all)
            if (item instanceof JsonObject proposal && proposal.getString("id").equals(id)) return proposal;
        return null;
    }

    private static void write(Path testCaseDir, JsonArray all) throws IOException {
        // The masked text is what gets stored; objects returned by add or decide are not masked.
        Files.writeString(testCaseDir.resolve(FILE), ToolResultMasker.mask(all.encodePrettily()),
                StandardCharsets.UTF_8);
    }
}
