package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One generated test case as it is built and stored: it groups the steps into named
 * groups and blocks, carries the recorded detours and the outcome, and renders itself into
 * the test case JSON.
 */
public class GeneratedTestCase {

    /** Version every step carries. */
    public static final String STEP_VERSION = "3.3.0";

    public enum Outcome {

        /** The case was executed and matched the expectation. */
        PASSED,

        /** Finding: the behaviour contradicts the stated expectation. */
        FINDING,

        /** Execution aborted. */
        ABORTED
    }

    private final int index;
    private final String title;
    private final String purpose;
    private final List<Group> groups = new ArrayList<>();
    private final JsonArray detours = new JsonArray();
    /**
     * The counter is atomic because nextStepId is not synchronized, so concurrent calls still get
     * distinct ids.
     */
    private final AtomicInteger stepCounter = new AtomicInteger();

    private Outcome outcome;
    private String outcomeReason;
    private String abortCause;
    private JsonArray sources = new JsonArray();
    private String testContextId;
    private JsonObject variables;
    private JsonObject recording;
    private String plannedTestCaseId;
    private boolean exploratory;
    private String replacesProposalId;
    private String proposalId;
    private String rationale;
    private int failedAttempts;

    /**
     * This is a concurrent set because getApplicationValues hands out the live set and callers use
     * it without the lock.
     */
    private final java.util.Set<String> applicationValues =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Consecutive failed attempts of the same logical step. */
    private int failedAttemptsForStep;

    /** The description of the step behind {@link #failedAttemptsForStep}. */
    private String failedStepDescription;

    /** Number of steps that passed verification in this execution. */
    private int passedVerifications;

    /** Continuation: how often this case has been continued and the breadcrumb of the run
     * it continues. */
    private int continuation;
    private JsonObject continuedFrom;

    /**
     * This is set when the case object is created, not when its first step is added.
     */
    private final Instant startedAt = Instant.now();
    private Instant finishedAt;

    // A group is an ordered list of steps plus the name it carries in the test case, the
    // step text that opened it and the natural-language block each step belongs to; null
    // for steps that belong to no block. The last group is the open one.
    private static final class Group {

        final String name;
        final String stepText;
        final List<JsonObject> steps = new ArrayList<>();
        final List<String> blocks = new ArrayList<>();

        Group(String name, String stepText) {
            this.name = name;
            this.stepText = stepText;
        }
    }

    public GeneratedTestCase(int index, String title, String purpose) {
        this.index = index;
        this.title = title;
        this.purpose = purpose;
    }

    /** Present group names. */
    public synchronized List<String> groupNames() {
        return groups.stream().map(g -> g.name).toList();
    }

    /**
     * The step texts that opened the groups of this execution, in sequence; blank ones are
     * left out.
     */
    public synchronized List<String> proposalSteps() {
        return groups.stream().map(g -> g.stepText).filter(t -> t != null && !t.isBlank()).toList();
    }

    /** Opens a new group whose step text is its name. */
    public synchronized void startGroup(String name) {
        startGroup(name, name);
    }

    /** Opens a new group for the next steps. */
    public synchronized void startGroup(String name, String stepText) {
        groups.add(new Group(name, stepText));
    }

    /** Appends one step JSON outside any block. */
    public synchronized void addStep(JsonObject step) {
        addStep(step, null);
    }

    /**
     * Appends one step JSON to the open group, opening one named after the title if there
     * is none, and resets the failed-attempt counter of the current step.
     */
    public synchronized void addStep(JsonObject step, String block) {
        // A step added before any group opens a group whose name and step text are both the title.
        if (groups.isEmpty()) startGroup(title);
        Group group = groups.get(groups.size() - 1);
        group.steps.add(step);
        // Blank block names become null, meaning no block. Names are stripped, so " Login" and
        // "Login" fall into the same run in blocks.
        group.blocks.add(block == null || block.isBlank() ? null : block.strip());
        failedAttemptsForStep = 0;
        failedStepDescription = null;
    }

    /**
     * Logs a failed attempt of the step currently being worked on and returns how often that
     * very step has failed in a row. Adding a step resets the counter; a different step
     * starts it over, too.
     */
    public synchronized int recordFailedAttempt(String description) {
        String step = description == null ? "" : description.strip();
        // A null and a blank description both count as the same empty step. Descriptions "A", "A",
        // "B", "A" return 1, 2, 1, 1, while failedAttempts keeps the running total of 4.
        if (!step.equals(failedStepDescription)) { // a new step - its own count starts
            failedStepDescription = step;
            failedAttemptsForStep = 0;
        }
        failedAttempts++;
        return ++failedAttemptsForStep;
    }

    /** Logs a verification of the current logical step that passed. */
    public synchronized void recordPassedVerification() {
        passedVerifications++;
    }

    /** Whether at least one verification of this case passed. */
    public synchronized boolean hasPassedVerification() {
        return passedVerifications > 0;
    }

    /** Appends one recorded unexpected situation (detour) to this test case's evidence. */
    public synchronized void addDetour(JsonObject detour) {
        detours.add(detour);
    }

    /** Closes the case with its verdict, without sources. */
    public synchronized void close(Outcome outcome, String reason) {
        close(outcome, reason, (String) null);
    }

    /**
     * Closes the case and records its expectation sources; only the first close counts, so
     * a later close cannot replace the sources of an earlier one.
     */
    public synchronized void close(Outcome outcome, String reason, JsonArray sources) {
        // The sources are taken before the delegated close sets the outcome. With the order
        // swapped, the outcome would already be set and the sources would never be stored. A copy
        // is kept, so later changes by the caller do not reach this case.
        if (this.outcome == null && sources != null) this.sources = sources.copy();
        close(outcome, reason, (String) null);
    }

    /** The expectation sources of this execution; empty until a close brought some. */
    public synchronized JsonArray getSources() {
        return sources.copy();
    }

    /** Like {@link #close(Outcome, String)}; the abort cause is only held on ABORTED cases,
     * "agent" when none is given. */
    public synchronized void close(Outcome outcome, String reason, String abortCause) {
        if (this.outcome != null) return; // idempotent: only the first close counts
        this.outcome = outcome;
        this.outcomeReason = reason;
        // The abort cause is kept only for ABORTED, and any cause given with another outcome is
        // dropped.
        this.abortCause = outcome == Outcome.ABORTED ? (abortCause == null ? "agent" : abortCause) : null;
        this.finishedAt = Instant.now();
    }

    /**
     * Continuation: brings the steps already executed in a previous run into this case, in
     * sequence, up to and including the step with `passedUpToStepId`. Identifiers,
     * structure and group texts are taken over; `results` (stepId to result) fills in the
     * execution fields where present.
     *
     * @param previousSteps the previous run's top-level step groups
     * @param groupTexts    the previous run's step texts, one per top-level group
     * @param results       stepId to result
     * @return the restored steps, each paired with its group name and its block
     */
    public synchronized List<JsonObject> restore(JsonArray previousSteps, JsonArray groupTexts,
                                                 String passedUpToStepId, JsonObject results) {
        var replayed = new ArrayList<JsonObject>();
        if (passedUpToStepId == null || previousSteps == null) return replayed;
        // Only entries that are step groups advance the index. This matches toJson, which writes
        // one group text per rendered group.
        int index = 0; // top-level positions pair with the group texts
        for (var item : previousSteps) {
            if (!(item instanceof JsonObject groupStep)) continue;
            JsonObject group = groupStep.getJsonObject("testStepGroup");
            if (group == null) continue;
            String name = group.getString("groupName", title);
            // Without group texts, the group name stands in. When the list is shorter than the
            // groups, the text is null and proposalSteps leaves it out.
            String stepText = groupTexts == null ? name
                    : (index < groupTexts.size() ? groupTexts.getString(index) : null);
            index++;
            var restored = new Group(name, stepText);
            boolean reached = false;
            for (var child : group.getJsonArray("testSteps", new JsonArray())) {
                if (!(child instanceof JsonObject step)) continue;
                JsonObject block = step.getJsonObject("testStepGroup");
                // a nested block without its own stepId is unfolded into its leaves, which
                // keep the block's name
                var leaves = new ArrayList<JsonObject>();
                // Only a block without its own stepId is unfolded. A step that carries both a
                // stepId and a testStepGroup is kept whole as one leaf without a block name.
                if (block != null && step.getString("stepId") == null) {
                    block.getJsonArray("testSteps", new JsonArray()).forEach(s -> leaves.add((JsonObject) s));
                } else {
                    leaves.add(step);
                }
                String blockName = block != null && step.getString("stepId") == null
                        ? block.getString("groupName") : null;
                for (var leaf : leaves) {
                    var copy = leaf.copy();
                    // Results are keyed by stepId, and a step without one is looked up under the
                    // empty key.
                    JsonObject result = results == null ? null
                            : results.getJsonObject(copy.getString("stepId", ""));
                    if (result != null) {
                        // Each field falls back to the step's own value, so a partial result
                        // overwrites only what it carries.
                        copy.put("result", result.getString("result", copy.getString("result")))
                                .put("message", result.getString("message", copy.getString("message")))
                                .put("executionTimestamp",
                                     result.getString("executionTimestamp", copy.getString("executionTimestamp")))
                                .put("executionTimeMs", result.getValue("executionTimeMs", copy.getValue("executionTimeMs")));
                    }
                    restored.steps.add(copy);
                    restored.blocks.add(blockName);
                    // replay plan: the step, its group name and its block
                    replayed.add(new JsonObject().put("step", copy).put("group", name).put("block", blockName));
                    // Verifications among the carried-over steps count toward passedVerifications,
                    // so hasPassedVerification already holds for a continued case.
                    if (isVerification(copy)) passedVerifications++;
                    // The step with passedUpToStepId is itself restored before the loops stop.
                    // When no step carries that id, every step of every group is restored.
                    if (passedUpToStepId.equals(copy.getString("stepId"))) {
                        reached = true;
                        break;
                    }
                }
                if (reached) break;
            }
            // Groups left empty are not added, so a group holding no restorable step does not
            // appear.
            if (!restored.steps.isEmpty()) groups.add(restored);
            if (reached) break;
        }
        return replayed;
    }

    private static boolean isVerification(JsonObject step) {
        JsonObject web = step.getJsonObject("webAction");
        if (web == null) return false;
        return josf.peripheral.PeripheralExecution.isVerification(
                String.valueOf(web.getValue("actionId", "")),
                String.valueOf(web.getValue("subActionId", "")));
    }

    /**
     * Continuation: advances the step counter past the carried-over steps, so new steps do
     * not receive their IDs.
     */
    public synchronized void continueStepIdsAfter(int highest) {
        // Math.max keeps the counter from moving backwards. After continueStepIdsAfter(7), the
        // next id is "s8".
        stepCounter.set(Math.max(stepCounter.get(), highest));
    }

    /** The continuation count of this run and its predecessor breadcrumb. */
    public synchronized void setContinuation(int continuation, JsonObject continuedFrom) {
        this.continuation = continuation;
        this.continuedFrom = continuedFrom;
    }

    public synchronized int getContinuation() {
        return continuation;
    }

    /** The predecessor breadcrumb. */
    public synchronized void setContinuedFrom(JsonObject continuedFrom) {
        this.continuedFrom = continuedFrom;
    }

    public synchronized JsonObject getContinuedFrom() {
        return continuedFrom;
    }

    public synchronized String getAbortCause() {
        return abortCause;
    }

    public synchronized boolean isClosed() {
        return outcome != null;
    }

    public synchronized int stepCount() {
        return groups.stream().mapToInt(g -> g.steps.size()).sum();
    }

    /** Renders the test case JSON. */
    public synchronized JsonObject toJson(String id) {
        var steps = new JsonArray();
        var groupTexts = new JsonArray();
        for (var g : groups) {
            // Empty groups are skipped along with their text, which keeps groupTexts positionally
            // aligned with the step groups.
            if (g.steps.isEmpty()) continue;
            // one step group per group, its steps nested by block
            steps.add(groupStep(g.name, blocks(g.steps, g.blocks)));
            groupTexts.add(g.stepText);
        }
        return new JsonObject()
                .put("steps", StepComposite.apply(steps.copy()))
                .putNull("preCondition")
                .putNull("postCondition")
                .put("title", title)
                .put("description", purpose)
                .put("id", id)
                .putNull("dataDrivenStorageId")
                .putNull("dataDrivenStorageReference")
                .put("tags", new JsonArray())
                .put("skip", false).putNull("skipReason").putNull("skipStatus").putNull("issueTracker")
                .putNull("ranContext")
                // PeripheralExecution extras: outcome, evidence and properties.
                .put("outcome", outcome == null ? null : outcome.name())
                .put("outcomeReason", outcomeReason)
                .put("abortCause", abortCause)
                .put("plannedTestCaseId", plannedTestCaseId)
                .put("exploratory", exploratory)
                .put("proposalId", proposalId)
                .put("detours", detours.copy())
                // per group: the step text that opened it, positionally aligned with the
                // step groups of `steps`
                .put("groupTexts", groupTexts)
                .put("continuation", continuation)
                .put("continuedFrom", continuedFrom)
                // expectation sources; null when there are none
                .put("sources", sources.isEmpty() ? null : sources.copy())
                // test-data values chosen for this run; null when none
                .put("variables", variables == null ? null : variables.copy())
                ;
    }

    /** Compact metadata without step bodies. */
    public synchronized JsonObject summary() {
        return new JsonObject()
                .put("index", index)
                .put("title", title)
                .put("purpose", purpose)
                .put("outcome", outcome == null ? null : outcome.name())
                .put("reason", outcomeReason)
                .put("abortCause", abortCause)
                .put("plannedTestCaseId", plannedTestCaseId)
                .put("exploratory", exploratory)
                .put("proposalId", proposalId)
                .put("steps", stepCount())
                .put("failedAttempts", failedAttempts)
                .put("recording", recording) // video reference; null without video
                .put("file", "testcases/" + index + ".json")
                .put("continuation", continuation)
                .put("continuedFrom", continuedFrom)
                .put("startedAt", startedAt.toString())
                .put("finishedAt", finishedAt == null ? null : finishedAt.toString())
                .put("sources", sources.isEmpty() ? null : sources.copy())
                .put("variables", variables == null ? null : variables.copy());
    }

    /**
     * Groups consecutive steps by their block, keeping the original order. Steps without a
     * block remain standalone steps. At least two named runs are required, otherwise the
     * steps stay flat.
     */
    static JsonArray blocks(List<JsonObject> steps, List<String> blocks) {
        List<String> names = new ArrayList<>();
        List<List<JsonObject>> runs = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            // Steps beyond the end of the block list count as having no block.
            String block = i < blocks.size() ? blocks.get(i) : null;
            // Consecutive steps form one run while their block names match ignoring case, and the
            // run keeps the spelling of its first step.
            if (runs.isEmpty() || !sameBlock(block, names.get(names.size() - 1))) {
                names.add(block);
                runs.add(new ArrayList<>());
            }
            runs.get(runs.size() - 1).add(steps.get(i));
        }
        long named = names.stream().filter(Objects::nonNull).count();
        // This counts named runs, not distinct names. Blocks "A", null, "A" give two named runs
        // and are nested, while "A" on every step gives one run and stays flat.
        if (named < 2) return new JsonArray(new ArrayList<>(steps));
        var result = new JsonArray();
        for (int i = 0; i < runs.size(); i++) {
            // Steps without a block are spliced in directly instead of being wrapped.
            if (names.get(i) == null) runs.get(i).forEach(result::add);
            else result.add(groupStep(names.get(i), new JsonArray(new ArrayList<>(runs.get(i)))));
        }
        return result;
    }

    private static boolean sameBlock(String a, String b) {
        // Two missing blocks count as the same block, so consecutive unblocked steps form one run.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static JsonObject groupStep(String name, JsonArray testSteps) {
        // A step group is a step carrying testStepGroup.
        var stepGroup = new JsonObject()
                .put("groupType", 0)
                .put("groupName", name)
                .put("testSteps", testSteps)
                .putNull("groupCondition")
                .putNull("customLoopIterationName")
                .put("customLoopIterationStart", 0);
        // The group step is a blank step carrying the group, described as "Step group:" followed
        // by the name with no space between.
        return emptyStep()
                .put("testStepGroup", stepGroup)
                .put("userDescription", "Step group:" + name);
    }

    /** Blank step: all optional sub-types null. */
    public static JsonObject emptyStep() {
        return new JsonObject()
                .put("version", STEP_VERSION)
                .putNull("result")
                .putNull("message")
                .put("executionTimeMs", 0)
                .putNull("executionTimestamp")
                .putNull("databaseAction")
                .putNull("webAction")
                .putNull("apiAction")
                .putNull("pageActionReference")
                .putNull("dataSheetReference")
                .putNull("testStepGroup")
                .putNull("contextId")
                .put("hasBreakpoint", false)
                .put("isDisabled", false);
    }

    /** Generates a step id unique within this test case. */
    String nextStepId() {
        // Ids run "s1", "s2" and so on, continuing after any value set by continueStepIdsAfter.
        return "s" + stepCounter.incrementAndGet();
    }

    public int getIndex() { return index; }
    public String getTitle() { return title; }
    public String getPurpose() { return purpose; }
    public synchronized int getFailedAttempts() { return failedAttempts; }

    public synchronized Outcome getOutcome() {
        return outcome;
    }

    public synchronized String getOutcomeReason() {
        return outcomeReason;
    }

    public synchronized String getPlannedTestCaseId() {
        return plannedTestCaseId;
    }

    public synchronized boolean isExploratory() {
        return exploratory;
    }

    public synchronized void setExploratory(boolean exploratory) {
        this.exploratory = exploratory;
    }

    public synchronized String getReplacesProposalId() {
        return replacesProposalId;
    }

    public synchronized void setReplacesProposalId(String replacesProposalId) {
        this.replacesProposalId = replacesProposalId;
    }

    public synchronized void setPlannedTestCaseId(String plannedTestCaseId) {
        this.plannedTestCaseId = plannedTestCaseId;
    }

    /** Application values of this case, a thread-safe set. */
    public java.util.Set<String> getApplicationValues() {
        return applicationValues;
    }

    /** ID of the proposal this case was generated under. */
    public synchronized String getProposalId() {
        return proposalId;
    }

    public synchronized void setProposalId(String proposalId) {
        this.proposalId = proposalId;
    }

    /** Rationale stated for this test case. */
    public synchronized String getRationale() {
        return rationale;
    }

    public synchronized void setRationale(String rationale) {
        this.rationale = rationale;
    }

    /** Reference to the video recording (null without video); part of the summary. */
    public synchronized void setRecording(JsonObject recording) {
        this.recording = recording;
    }

    public synchronized String getTestContextId() { return testContextId; }
    public synchronized void setTestContextId(String testContextId) { this.testContextId = testContextId; }

    /** Test-data values of this case, rendered with the case JSON. */
    public synchronized JsonObject getVariables() { return variables; }
    public synchronized void setVariables(JsonObject variables) { this.variables = variables; }
}
