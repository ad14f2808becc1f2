/*
 * Stores tester markings of generated test case outcomes as one JSON array per test case
 * directory, and renders them as text for prompts. Every mutating method is synchronized on the
 * class, and each reads the whole array, changes or adds one object in it, and writes the whole
 * array back, so these read-modify-write cycles never interleave with each other. mark reads the
 * generated test case file of a run to derive the kind, continuation, planned id and step. edit
 * rereads that file only when the step actually changes. list and section only read: list
 * annotates copies with test plan membership, and section groups markings by planned test case,
 * newest first.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import josf.ai.gpt.ToolResultMasker;
import josf.util.JsonArrays;

/**
 * Persists the Generated Test Cases marked as wrong. A marking classifies an
 * outcome the tester judged wrong and names the step where it went wrong
 * where there is one.
 *
 * The markings of a test case live in {@code markings.json} inside the test
 * case directory.
 */
final class Markings {
    static final String FILE = "markings.json";
    /**
     * The limit applies to the stripped explanation and counts String.length units.
     */
    static final int MAX_EXPLANATION = 2000;

    /**
     * These are the values stored in a marking's "kind" field; label turns each into its display
     * text.
     */
    static final String WRONGLY_PASSED = "wrongly_passed";
    static final String WRONG_FINDING = "wrong_finding";
    static final String WRONG_ABORT_CAUSE = "wrong_abort_cause";

    /** A marking request that conflicts with the stored state. */
    static final class Conflict extends RuntimeException {
        /**
         * Unchecked, so it passes through the IOException signatures; mark throws it when the run
         * has no outcome or the test case is already marked.
         */
        Conflict(String message) {
            super(message);
        }
    }

    private Markings() {
    }

    /**
     * Holding the class lock means a read never overlaps a write made by this class. A missing
     * file reads as an empty array, so the first mark creates the file.
     */
    static synchronized JsonArray read(Path testCaseDir) throws IOException {
        Path file = testCaseDir.resolve(FILE);
        return Files.exists(file)
            ? new JsonArray(Files.readString(file, StandardCharsets.UTF_8))
            : new JsonArray();
    }

    /**
     * The markings of the test case, optionally only those of one run. Each
     * marking says whether its planned test case is still in the test plan of
     * the test case.
     */
    static JsonArray list(Path testCaseDir, String runId) throws IOException {
        // The plan ids are read once, before the loop, instead of once per marking.
        Set<String> planIds = planIds(testCaseDir);
        JsonArray result = new JsonArray();
        for (Object item : read(testCaseDir)) {
            JsonObject marking = (JsonObject) item;
            // A null runId keeps the markings of all runs.
            if (runId != null && !runId.equals(marking.getString("runId"))) {
                continue;
            }
            String planned = marking.getString("plannedTestCaseId");
            // The flag goes on a copy, not on the read array, and a marking without a planned id
            // always gets false.
            result.add(marking.copy()
                .put("inTestPlan", planned != null && planIds.contains(planned)));
        }
        return result;
    }

    /**
     * Creates the marking of a Generated Test Case. The kind follows from its
     * outcome; an existing marking of the same test case and continuation is
     * a conflict because a test case takes a single marking.
     *
     * @param stepId the marked step, for kinds that target a step
     * @return the created marking
     */
    static synchronized JsonObject mark(Path testCaseDir, String runId, int index, String explanation,
            String stepId, String author) throws IOException {
        // readGenerated rejects a malformed runId with IllegalArgumentException before any file is
        // read. A missing run file yields null, which is reported here as "no outcome yet".
        JsonObject generated = readGenerated(testCaseDir, runId, index);
        if (generated == null || generated.getString("outcome") == null) {
            throw new Conflict("Generated test case " + index + " of run " + runId
                + " has no outcome yet.");
        }
        JsonArray all = read(testCaseDir);
        // A missing continuation counts as 0. The uniqueness key is run, index and continuation,
        // so one index can carry one marking per continuation.
        int continuation = generated.getInteger("continuation", 0);
        if (find(all, runId, index, continuation) != null) {
            throw new Conflict("Generated test case " + index + " of run " + runId
                + " is already marked.");
        }
        // kind throws IllegalArgumentException for any outcome that cannot be marked, so nothing
        // is written in that case.
        String kind = kind(generated.getString("outcome"), generated.getString("abortCause"));
        String planned = generated.getString("plannedTestCaseId");
        // The id is "mk-" plus the first eight characters of a random UUID, for example
        // "mk-1a2b3c4d"; it is not checked against existing ids. The planned id falls back to the
        // proposal id. The abort cause is kept only for the wrong abort cause kind.
        JsonObject marking = new JsonObject()
            .put("id", "mk-" + UUID.randomUUID().toString().substring(0, 8))
            .put("kind", kind)
            .put("explanation", explanation(explanation))
            .put("runId", runId)
            .put("testCase", index)
            .put("continuation", continuation)
            .put("testCaseTitle", generated.getString("title"))
            .put("plannedTestCaseId", planned != null ? planned : generated.getString("proposalId"))
            .put("outcome", generated.getString("outcome"))
            .put("outcomeReason", generated.getString("outcomeReason"))
            .put("abortCause", WRONG_ABORT_CAUSE.equals(kind) ? generated.getString("abortCause") : null)
            .put("step", step(generated, kind, stepId))
            .put("author", author)
            .put("createdAt", Instant.now().toString())
            .putNull("updatedAt")
            .putNull("lessonWrittenAt");
        // The new marking is appended at the end, so array order is creation order.
        all.add(marking);
        write(testCaseDir, all);
        return marking;
    }

    /** Edits the explanation and/or the step of a marking; the kind is immutable. */
    static synchronized JsonObject edit(Path testCaseDir, String markingId, JsonObject body)
            throws IOException {
        // find throws IllegalArgumentException for an unknown id, before anything is changed.
        JsonArray all = read(testCaseDir);
        JsonObject marking = find(all, markingId);
        if (body.containsKey("explanation")) {
            marking.put("explanation", explanation(body.getString("explanation")));
        }
        // A step change is ignored for a wrong finding, because its step is always the run's last
        // leaf step, set by mark.
        if (body.containsKey("stepId") && !WRONG_FINDING.equals(marking.getString("kind"))) {
            String stepId = body.getString("stepId");
            JsonObject current = marking.getJsonObject("step");
            // An explicit null stepId clears the step. The same stepId as the current one leaves
            // the step untouched and avoids rereading the run file.
            if (stepId == null) {
                marking.putNull("step");
            } else if (current == null || !stepId.equals(current.getString("stepId"))) {
                JsonObject generated = readGenerated(testCaseDir, marking.getString("runId"),
                    marking.getInteger("testCase"));
                if (generated == null) {
                    throw new IllegalArgumentException(
                        "The run of this marking no longer exists, so its step cannot change.");
                }
                marking.put("step", step(generated, marking.getString("kind"), stepId));
            }
        }
        // updatedAt is set even when the body has neither key.
        marking.put("updatedAt", Instant.now().toString());
        write(testCaseDir, all);
        return marking;
    }

    /**
     * The returned object belongs to a freshly read array, so changing it does not change the
     * file.
     */
    static JsonObject get(Path testCaseDir, String markingId) throws IOException {
        return find(read(testCaseDir), markingId);
    }

    /** Records when a lesson was written for this marking. */
    static synchronized JsonObject lessonWritten(Path testCaseDir, String markingId) throws IOException {
        JsonArray all = read(testCaseDir);
        // A second call overwrites the earlier timestamp.
        JsonObject marking = find(all, markingId).put("lessonWrittenAt", Instant.now().toString());
        write(testCaseDir, all);
        return marking;
    }

    /** Removes a marking. */
    static synchronized void withdraw(Path testCaseDir, String markingId) throws IOException {
        JsonArray all = read(testCaseDir);
        // find throws for an unknown id, so the file is only rewritten when a marking was actually
        // removed.
        all.remove(find(all, markingId));
        write(testCaseDir, all);
    }

    /**
     * Binds the Planned Test Case proposed for a marked test case. An existing
     * binding is never overwritten.
     */
    static synchronized void linkProposal(Path testCaseDir, String runId, int index, String proposalId)
            throws IOException {
        JsonArray all = read(testCaseDir);
        // The lookup ignores the continuation, so only the first marking of that index in array
        // order can be bound. When there is no marking, or it is already bound, nothing is
        // written.
        JsonObject marking = find(all, runId, index);
        if (marking != null && marking.getString("plannedTestCaseId") == null) {
            marking.put("plannedTestCaseId", proposalId);
            write(testCaseDir, all);
        }
    }

    /**
     * A missing continuation matches 0, the same default mark uses. Integer.equals is false when
     * testCase is absent.
     */
    static JsonObject find(JsonArray all, String runId, int index, int continuation) {
        for (Object item : all) {
            JsonObject marking = (JsonObject) item;
            if (runId.equals(marking.getString("runId"))
                    && Integer.valueOf(index).equals(marking.getInteger("testCase"))
                    && marking.getInteger("continuation", 0).intValue() == continuation) {
                return marking;
            }
        }
        return null;
    }

    /** The first marking of a test case of a run, whatever its continuation. */
    static JsonObject find(JsonArray all, String runId, int index) {
        for (Object item : all) {
            JsonObject marking = (JsonObject) item;
            if (runId.equals(marking.getString("runId"))
                    && Integer.valueOf(index).equals(marking.getInteger("testCase"))) {
                return marking;
            }
        }
        return null;
    }

    /** Maps an outcome to its marking kind. */
    static String kind(String outcome, String abortCause) {
        // Compares the enum constant names with the outcome string stored in the generated test
        // case.
        if (GeneratedTestCase.Outcome.PASSED.name().equals(outcome)) {
            return WRONGLY_PASSED;
        }
        if (GeneratedTestCase.Outcome.FINDING.name().equals(outcome)) {
            return WRONG_FINDING;
        }
        if (GeneratedTestCase.Outcome.ABORTED.name().equals(outcome)
                && ("application".equals(abortCause) || "guardrail".equals(abortCause))) {
            return WRONG_ABORT_CAUSE;
        }
        throw new IllegalArgumentException("Only a Passed test case, a Finding, or an Aborted one "
            + "whose abort cause is the application or a guardrail can be marked.");
    }

    /**
     * The markings section of a prompt: the markings of the planned test
     * cases of the test plan, then the remaining ones, newest first. The
     * label of the remaining ones depends on whether there is a test plan.
     */
    static String section(JsonArray markings, List<PeripheralTestCase.PlannedTestCase> plan) {
        // With no markings there is no heading either, so the prompt gets nothing.
        if (markings.isEmpty()) {
            return "";
        }
        List<JsonObject> newestFirst = new ArrayList<>();
        markings.forEach(m -> newestFirst.add((JsonObject) m));
        // Sorts by the createdAt text in descending order. A missing createdAt compares as an
        // empty string and sorts last.
        newestFirst.sort((a, b) -> b.getString("createdAt", "")
            .compareTo(a.getString("createdAt", "")));
        StringBuilder text = new StringBuilder(
            "## Markings from earlier executions (the tester judged these outcomes wrong; follow them, "
                + "and pass on what a subgoal needs)\n");
        Set<String> planned = new HashSet<>();
        // Subsections follow the plan's order, and a planned test case without markings gets no
        // heading.
        for (PeripheralTestCase.PlannedTestCase testCase : plan) {
            planned.add(testCase.getId());
            List<JsonObject> own = newestFirst.stream()
                .filter(m -> testCase.getId().equals(m.getString("plannedTestCaseId"))).toList();
            if (!own.isEmpty()) {
                text.append("### Planned test case ").append(testCase.getId())
                    .append(" '").append(testCase.getTitle()).append("'\n");
                own.forEach(m -> line(text, m));
            }
        }
        // A marking is general when it has no planned id or its id is not in this plan. With an
        // empty plan, every marking is general.
        List<JsonObject> general = newestFirst.stream()
            .filter(m -> m.getString("plannedTestCaseId") == null
                || !planned.contains(m.getString("plannedTestCaseId"))).toList();
        if (!general.isEmpty()) {
            text.append(plan.isEmpty()
                ? "### Markings (there is no test plan: apply them to the test cases they concern)\n"
                : "### General markings (not tied to a planned test case of this test plan: "
                    + "apply them to the test cases they concern)\n");
            general.forEach(m -> line(text, m));
        }
        return text.append("\n").toString();
    }

    private static void line(StringBuilder text, JsonObject marking) {
        text.append("- ").append(describe(marking)).append("\n");
    }

    /** A marking rendered as one line. */
    static String describe(JsonObject marking) {
        StringBuilder text = new StringBuilder();
        text.append(label(marking.getString("kind")))
            .append(", ").append(marking.getString("createdAt", ""))
            .append(", run ").append(marking.getString("runId", ""))
            .append(": test case '").append(marking.getString("testCaseTitle", "")).append("' was ")
            .append(outcome(marking));
        String reason = marking.getString("outcomeReason");
        if (reason != null && !reason.isBlank()) {
            text.append(" (").append(reason.strip()).append(")");
        }
        JsonObject step = marking.getJsonObject("step");
        if (step != null) {
            text.append(". Step '").append(step.getString("name", "")).append("'");
            // group is the outermost group name recorded by collect, and it is absent for
            // top-level steps.
            if (step.getString("group") != null) {
                text.append(" in subgoal '").append(step.getString("group")).append("'");
            }
            text.append(" (").append(step.getString("action", ""))
                .append(", ").append(step.getString("result", ""))
                .append(")");
        } else if (WRONGLY_PASSED.equals(marking.getString("kind"))) {
            text.append(". No step: a verification was missing");
        }
        text.append(". The tester: ").append(marking.getString("explanation", ""));
        return text.toString();
    }

    static String label(String kind) {
        // Unknown kinds are echoed as they are.
        return switch (kind) {
            case WRONGLY_PASSED -> "Wrongly passed";
            case WRONG_FINDING -> "Wrong finding";
            case WRONG_ABORT_CAUSE -> "Wrong abort cause";
            default -> kind;
        };
    }

    private static String outcome(JsonObject marking) {
        String outcome = marking.getString("outcome", "");
        return switch (outcome) {
            case "PASSED" -> "Passed";
            case "FINDING" -> "a Finding";
            // "?" stands in when the stored marking has no abort cause.
            case "ABORTED" -> "Aborted with abort cause " + marking.getString("abortCause", "?");
            default -> outcome;
        };
    }

    private static String explanation(String explanation) {
        // Whitespace-only input counts as empty, and the length check runs on the stripped text,
        // so surrounding spaces do not count toward the limit.
        String text = explanation == null ? "" : explanation.strip();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("A marking needs an explanation.");
        }
        if (text.length() > MAX_EXPLANATION) {
            throw new IllegalArgumentException("The explanation is longer than "
                + MAX_EXPLANATION + " characters.");
        }
        return text;
    }

    /**
     * The step of the run the marking targets, as a compact copy: for a
     * wrong finding its last step, otherwise the given verification step,
     * if any.
     */
    private static JsonObject step(JsonObject generated, String kind, String stepId) {
        List<JsonObject> steps = new ArrayList<>();
        // Flattens the step tree into leaf steps in document order, so "last" below means the last
        // leaf.
        collect(generated.getJsonArray("steps", new JsonArray()), null, steps);
        if (WRONG_FINDING.equals(kind)) {
            // A wrong finding with no steps gets a null step, and any stepId passed in is ignored.
            return steps.isEmpty() ? null : steps.get(steps.size() - 1);
        }
        if (stepId == null || stepId.isBlank()) {
            return null;
        }
        // The first leaf with that stepId wins, and an unknown id is rejected.
        JsonObject step = steps.stream()
            .filter(s -> stepId.equals(s.getString("stepId"))).findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Step " + stepId + " is not a step of this generated test case."));
        String result = step.getString("result");
        // Only results PASS or FAIL count as verification steps. A step with any other result, or
        // none, is rejected.
        if (!"PASS".equals(result) && !"FAIL".equals(result)) {
            throw new IllegalArgumentException("Only a verification step can be marked: step "
                + stepId + " has result " + result + ", not PASS or FAIL.");
        }
        return step;
    }

    /** Collects the leaf steps of a list, remembering the outermost group they belong to. */
    private static void collect(JsonArray steps, String subgoal, List<JsonObject> into) {
        for (Object item : steps) {
            JsonObject step = (JsonObject) item;
            JsonObject group = step.getJsonObject("testStepGroup");
            if (group != null) {
                // Once a subgoal name is set, it is passed down unchanged, so a nested group keeps
                // its outermost group's name.
                collect(JsonArrays.orEmpty(group, "testSteps"),
                    subgoal != null ? subgoal : group.getString("groupName"), into);
            } else {
                into.add(copy(step, subgoal));
            }
        }
    }

    private static JsonObject copy(JsonObject step, String group) {
        // The copy keeps only these five fields; it is what is stored as the marking's step.
        return new JsonObject()
            .put("stepId", step.getString("stepId"))
            .put("group", group)
            .put("name", step.getString("userDescription"))
            .put("action", action(step))
            .put("result", step.getString("result"));
    }

    private static String action(JsonObject step) {
        JsonObject webAction = step.getJsonObject("webAction");
        if (webAction != null) {
            // The web action renders as actionId, plus "/subActionId" when one is present. For
            // example, actionId "click" with an empty subActionId gives "click", and with
            // subActionId "double" gives "click/double".
            String sub = webAction.getString("subActionId", "");
            return webAction.getString("actionId", "") + (sub.isEmpty() ? "" : "/" + sub);
        }
        // The first matching kind wins. A step with none of these kinds yields null.
        if (step.getValue("pageActionReference") != null) {
            return "page action";
        }
        if (step.getValue("apiAction") != null) {
            return "api request";
        }
        if (step.getValue("dataSheetReference") != null) {
            return "data sheet";
        }
        if (step.getValue("databaseAction") != null) {
            return "database action";
        }
        return null;
    }

    private static JsonObject readGenerated(Path testCaseDir, String runId, int index) throws IOException {
        // Only letters, digits and hyphens are accepted, so the id cannot contain path separators
        // or dots that would lead outside the runs directory.
        if (runId == null || !runId.matches("[A-Za-z0-9-]+")) {
            throw new IllegalArgumentException("Invalid run id.");
        }
        Path file = testCaseDir.resolve("runs").resolve(runId).resolve("testcases")
            .resolve(index + ".json");
        return Files.exists(file) ? new JsonObject(Files.readString(file, StandardCharsets.UTF_8)) : null;
    }

    /** The ids of the planned test cases of the test plan, empty when there is none. */
    private static Set<String> planIds(Path testCaseDir) throws IOException {
        Set<String> ids = new HashSet<>();
        Path file = testCaseDir.resolve("peripheral-test-case.json");
        // A missing file or a missing testPlan array both give an empty set, and list then reports
        // every marking as outside the test plan.
        if (Files.exists(file)) {
            for (Object item : new JsonObject(Files.readString(file, StandardCharsets.UTF_8))
                    .getJsonArray("testPlan", new JsonArray())) {
                ids.add(((JsonObject) item).getString("id"));
            }
        }
        return ids;
    }

    /**
     * Unlike the public find overloads, this one throws instead of returning null. Items that are
     * not JSON objects are skipped.
     */
    private static JsonObject find(JsonArray all, String markingId) {
        for (Object item : all) {
            if (item instanceof JsonObject marking && marking.getString("id").equals(markingId)) {
                return marking;
            }
        }
        throw new IllegalArgumentException("Unknown marking: " + markingId);
    }

    private static void write(Path testCaseDir, JsonArray all) throws IOException {
        // The whole array is rewritten pretty-printed, after passing through
        // ToolResultMasker.mask, so the file holds the masked text that read later parses.
        Files.writeString(testCaseDir.resolve(FILE),
            ToolResultMasker.mask(all.encodePrettily()), StandardCharsets.UTF_8);
    }
}
