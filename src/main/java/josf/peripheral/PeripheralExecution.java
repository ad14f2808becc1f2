/*
 * Runs one AI-driven test execution from preparation to its final run.json. prepare() resolves the
 * AI settings, action set and test inputs and writes a masked snapshot. run() then drives an
 * orchestrator chat session whose tool calls come back into startTestCase, runSubgoal,
 * finishTestCase and finishExecution. Each subgoal gets its own subagent session, whose step tools
 * report through recordStep and completeSubgoal. The open test case, the active subagent and the
 * paused, stopped and finished flags are shared between the runner thread, the tool callbacks and
 * outside calls such as pause, intervene and stop, and most changes to them happen under the
 * object's monitor. A continuation instead reopens one stored test case: it waits for
 * replayFinished and then decide before its orchestrator takes over.
 */
package josf.peripheral;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.ToolResultMasker;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ChatTask;
import josf.ai.gpt.models.PeripheralRole;
import josf.ai.gpt.models.ReasoningEffort;
import josf.ai.gpt.prompt.PrePromptBuilder;
import josf.ai.gpt.tools.ExecuteStepTool;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.GetBrowserContextTool;
import josf.ai.gpt.tools.GetModelDetailTool;
import josf.ai.gpt.tools.GetScreenshotTool;
import josf.ai.gpt.tools.GetTestContextTool;
import josf.ai.gpt.tools.LoadInstructionsTool;
import josf.ai.gpt.tools.ProjectKnowledgeTool;
import josf.ai.gpt.tools.SearchModelsTool;
import josf.ai.settings.ProjectAiSettings;
import josf.peripheral.actionset.ActionCatalog;
import josf.peripheral.actionset.ActionSetResolver;
import josf.peripheral.actionset.EffectiveActionSet;
import josf.storage.workspace.AISettingsInterface;
import josf.test.TestContext;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.AIRoutes;
import nl.sellavik.receivePorts.TestContextRoutes;
import nl.sellavik.receivePorts.environments.EnvironmentVariableRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;
import nl.sellavik.test.TestContextController;

import webApp.Starter;

/**
 * One Peripheral execution. The orchestrator plans generated test cases and
 * hands their subgoals to subagents; JOSF records the executed steps.
 */
public class PeripheralExecution implements Runnable {

    private static final Logger LOG = Logger.getLogger(PeripheralExecution.class);
    /**
     * Session name of the orchestrator in a new run; a continuation uses
     * "orchestrator:<index>.<version>" instead, so each version's usage and log lines stay apart.
     */
    private static final String ORCHESTRATOR = "orchestrator";
    /** Knowledge up to this size is sent in full to every subagent; bigger knowledge is searched with project_knowledge. */
    private static final int INLINE_KNOWLEDGE_LIMIT = 6000;
    /** How often the orchestrator is reminded to go on before the run ends. */
    private static final int MAX_ORCHESTRATOR_NUDGES = 2;
    /** The abort causes the AI may give: the application (a missing function), a guardrail, its own doing, or the environment. */
    private static final java.util.Set<String> ABORT_CAUSES_BY_LLM = java.util.Set.of("application", "guardrail", "agent", "environment");
    /** How long a stopped session gets to end its turn after it is cancelled. */
    private static final long STOP_GRACE_MS = 10_000;
    /** A subagent calling the same tool with the same input this many times in a row is no longer progressing. */
    static final int MAX_SAME_CALLS = 6;
    /**
     * Formats the start time to the second in the system time zone; the constructor appends a dash
     * and the first four characters of a random UUID, so two runs started in the same second still
     * get different ids.
     */
    private static final DateTimeFormatter RUN_ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

    /**
     * Returned as the "error" of every tool entry point while a pause is on, so a model's call is
     * refused without side effects and the model is told to answer instead of act.
     */
    static final String PAUSED_ANSWER =
            "The execution is paused: answer the tester, do not act until it is resumed.";

    /** Status of the run as shown by the runner. */
    public enum Status {RUNNING, PAUSED, FINISHED, FAILED}

    private final String projectId;
    private final Path testCaseDir;
    private final PeripheralTestCase input;
    private final PeripheralSettings settings;
    /** Video recorders of the run, per generated test case number. */
    private final java.util.Map<Integer, PeripheralRecorder> recorders = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Copy-on-write, so publishLive can iterate over it while followers join or leave from other
     * threads.
     */
    private final java.util.List<java.util.function.Consumer<JsonObject>> liveFollowers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final TestPreferences preferences;
    private final String sessionToken;
    /**
     * Either given by the caller (a continuation reuses the earlier run's id) or derived from the
     * start time; it also names the run directory.
     */
    private final String runId;
    /**
     * Every artifact of the run lives here: run.json, the snapshot, testcases/<n>.json,
     * run-log.jsonl, the pre-prompts and testcase-inputs.json.
     */
    private final Path runDir;
    private final KnowledgeChanges knowledgeChanges;
    private final RunLog runLog;
    /** Logical test steps per generated test case; subgoals pick theirs by number. */
    private final java.util.Map<Integer, java.util.List<LogicalSteps.Line>> stepLines = new java.util.concurrent.ConcurrentHashMap<>();
    /** The inputs per generated test case; rewritten as the run goes. */
    private final JsonArray testCaseInputs = new JsonArray();
    /**
     * Ordered by start; a new test case gets index size() + 1, so the list position and the index
     * stay aligned. Only changed under the monitor.
     */
    private final List<GeneratedTestCase> testCases = new ArrayList<>();
    /**
     * Token totals per session name, kept in first-use order; every access locks the map itself
     * rather than the execution.
     */
    private final Map<String, JsonObject> usage = new LinkedHashMap<>();
    /**
     * Source of the subagent session numbers "subagent:<n>"; incrementAndGet gives 1 for the first
     * subgoal of a new run.
     */
    private final AtomicInteger subagentCounter = new AtomicInteger();
    /**
     * Volatile because the runner thread, the tool callbacks and status requests all read and
     * write it.
     */
    private volatile Status status = Status.RUNNING;
    private volatile String error;
    private volatile JsonObject summary;
    /** Why exploratory mode ran no test case of its own; null when it did. */
    private volatile String exploratoryNotRun;
    /**
     * Set by writeSummary; it ends the nudge loop and makes startTestCase and runSubgoal refuse
     * further work.
     */
    private volatile boolean finished;
    /**
     * Set first by stop(), then polled by every waiting loop, which then gives up instead of
     * blocking.
     */
    private volatile boolean stopped;
    private final Instant startedAt = Instant.now();
    private volatile Instant finishedAt;
    /**
     * Null until prepare; correctAction and actionSetRefusal then apply no correction and no
     * refusal.
     */
    private EffectiveActionSet actionSet;
    /**
     * Ids of planned test cases already started; used to run each planned test case once and in
     * plan order.
     */
    private final Set<String> startedPlanned = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Interventions: pause after the current step, talk, resume. State below.
    /** True while a pause is requested: JOSF answers tools with PAUSED_ANSWER. */
    private volatile boolean paused;
    /** The session the pause is aimed at: the active subagent, else the orchestrator. */
    private volatile String pauseTarget;
    /** The step that runs now; null between steps. */
    private volatile String runningStep;
    /** True while a pause waits for its current step to finish. */
    private boolean pausing;
    /** Messages waiting for the paused session; polled. */
    final java.util.concurrent.ConcurrentLinkedQueue<String> deliveries = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Numbers interventions per execution as "i1", "i2", and so on; decide and intervene share it.
     */
    private final java.util.concurrent.atomic.AtomicInteger interventionCounter = new java.util.concurrent.atomic.AtomicInteger();

    /** "editor" or "playbook". */
    private volatile String source = "editor";
    /** True when the tester pinned the run. */
    private volatile boolean pinned;
    /** The product risk level that steers the generated test cases, snapshotted at prepare; plus where it came from. */
    private JsonObject praLevel;
    /** When the last step finished; a silent turn is only released after this. */
    private volatile long stepFinishedAt;
    /**
     * Empty rather than null before prepare, so the prompt builders simply skip these sections.
     */
    private String guardrails = "";
    private String requirementsText = "";
    private DataSources dataSources = new DataSources(List.of());
    /** Markings the tester made on earlier runs; the orchestrator picks what a subgoal needs. */
    private JsonArray markings = new JsonArray();
    /**
     * Cached text of earlier interventions; null means not built yet.
     */
    private String interventionsText;
    /**
     * Null until prepare; read through applicationTools(), which substitutes an empty set.
     */
    private ApplicationTools applicationTools;
    /** One call budget per open test case, for what the orchestrator asks itself. */
    private final java.util.Map<Integer, ApplicationTools.Budget> orchestratorApplicationBudgets = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Null when no earlier run finished or it could not be read; the prompt then omits the
     * section.
     */
    private LastRunSummary.Summary lastRun;
    private ModelCandidates modelCandidates = ModelCandidates.none();
    private String proposalsText;
    private String environmentText;
    private String orchestratorKnowledge;
    private String agents;
    private String actionCatalogPrompt;
    private AISettingsInterface orchestratorSettings;
    private AISettingsInterface subagentSettings;
    /**
     * Volatile because stop() and writeSummary read it from other threads to cancel the running
     * turn.
     */
    private volatile GPTInterface orchestrator;
    /**
     * The open generated test case; null between test cases. It is written under the monitor and
     * read without it by callbacks that only need a snapshot.
     */
    private volatile GeneratedTestCase current;
    /** Stays set after a test case closed, so the orchestrator's later knowledge changes still name it. */
    private volatile GeneratedTestCase lastClosed;
    /**
     * Set inside runSubgoal's monitor block before the subagent starts and cleared after its
     * result; pause, stop and abort route through it.
     */
    private volatile SubagentRun activeSubagent;
    /**
     * Holds role names, so the pre-prompt is written once per role, not once per subagent session.
     */
    private final Set<String> prepromptsWritten = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The orchestrator's session name; one per continuation version. */
    private final String orchestratorSession;
    /** Set when the execution continues one test case of an earlier run. */
    private final Continuation continuation;
    /** Notices of a continuation's preparation; logged when it starts. */
    private final List<String> pendingNotices = new ArrayList<>();
    static final String SOURCES_HOW_TO = "A finding gives in 'sources' where the behaviour you expected comes from: kind, place and a literal quote from what this execution was given (your instruction passes them on: the test goal, a logical test step, a guardrail, the requirements or a ticket, the data, a marking, an intervention, or memory.md or glossary.md). Your instruction itself, AGENTS.md and what the page shows are no source. Without one, what you expected is your own assumption: report done with the difference in observation, or aborted.";

    /**
     * State of a run that continues one stored test case. phase moves from "replay" to "waiting"
     * in replayFinished, then to "ai" or "done" in decide, and ends at "done" when the run ends.
     * The two futures release runContinuation at those points. The mutable fields are volatile
     * because request threads set them while the runner thread reads them.
     */
    static final class Continuation {
        final int index;
        final int version;
        final String upToStepId;
        final JsonObject previous;
        final JsonObject storedRun;
        /**
         * One of "replay", "waiting", "ai" or "done"; pause, intervene and status all check it.
         */
        volatile String phase = "replay";
        volatile String passedUpToStepId;
        volatile String failedStepId;
        volatile String failedMessage;
        volatile String instructions;
        /**
         * Completed by replayFinished; runContinuation waits on it first.
         */
        final CompletableFuture<Void> replayed = new CompletableFuture<>();
        /**
         * Completed by decide after the tester chose; runContinuation waits on it second.
         */
        final CompletableFuture<Void> decided = new CompletableFuture<>();
        Continuation(int index, int version, String upToStepId, JsonObject previous, JsonObject storedRun) {
            this.index = index;
            this.version = version;
            this.upToStepId = upToStepId;
            this.previous = previous;
            this.storedRun = storedRun;
        }
        /**
         * The version number of the stored test case being continued; 0 when that stored entry
         * carries no continuation number, that is, the first version.
         */
        int previousVersion() {
            return previous.getInteger("continuation", 0);
        }
        /**
         * Resolves a step id to its stored description for messages; falls back to the id itself
         * when the step is missing or has a blank description, and gives null only for a null id.
         */
        String stepName(String stepId) {
            if (stepId == null) {
                return null;
            }
            JsonObject step = find(previous.getJsonArray("steps", new JsonArray()), stepId);
            var description = step == null ? null : step.getString("userDescription");
            return description == null || description.isBlank() ? stepId : description.strip();
        }
        /**
         * Depth-first search in document order. A step whose own stepId matches wins before its
         * nested group is searched; otherwise any testStepGroup.testSteps list is searched
         * recursively, and the first hit is returned.
         */
        private static JsonObject find(JsonArray steps, String stepId) {
            for (Object item : steps) {
                if (!(item instanceof JsonObject step)) {
                    continue;
                }
                if (stepId.equals(step.getString("stepId"))) {
                    return step;
                }
                // Groups and blocks nest, so a main-line group holds block groups that hold the
                // steps themselves.
                JsonObject group = step.getJsonObject("testStepGroup");
                JsonObject inner = group == null ? null : find(group.getJsonArray("testSteps", new JsonArray()), stepId);
                if (inner != null) {
                    return inner;
                }
            }
            return null;
        }
        /** The entry of the continued test case as the earlier run stored it. */
        JsonObject storedTestCase() {
            for (Object item : storedRun.getJsonArray("testCases", new JsonArray())) {
                if (item instanceof JsonObject testCase && testCase.getInteger("index", -1) == index) {
                    return testCase;
                }
            }
            return new JsonObject();
        }
    }

    /**
     * @param sessionToken Used for the usage reports of the AI calls. Never
     *                     put in run.json.
     */
    public PeripheralExecution(String projectId, Path testCaseDir, PeripheralTestCase input,
                               PeripheralSettings settings, TestPreferences preferences, String sessionToken) {
        // A new run: a fresh run id is derived and there is no continuation.
        this(projectId, testCaseDir, input, settings, preferences, sessionToken, null, null);
    }

    /** Full constructor: a run that continues one test case of an earlier run passes its id and the continuation it works from. */
    PeripheralExecution(String projectId, Path testCaseDir, PeripheralTestCase input,
                        PeripheralSettings settings, TestPreferences preferences, String sessionToken,
                        String runId, Continuation continuation) {
        this.projectId = projectId;
        this.testCaseDir = testCaseDir;
        this.input = input;
        this.settings = settings;
        this.preferences = preferences;
        this.sessionToken = sessionToken;
        // Example shape: the start time as yyyyMMdd-HHmmss, a dash, then four characters of a
        // random UUID.
        this.runId = runId != null ? runId : RUN_ID_FORMAT.format(startedAt) + "-" + UUID.randomUUID().toString().substring(0, 4);
        // Only paths are set here; prepare creates the run directory through its testcases
        // subdirectory.
        this.runDir = testCaseDir.resolve("runs").resolve(this.runId);
        this.runLog = new RunLog(runDir.resolve("run-log.jsonl"));
        this.knowledgeChanges = new KnowledgeChanges(runDir);
        this.continuation = continuation;
        // For example, continuation version 2 of test case 3 gets session "orchestrator:3.2", so
        // its log and usage lines do not merge with the first orchestrator.
        this.orchestratorSession = continuation == null ? ORCHESTRATOR : "orchestrator:" + continuation.index + "." + continuation.version;
        // Scans the stored usage sessions for the highest "subagent:<n>". Stored sessions
        // subagent:1, subagent:4 and orchestrator give 4, so this version's first subgoal becomes
        // subagent:5 and no session name is reused.
        if (continuation != null) {
            // This version's own subagents get numbers after the earlier ones'.
            int highest = 0;
            for (String session : continuation.storedRun.getJsonObject("usage", new JsonObject())
                    .getJsonObject("sessions", new JsonObject()).fieldNames()) {
                if (session.startsWith("subagent:")) {
                    try {
                        // A suffix that is not a number throws NumberFormatException, which the
                        // catch skips.
                        highest = Math.max(highest, Integer.parseInt(session.substring("subagent:".length())));
                    } catch (NumberFormatException ignore) {
                        // Not a numbered subagent session.
                    }
                }
            }
            this.subagentCounter.set(highest);
            // Pinning belongs to the run, so a continuation keeps what the stored run had.
            this.pinned = continuation.storedRun.getBoolean("pinned", false);
        }
    }

    public String getRunId() {
        return runId;
    }

    public Path getRunDir() {
        return runDir;
    }

    /** Loads settings, resolves the allowed actions, resolves the inputs, and writes the run snapshot. Throws when the project's AI settings aren't resolvable. */
    public void prepare() throws IOException {
        // A locked secret storage fails the execution up front.
        if (Files.exists(PeripheralStorage.projectRoot(projectId).resolve("security").resolve("__STORAGE.jks"))
                && !SecretStorageRoutes.isUnlocked(projectId)) {
            // Thrown before any AI setting is resolved or any directory is created, so a project
            // with a locked keystore fails before any run directory is made.
            throw new SecretsLockedException();
        }
        // Both roles are resolved up front; a role with no setting throws NoAiSettingsException
        // naming that role.
        orchestratorSettings = resolveSettings(settings.getOrchestratorAiSettingsId(), "orchestrator");
        subagentSettings = resolveSettings(settings.getSubagentAiSettingsId(), "subagent");
        // createDirectories also creates runs/<runId> itself, which RunLog and KnowledgeChanges
        // write into.
        Files.createDirectories(runDir.resolve("testcases"));
        // The test case's own action set, as JSON, or null, is resolved against the catalog of
        // installed actions.
        actionSet = ActionSetResolver.resolve(projectId,
                input.getActionSet() == null ? null : new JsonObject(input.getActionSet()),
                ActionCatalog.installed());
        // An empty set would leave the subagent no step it may execute, so the run is refused
        // before any session starts.
        if (actionSet.isEmpty()) {
            throw new IllegalArgumentException("The action set of this Peripheral test case is empty: "
                    + "the subagent could not do anything. Choose actions in the preferences or the editor.");
        }
        // Only subagents get this text (see createGpt); the models part is empty when the set
        // allows no model type.
        actionCatalogPrompt = PrePromptBuilder.actionCatalog(actionSet.actions()) + modelsSection(actionSet);
        // Through prepareNotice, so a continuation keeps these warnings until startContinuation
        // logs them.
        actionSet.warnings().forEach(this::prepareNotice);
        // One list per input kind, so the input manifest can mark each input as partial or cut on
        // its own; they are merged into notices afterwards.
        List<String> notices = new ArrayList<>();
        List<String> praNotices = new ArrayList<>();
        List<String> guardrailNotices = new ArrayList<>();
        List<String> requirementNotices = new ArrayList<>();
        List<String> dataNotices = new ArrayList<>();
        // May be null when no level applies; praNotices then explain why.
        this.praLevel = InputStore.resolvePraLevel(projectId, input.getPraLevel(), praNotices);
        JsonObject guardrailSnapshot = InputStore.resolveGuardrails(projectId, input.getGuardrails(),
                input.getGuardrailTemplateIds(), guardrailNotices);
        // The combined free text and template text is what the prompts receive; the snapshot keeps
        // the parts apart.
        this.guardrails = guardrailSnapshot.getString("combined");
        PeripheralTestCase.Requirements requirements = input.getRequirements();
        // Ticket lookups use the subagent's AI setting, and their token usage is reported under
        // this run's session token.
        List<Tickets.Ticket> tickets = Tickets.fetchAll(projectId,
                requirements == null ? null : requirements.getTickets(), false,
                new Tickets.Finder(subagentSettings, AIRoutes.usageReporter(sessionToken, subagentSettings)),
                requirementNotices);
        // The requirement text, files and tickets are combined and capped at requirementsMaxChars;
        // a cut is reported as a notice containing "was cut", which the manifest reads as status
        // "cut".
        this.requirementsText = RequirementsText.build(requirements == null ? null : requirements.getText(),
                requirements == null ? null : requirements.getFileIds(),
                PeripheralStorage.projectRoot(projectId).resolve("file-repository"),
                tickets, settings.getRequirementsMaxChars(), requirementNotices);
        this.dataSources = DataSources.resolve(projectId, input.getData(), dataNotices);
        this.markings = Markings.read(testCaseDir);
        this.applicationTools = ApplicationTools.resolve(projectId, input.getApplicationTools(), notices);
        // The last finished run, so this one builds on it instead of repeating it (read failures log).
        try {
            // Passing runId keeps the search from choosing this run; on failure lastRun stays null
            // and the prompt simply omits it.
            this.lastRun = LastRunSummary.find(testCaseDir, runId);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read the last run of " + input.getId(), e);
        }
        // Models of the project and of this Peripheral test case.
        try {
            // The plan's logical steps help rank model candidates; actionSet::allowsModel drops
            // model types the action set forbids. A failure leaves ModelCandidates.none().
            this.modelCandidates = ModelCandidates.load(projectId, testCaseDir, input.getId(),
                    lastRun == null ? null : lastRun.runId(), planLines(), actionSet::allowsModel);
        } catch (RuntimeException e) {
            LOG.warn("Could not read the models of project " + projectId, e);
        }
        // Application tool notices were added directly to notices by ApplicationTools.resolve, so
        // the final order is application tools, PRA, guardrails, requirements, data.
        notices.addAll(praNotices);
        notices.addAll(guardrailNotices);
        notices.addAll(requirementNotices);
        notices.addAll(dataNotices);
        notices.forEach(this::prepareNotice);
        // The snapshot records what this execution was given, so a later reader can see the inputs
        // as they stood at prepare time.
        JsonObject snapshot = new JsonObject()
                .put("input", JsonObject.mapFrom(input))
                .put("settings", JsonObject.mapFrom(settings))
                .put("testPreferences", new JsonObject(ObjectMapper.getMapper().writeValueAsString(preferences)))
                .put("actionSet", actionSet.toJson())
                .put("pra", praLevel == null ? null : new JsonObject()
                        .put("levelId", praLevel.getString("id"))
                        .put("name", praLevel.getString("name"))
                        .put("rules", praLevel.getString("rules"))
                        .put("viaDefault", praLevel.getBoolean("viaDefault")))
                .put("guardrails", new JsonObject()
                        .put("text", guardrailSnapshot.getString("text"))
                        .put("templates", guardrailSnapshot.getJsonArray("templates")))
                .put("dataSources", dataSources.toJson())
                .put("markings", markings.copy())
                .put("testPlan", new JsonArray(testPlan().stream().map(JsonObject::mapFrom).toList()))
                .put("inputs", safeInputManifest(guardrailSnapshot, praNotices, guardrailNotices, requirementNotices, dataNotices));
        // A new run writes snapshot.json; continuation version 2 of test case 3 writes
        // snapshot.3.c2.json, so the earlier snapshot stays unchanged.
        writeMasked(runDir.resolve(continuation == null ? "snapshot.json" : "snapshot." + continuation.index + ".c" + continuation.version + ".json"), snapshot.encodePrettily());
        // The lessons this run leaves in the project knowledge.
        try {
            // A failure here only loses the record of lessons; the run itself goes on.
            knowledgeChanges.start();
        } catch (IOException e) {
            LOG.error("Could not start the lessons of run " + runId, e);
        }
        // Writes the first run.json, so the runner can list the run before run() starts.
        saveRunJson();
    }

    // A continuation keeps its notices until it starts; a new run logs them right away.
    private void prepareNotice(String text) {
        if (continuation != null) {
            pendingNotices.add(text);
        } else {
            runLog.event("notice", null, new JsonObject().put("text", text));
        }
    }

    @Override
    public void run() {
        // A continuation has its own flow: wait for the replay and the tester, then an
        // orchestrator without start_testcase.
        if (continuation != null) {
            runContinuation();
            return;
        }
        try {
            // The tool list is built with the chat context; the filter drops query_application and
            // the usage-note tool when the project has no application tools.
            orchestrator = createGpt(orchestratorSettings, orchestratorSession, PeripheralRole.ORCHESTRATOR, null,
                    ctx -> List.<GPTTool>of(new PeripheralTools.StartTestCase(this),
                            new PeripheralTools.RunSubgoal(this),
                            new PeripheralTools.FinishTestCase(this),
                            new PeripheralTools.FinishExecution(this),
                            new PeripheralTools.ProposePlannedTestCase(this),
                            new PeripheralTools.ProposeStepTemplate(this),
                            new ProjectKnowledgeTool(this::orchestratorProvenance, knowledgeLessons(orchestratorSession, this::orchestratorTestCase)),
                            new SearchModelsTool(ctx),
                            new GetModelDetailTool(ctx),
                            // The browser belongs to the open test case; the orchestrator only looks while it is open.
                            new GetScreenshotTool(this::openTestContextId),
                            // Read only, and budget-limited per test case.
                            new QueryApplicationTool(this::orchestratorApplicationQuery),
                            new NoteApplicationUsageTool(noteLessons(orchestratorSession, this::orchestratorTestCase)))
                            .stream().filter(t -> !applicationTools().isEmpty() || !isApplicationTool(t)).toList());
            // Returns once the first turn ends, or after the stop grace period; a model failure
            // throws and ends in the catch below.
            askAndWait(orchestrator, orchestratorSession, orchestratorPrompt());
            // A pause requested during the first turn is served before any nudge is sent.
            serveOrchestratorPause();
            // The orchestrator must end with finish_execution: it is reminded
            // a limited number of times, counted again after a pause.
            int nudges = 0;
            // With MAX_ORCHESTRATOR_NUDGES 2, nudges++ < 2 allows two reminders. A served pause
            // resets the counter to 0, so the orchestrator gets two more after each pause.
            // finish_execution sets finished and ends the loop.
            while (!finished && !stopped && nudges++ < MAX_ORCHESTRATOR_NUDGES) {
                askAndWait(orchestrator, orchestratorSession,
                        "Continue: start the next test case with start_testcase, close the open one with "
                                + "finish_testcase, or call finish_execution when the test goal is covered.");
                if (serveOrchestratorPause()) {
                    nudges = 0;
                }
            }
            // FINISHED also when the nudges ran out without finish_execution; any test case still
            // open is closed as aborted in the finally block.
            status = Status.FINISHED;
        } catch (Exception e) {
            // An exception after stop() counts as a normal end; the return still runs the finally
            // block.
            if (stopped) {
                status = Status.FINISHED;
                return;
            }
            LOG.error("Peripheral execution " + runId + " failed", e);
            // The message becomes the run's error and the reason a test case left open gets in
            // closeLeftOpen.
            error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            status = Status.FAILED;
            runLog.event("error", null, new JsonObject().put("text", error));
        } finally {
            // Under the monitor, so no tool call can start or close a test case while the
            // left-open one is closed.
            synchronized (this) {
                if (current != null) {
                    closeLeftOpen();
                }
            }
            // Closed only after the last test case closed, since closing a test case still calls
            // endTestCase on it.
            applicationTools().close();
            markFindingLessons();
            // A playbook run proposes nothing.
            if (!"playbook".equals(source)) {
                proposeGeneratedTestCases();
            }
            // finishedAt is set before the final run.json, so the status written there carries it.
            finishedAt = Instant.now();
            runLog.event("execution_finished", null, new JsonObject().put("status", status.name()));
            saveRunJson();
        }
    }

    /** True while the run is running or paused. */
    public boolean isLive() {
        // True for RUNNING and PAUSED; FINISHED and FAILED are final.
        return status == Status.RUNNING || status == Status.PAUSED;
    }

    /** The version the run serves for a test case number: the continuation's version, 0 for a test case of this run, -1 otherwise. */
    public int liveVersion(int index) {
        Continuation c = continuation;
        if (c != null) {
            return c.index == index ? c.version : -1;
        }
        return testCases.stream().anyMatch(tc -> tc.getIndex() == index) ? 0 : -1;
    }

    /**
     * Opens the continued test case with a fresh browser, ready for the
     * replay; the earlier version is archived first.
     */
    synchronized void startContinuation() throws IOException {
        Continuation c = continuation;
        JsonObject previous = c.previous;
        // The earlier version stays readable; this one overwrites testcases/<n>.json.
        Path testCasesDir = runDir.resolve("testcases");
        // Copies the current testcases/<n>.json to the earlier version's own file name, so the
        // stored version stays readable after writeVersion overwrites it.
        Files.copy(testCasesDir.resolve(c.index + ".json"),
                testCasesDir.resolve(PeripheralStorage.versionFileName(c.index, c.previousVersion())),
                StandardCopyOption.REPLACE_EXISTING);
        RunReview.archive(runDir, c.index, c.previousVersion());
        // The earlier version's recorded inputs carry over.
        java.nio.file.Path inputsFile = runDir.resolve("testcase-inputs.json");
        // The earlier versions' input entries are loaded first, so this version's entry is
        // appended after them; recordSubgoalInput then writes to the last entry, which is this
        // version's.
        if (java.nio.file.Files.exists(inputsFile)) {
            synchronized (testCaseInputs) {
                new JsonArray(java.nio.file.Files.readString(inputsFile, StandardCharsets.UTF_8)).forEach(testCaseInputs::add);
            }
        }
        // Same index and title as the earlier version, so the run's test case list keeps one entry
        // per index.
        GeneratedTestCase testCase = new GeneratedTestCase(c.index, previous.getString("title"),
                previous.getString("description"));
        String planned = previous.getString("plannedTestCaseId");
        // A planned test case is marked started, so the planned-order checks treat it as already
        // run.
        if (planned != null) {
            testCase.setPlannedTestCaseId(planned);
            startedPlanned.add(planned);
        } else {
            testCase.setExploratory(previous.getBoolean("exploratory", false));
            String proposalId = previous.getString("proposalId");
            if (proposalId != null) {
                // The proposal of the earlier version is replaced, not added again.
                testCase.setReplacesProposalId(proposalId);
                // Null when the proposal cannot be found; the test case then carries no rationale.
                testCase.setRationale(proposalRationale(proposalId));
            }
        }
        testCase.setContinuation(c.version, new JsonObject()
                .put("continuation", c.previousVersion())
                .put("upToStepId", c.upToStepId));
        // New main-line steps must not collide with the earlier versions' ids.
        testCase.continueStepIdsAfter(RunDigest.highestStepId(runDir.resolve("run-log.jsonl"), c.index));
        // A continuation never reuses the earlier version's context.
        String contextId = openTestContext("Peripheral " + runId + " #" + c.index + " continuation " + c.version);
        testCase.setTestContextId(contextId);
        startRecording(testCase, contextId);
        // testCases holds only this test case in a continuation; continuationPrompt,
        // proposalStillOpen and continuationStatus read it as get(0).
        testCases.add(testCase);
        current = testCase;
        // The logical test steps are rebuilt from the input.
        List<String> stepNotices = new ArrayList<>();
        // The logical steps are rebuilt from the current input and step templates, not copied from
        // the earlier version.
        PeripheralTestCase.PlannedTestCase plannedTestCase = planned == null ? null : testPlan().stream()
                .filter(p -> planned.equals(p.getId())).findFirst().orElse(null);
        List<LogicalSteps.Line> lines = LogicalSteps.forTestCase(input, plannedTestCase, StepTemplates.byId(projectId), stepNotices);
        stepLines.put(c.index, lines);
        String steps = LogicalSteps.render(lines);
        recordTestCaseInput(testCase, steps, stepNotices);
        runLog.event("continuation_started", orchestratorSession, new JsonObject()
                .put("testCase", c.index)
                .put("continuation", c.version)
                .put("fromContinuation", c.previousVersion())
                .put("upToStepId", c.upToStepId)
                .put("upToStepName", c.stepName(c.upToStepId))
                .put("title", testCase.getTitle()));
        // The notices prepare deferred are logged now, after "continuation_started", so the log
        // reads in order.
        pendingNotices.forEach(n -> runLog.event("notice", orchestratorSession, new JsonObject().put("text", n)));
        pendingNotices.clear();
        stepNotices.forEach(n -> runLog.event("notice", orchestratorSession, new JsonObject().put("text", n)));
        // RUNNING while the runner replays; replayFinished switches to PAUSED to wait for the
        // tester.
        status = Status.RUNNING;
        writeVersion(testCase);
        saveRunJson();
    }

    /** Opens a test context with a subscriber that only logs errors. */
    String openTestContext(String title) throws IOException {
        return TestContextRoutes.createContext(projectId, preferences, title, false, quietSubscriber()).getId();
    }

    /** The rationale of a test plan proposal; null when it cannot be found. */
    private String proposalRationale(String proposalId) {
        try {
            for (Object item : TestPlanProposals.read(testCaseDir)) {
                if (item instanceof JsonObject proposal && proposalId.equals(proposal.getString("id"))) {
                    return proposal.getString("rationale");
                }
            }
            return null;
        } catch (IOException e) {
            LOG.warn("Could not read the proposal " + proposalId, e);
            return null;
        }
    }

    /** Writes the test case's serialized state to testcases/<n>.json. */
    private void writeVersion(GeneratedTestCase testCase) {
        writeMasked(runDir.resolve("testcases").resolve(testCase.getIndex() + ".json"),
                testCase.toJson(runId + "-" + testCase.getIndex()).encodePrettily());
    }

    /**
     * The runner reports the end of the replay. From now on JOSF waits for
     * the tester before the AI takes over.
     */
    public synchronized JsonObject replayFinished(JsonObject body) {
        Continuation c = continuation;
        if (c == null || !"replay".equals(c.phase) || current == null) {
            throw new IllegalArgumentException("No replay is waiting for its result.");
        }
        JsonObject in = body == null ? new JsonObject() : body;
        // Blank strings count as absent and everything else is stripped, so "" and "  " both mean
        // no step.
        String passed = blankToNull(in.getString("passedUpToStepId"));
        String failed = blankToNull(in.getString("failedStepId"));
        String message = blankToNull(in.getString("message"));
        JsonObject results = in.getJsonObject("results", new JsonObject());
        // Restores the earlier steps up to passed, with the runner's results; each returned entry
        // holds the step, its group and its block.
        List<JsonObject> replayed = current.restore(c.previous.getJsonArray("steps"),
                c.previous.getJsonArray("groupTexts"), passed, results);
        for (JsonObject entry : replayed) {
            JsonObject step = entry.getJsonObject("step");
            var event = new JsonObject()
                    .put("stepId", step.getString("stepId"))
                    .put("description", step.getString("userDescription"))
                    .put("testCase", c.index)
                    .put("group", entry.getString("group"))
                    .put("block", entry.getString("block"))
                    .put("result", step.getString("result"))
                    .put("replayed", true);
            // The step ran earlier: keep its moment, so the log reads in the order of the run.
            if (step.getString("executionTimestamp") != null) {
                event.put("ts", step.getString("executionTimestamp"));
            }
            runLog.event("step_recorded", orchestratorSession, event);
        }
        // When nothing was replayed, passedUpToStepId stays null even if the runner sent one, so
        // the prompt says the AI takes over "from the start".
        c.passedUpToStepId = replayed.isEmpty() ? null : passed;
        c.failedStepId = failed;
        c.failedMessage = failed == null ? null : message;
        // continuedFrom keeps its earlier fields and gains the replay outcome, both ids and
        // readable names, for the stored test case.
        current.setContinuedFrom(current.getContinuedFrom().copy()
                .put("replayed", replayed.size())
                .put("upToStepName", c.stepName(c.upToStepId))
                .put("passedUpToStepId", c.passedUpToStepId)
                .put("passedUpToStepName", c.stepName(c.passedUpToStepId))
                .put("replayFailedStepId", c.failedStepId)
                .put("replayFailedStepName", c.stepName(c.failedStepId))
                .put("replayFailedMessage", c.failedMessage));
        JsonObject finished = new JsonObject()
                .put("testCase", c.index)
                .put("continuation", c.version)
                .put("passedUpToStepId", c.passedUpToStepId)
                .put("passedUpToStepName", c.stepName(c.passedUpToStepId))
                .put("failedStepId", failed)
                .put("failedStepName", c.stepName(failed))
                .put("message", c.failedMessage)
                .put("replayed", replayed.size())
                .put("upToStepId", c.upToStepId)
                .put("upToStepName", c.stepName(c.upToStepId));
        // The failed step ran earlier too: carry its moment like a passed one.
        JsonObject failedResult = failed == null ? null : results.getJsonObject(failed);
        // Gives the replay_finished event the failed step's own moment when the runner reported
        // one.
        if (failedResult != null && failedResult.getString("executionTimestamp") != null) {
            finished.put("ts", failedResult.getString("executionTimestamp"));
        }
        runLog.event("replay_finished", orchestratorSession, finished);
        // Two texts: a full replay says how many steps passed; a stopped replay names the failed
        // step and where the AI can take over, which is earlier than the point the tester chose.
        runLog.event("notice", orchestratorSession, new JsonObject().put("text", failed == null
                ? "Replay done: " + replayed.size() + " steps passed, without AI. JOSF waits for the "
                        + "tester before the AI takes over."
                : "Replay stopped at “" + c.stepName(failed) + "”: "
                        + (message == null ? "it failed" : message) + ". JOSF waits for the tester: "
                        + "the AI can take over " + (c.passedUpToStepId == null ? "from the start"
                                : "after “" + c.stepName(c.passedUpToStepId) + "”")
                        + ", earlier than the chosen “" + c.stepName(c.upToStepId) + "”."));
        c.phase = "waiting";
        status = Status.PAUSED;
        writeVersion(current);
        saveRunJson();
        // Completed after the state is saved, so runContinuation only goes on to wait for decide
        // once the phase is "waiting".
        c.replayed.complete(null);
        return status();
    }

    /**
     * The tester's answer to the waiting continuation: "stop" ends the run
     * here, anything else lets the AI take over, with the instructions as an
     * intervention.
     */
    public JsonObject decide(String decision, String instructions) {
        Continuation c;
        synchronized (this) {
            c = continuation;
            if (c == null || !"waiting".equals(c.phase)) {
                throw new IllegalArgumentException("JOSF is not waiting for the tester.");
            }
            runLog.event("continuation_decided", orchestratorSession, new JsonObject()
                    .put("testCase", c.index).put("continuation", c.version)
                    .put("decision", "stop".equals(decision) ? "stop" : "continue"));
            if ("stop".equals(decision)) {
                c.phase = "done";
            } else {
                // Blank instructions add no intervention; the AI then takes over without extra
                // text.
                String text = instructions == null ? "" : instructions.strip();
                if (!text.isEmpty()) {
                    // Caches the earlier interventions before this one is added.
                    interventionsText();
                    String id = "i" + interventionCounter.incrementAndGet();
                    JsonObject intervention = new JsonObject()
                            .put("runId", runId)
                            .put("id", id)
                            .put("ts", Instant.now().toString())
                            .put("testCase", c.index)
                            .put("testCaseTitle", current == null ? null : current.getTitle())
                            .putNull("subgoal")
                            .put("session", orchestratorSession)
                            .put("text", text);
                    runLog.event("intervention", orchestratorSession,
                            new JsonObject().put("role", "user").put("interventionId", id).put("text", text));
                    try {
                        // A failed append only loses the stored copy; the instruction still
                        // reaches the orchestrator.
                        Interventions.append(testCaseDir, intervention);
                    } catch (IOException e) {
                        LOG.warn("Could not save intervention " + id, e);
                    }
                    c.instructions = text;
                }
                // Phase "ai" enables pause and intervene; status goes back to RUNNING before the
                // orchestrator starts.
                c.phase = "ai";
                status = Status.RUNNING;
                saveRunJson();
            }
        }
        // Stops outside the monitor.
        if ("stop".equals(decision)) {
            // stop() cancels the orchestrator and finishes the subagent, which need not happen
            // while holding this monitor.
            stop();
        }
        // Completed even after a stop, so no waiter is left blocked; awaitOrStop also returns on
        // the stopped flag.
        c.decided.complete(null);
        return status();
    }

    /** The orchestrator leg of a continuation: wait for the replay and the tester, then take over. */
    private void runContinuation() {
        Continuation c = continuation;
        try {
            // Either wait also ends when stop() is called, which is how a "stop" decision leaves
            // the run.
            awaitOrStop(c.replayed);
            awaitOrStop(c.decided);
            if (!stopped) {
                orchestrator = createGpt(orchestratorSettings, orchestratorSession, PeripheralRole.ORCHESTRATOR, null,
                        ctx -> List.<GPTTool>of(new PeripheralTools.RunSubgoal(this),
                                new PeripheralTools.FinishTestCase(this),
                                new PeripheralTools.FinishExecution(this),
                                new PeripheralTools.ProposeStepTemplate(this),
                                new ProjectKnowledgeTool(this::orchestratorProvenance, knowledgeLessons(orchestratorSession, this::orchestratorTestCase)),
                                new SearchModelsTool(ctx),
                                new GetModelDetailTool(ctx),
                                new GetScreenshotTool(this::openTestContextId),
                                new QueryApplicationTool(this::orchestratorApplicationQuery),
                                new NoteApplicationUsageTool(noteLessons(orchestratorSession, this::orchestratorTestCase)))
                                .stream().filter(t -> !applicationTools().isEmpty() || !isApplicationTool(t)).toList());
                askAndWait(orchestrator, orchestratorSession, continuationPrompt());
                serveOrchestratorPause();
                int nudges = 0;
                while (!finished && !stopped && nudges++ < MAX_ORCHESTRATOR_NUDGES) {
                    // While the test case is open the nudge asks for the next subgoal or
                    // finish_testcase; once it is closed, only finish_execution is asked for.
                    askAndWait(orchestrator, orchestratorSession,
                            current != null
                                    ? "Continue: run the next subgoal with run_subgoal, or close the test case with finish_testcase."
                                    : "The test case is closed. Call finish_execution with the execution summary of the run as it stands now.");
                    if (serveOrchestratorPause()) {
                        nudges = 0;
                    }
                }
            }
            status = Status.FINISHED;
        } catch (Exception e) {
            if (stopped) {
                status = Status.FINISHED;
                return;
            }
            LOG.error("Continuation " + c.version + " of test case " + c.index + " in run " + runId + " failed", e);
            error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            status = Status.FAILED;
            runLog.event("error", null, new JsonObject().put("text", error));
        } finally {
            synchronized (this) {
                if (current != null) {
                    closeLeftOpen();
                }
                // "done" makes continuationStatus drop its continuation block and makes pause and
                // intervene refuse.
                c.phase = "done";
            }
            applicationTools().close();
            markFindingLessons();
            // A playbook run proposes nothing, and a closed proposal is not proposed again.
            if (!"playbook".equals(source) && proposalStillOpen()) {
                proposeGeneratedTestCases();
            }
            runLog.event("execution_finished", null, new JsonObject().put("status", status.name()));
            saveRunJson();
        }
    }

    /** True when the continued test case is unplanned and its proposal, if it has one, is still open. */
    private boolean proposalStillOpen() {
        GeneratedTestCase testCase = testCases.isEmpty() ? null : testCases.get(0);
        if (testCase == null || testCase.getPlannedTestCaseId() != null) {
            return false;
        }
        String id = testCase.getReplacesProposalId();
        if (id == null) {
            return true;
        }
        try {
            for (Object item : TestPlanProposals.read(testCaseDir)) {
                if (item instanceof JsonObject proposal && id.equals(proposal.getString("id"))) {
                    return "open".equals(proposal.getString("status")); // A rejected proposal is not proposed again.
                }
            }
            return false; // The proposal is gone.
        } catch (IOException e) {
            LOG.warn("Could not read the proposals of " + input.getId(), e);
            return false;
        }
    }

    /** Waits for the future, but out of the run as soon as it is stopped. */
    private void awaitOrStop(CompletableFuture<Void> future) throws Exception {
        while (!stopped) {
            try {
                future.get(1, TimeUnit.SECONDS);
                return;
            } catch (java.util.concurrent.TimeoutException ignore) {
                // Keep waiting.
            }
        }
    }

    /** The continuation prompt of the orchestrator: the open test case and its replayed main line. */
    String continuationPrompt() {
        Continuation c = continuation;
        GeneratedTestCase testCase = testCases.isEmpty() ? null : testCases.get(0);
        StringBuilder prompt = new StringBuilder();
        prompt.append("# Peripheral test case: ").append(nullToEmpty(input.getTitle())).append("\n\n");
        section(prompt, "Test goal", input.getGoal());
        section(prompt, "Guardrails", guardrails);
        prompt.append(agentsSection());
        if (praLevel != null) {
            section(prompt, "Product risk level: " + praLevel.getString("name"), praLevel.getString("rules"));
        }
        section(prompt, "Requirements", requirementsText);
        prompt.append(interventionsText());
        prompt.append(Markings.section(markings, testPlan()));
        prompt.append(applicationTools().section("At most " + settings.getMaxApplicationCallsPerTestCase()
                + " calls in this test case."));
        prompt.append(environmentText());
        prompt.append(dataSources.section(true));
        prompt.append("## Limits\n")
                .append("Failed attempts per step: ").append(settings.getMaxAttemptsPerStep())
                .append(". Failed attempts in this continuation: ").append(settings.getMaxFailedAttemptsPerTestCase())
                .append(". When a limit is reached the code aborts the test case.\n\n");
        prompt.append("## Project knowledge\n").append(orchestratorKnowledge()).append("\n");
        prompt.append("## The test case you continue\n")
                .append("Test case ").append(c.index).append(": ")
                .append(testCase == null ? "" : testCase.getTitle()).append(" — ")
                .append(testCase == null ? "" : nullToEmpty(testCase.getPurpose()))
                .append("\nThis is continuation ").append(c.version)
                .append(" of it. It is open: do not start it or any other test case.\n\n");
        // The logical steps rebuilt in startContinuation, which the orchestrator must cite by
        // number in run_subgoal.
        List<LogicalSteps.Line> lines = stepLines.getOrDefault(c.index, List.of());
        if (!lines.isEmpty()) {
            section(prompt, "Its logical test steps (give each subgoal the numbers it covers in steps)",
                    LogicalSteps.render(lines));
        }
        prompt.append("## Done by the replay\n").append(replayedSteps(testCase)).append("\n\n");
        // Steps after the take-over point are listed so the orchestrator redoes that part itself;
        // they are not in the test case yet.
        List<String> notDone = notReplayed(c);
        if (!notDone.isEmpty()) {
            section(prompt, "Not done: the earlier version did these after the take-over point, and they were not replayed",
                    notDone.stream().map(step -> "- " + step).collect(Collectors.joining("\n"))
                            + "\nThey are not part of the test case yet: do this part again, your own way, "
                            + "avoiding what made the earlier version fail (see the digest).");
        }
        // Only when the replay failed: the take-over point then lies before the tester's chosen
        // step.
        if (c.failedStepId != null) {
            prompt.append("## The replay stopped early\n")
                    .append("Replaying step ").append(c.failedStepId).append(" failed: ")
                    .append(nullToEmpty(c.failedMessage)).append(". It probably uses data or ids that "
                            + "differ from the earlier version. You take over ")
                    .append(c.passedUpToStepId == null ? "from the start" : "after step " + c.passedUpToStepId)
                    .append(", earlier than the tester chose (after step ").append(c.upToStepId)
                    .append("): do again what the earlier version did from there, your own way.\n\n");
        }
        prompt.append("## The execution so far\n").append(executionSoFar()).append("\n\n");
        try {
            // What the earlier versions tried and why they stopped.
            String digest = RunDigest.of(runDir.resolve("run-log.jsonl"), c.index, c.version);
            if (!digest.isBlank()) {
                section(prompt, "Earlier versions of this test case (what was tried and why it stopped; "
                        + "tool results left out)", digest);
            }
        } catch (IOException e) {
            LOG.warn("Could not read the earlier versions of test case " + c.index, e);
        }
        // c.instructions is set only when the tester wrote something in decide.
        if (c.instructions != null) {
            section(prompt, "The tester's instructions for this continuation (follow them)", c.instructions);
        }
        prompt.append("Begin: plan the remaining subgoals of this test case from where the browser is now, "
                + "run them with run_subgoal and close the test case with finish_testcase. Then call "
                + "finish_execution with the execution summary of the run as it stands now.");
        return prompt.toString();
    }

    /**
     * The steps the replay passed, per group, for the continuation prompt;
     * the AI takes over after the last one of them.
     */
    private static String replayedSteps(GeneratedTestCase testCase) {
        if (testCase == null || testCase.stepCount() == 0) {
            return "Nothing was replayed: the browser is fresh, no page of the application is open yet. "
                    + "Start by navigating.";
        }
        // toJson with an empty id only serves to read the steps, whose top-level items are
        // main-line groups.
        JsonArray steps = testCase.toJson("").getJsonArray("steps");
        StringBuilder text = new StringBuilder();
        String last = null;
        for (Object item : steps) {
            JsonObject group = ((JsonObject) item).getJsonObject("testStepGroup");
            text.append("- ").append(group.getString("groupName", "")).append(":");
            for (String step : describeSteps(group.getJsonArray("testSteps", new JsonArray()))) {
                text.append("\n  - ").append(step);
                // Ends as the last step of the last group, which is where the browser was left.
                last = step;
            }
            text.append("\n");
        }
        return text.append("These steps passed and are part of the test case; do not do them again. "
                + "The browser is where the last of them left it")
                .append(last == null ? "." : ": after \"" + last + "\".").toString();
    }

    /** The steps of the earlier version after the take-over point, at most 40. */
    private static List<String> notReplayed(Continuation c) {
        List<String> all = describeSteps(c.previous.getJsonArray("steps", new JsonArray()));
        int from = 0;
        if (c.passedUpToStepId != null) {
            for (int i = 0; i < all.size(); i++) {
                // Matching on the id plus a space keeps "4" from matching "41 …"; the loop keeps
                // the last match.
                if (all.get(i).startsWith(c.passedUpToStepId + " ")) {
                    from = i + 1;
                }
            }
        }
        List<String> after = new ArrayList<>(all.subList(from, all.size()));
        // Example: 45 remaining steps give the first 40 plus "… and 5 more".
        if (after.size() > 40) {
            int more = after.size() - 40;
            after = new ArrayList<>(after.subList(0, 40));
            after.add("… and " + more + " more");
        }
        return after;
    }

    /** The steps of a stored group as "<stepId> <description>", blocks flattened. */
    private static List<String> describeSteps(JsonArray steps) {
        List<String> described = new ArrayList<>();
        for (Object item : steps) {
            JsonObject step = (JsonObject) item;
            JsonObject block = step.getJsonObject("testStepGroup");
            if (block != null && step.getString("stepId") == null) {
                describeSteps(block.getJsonArray("testSteps", new JsonArray())).forEach(described::add);
                continue;
            }
            var description = step.getString("userDescription");
            described.add(step.getString("stepId", "") + " "
                    + (description == null || description.isBlank() ? "(no description)" : description));
        }
        return described;
    }

    /**
     * One line per stored test case, such as "- Test case 2 'Login': this one, until now aborted
     * (agent) — reason"; the continued one is marked "this one, until now". A missing outcome
     * prints as "null".
     */
    private String executionSoFar() {
        JsonObject run = continuation.storedRun;
        StringBuilder text = new StringBuilder();
        for (Object item : run.getJsonArray("testCases", new JsonArray())) {
            JsonObject testCase = (JsonObject) item;
            text.append("- Test case ").append(testCase.getInteger("index")).append(" '")
                    .append(testCase.getString("title", "")).append("': ")
                    .append(testCase.getInteger("index", -1) == continuation.index ? "this one, until now " : "")
                    .append(String.valueOf(testCase.getString("outcome")).toLowerCase())
                    .append(testCase.getString("abortCause") == null ? "" : " (" + testCase.getString("abortCause") + ")")
                    .append(testCase.getString("reason") == null ? "" : " — " + testCase.getString("reason")).append("\n");
        }
        return text.toString().strip();
    }

    /**
     * The stored status of the run, with the open continuation laid over it.
     */
    private JsonObject continuationStatus() {
        Continuation c = continuation;
        JsonObject json = c.storedRun.copy();
        GeneratedTestCase testCase = testCases.isEmpty() ? null : testCases.get(0);
        if (testCase != null) {
            // The earlier version of the continued test case goes into its history.
            JsonArray cases = new JsonArray();
            for (Object item : json.getJsonArray("testCases", new JsonArray())) {
                JsonObject stored = (JsonObject) item;
                if (stored.getInteger("index", -1) != c.index) {
                    cases.add(stored);
                    continue;
                }
                JsonArray history = stored.getJsonArray("history", new JsonArray()).copy();
                // The earlier entry goes into history without its own history and marking, and
                // points to its version file so it can still be opened.
                JsonObject earlier = stored.copy();
                earlier.remove("history");
                earlier.remove("marking");
                earlier.put("continuation", c.previousVersion())
                        .put("file", "testcases/" + PeripheralStorage.versionFileName(c.index, c.previousVersion()));
                history.add(earlier);
                cases.add(testCase.summary().put("history", history));
            }
            json.put("testCases", cases);
            // Its test plan row shows how the new version stands.
            for (Object item : json.getJsonArray("testPlan", new JsonArray())) {
                JsonObject planned = (JsonObject) item;
                // Integer.valueOf(...).equals(...) handles rows whose testCase is null without
                // unboxing.
                if (Integer.valueOf(c.index).equals(planned.getInteger("testCase"))) {
                    planned.put("result", testCase.getOutcome() == null ? null : testCase.getOutcome().name());
                }
            }
        }
        // Usage so far: the sessions of the stored run plus those of this one.
        JsonObject sessions = json.getJsonObject("usage", new JsonObject()).getJsonObject("sessions", new JsonObject()).copy();
        synchronized (usage) {
            usage.forEach((session, numbers) -> sessions.put(session, numbers.copy()));
        }
        JsonObject total = new JsonObject().put("inputTokens", 0L).put("cachedInputTokens", 0L)
                .put("cacheWriteInputTokens", 0L).put("outputTokens", 0L);
        // Totals are summed over the merged sessions; a missing key counts as 0.
        for (String session : sessions.fieldNames()) {
            JsonObject numbers = sessions.getJsonObject(session);
            for (String key : total.fieldNames()) {
                total.put(key, total.getLong(key) + numbers.getLong(key, 0L));
            }
        }
        json.put("usage", new JsonObject().put("total", total).put("sessions", sessions));
        json.put("status", status.name())
            .put("error", error)
            .put("summary", summary != null ? summary : c.storedRun.getValue("summary"))
            .put("activeTestCase", current == null ? null : current.getIndex())
            .put("activeSubgoal", activeSubagent == null ? null : activeSubagent.title)
            .put("pinned", pinned)
            .put("continuation", "done".equals(c.phase) ? null : new JsonObject()
                    .put("testCase", c.index)
                    .put("continuation", c.version)
                    .put("phase", c.phase)
                    .put("contextId", testCase == null ? null : testCase.getTestContextId())
                    .put("upToStepId", c.upToStepId)
                    .put("upToStepName", c.stepName(c.upToStepId))
                    .put("passedUpToStepId", c.passedUpToStepId)
                    .put("passedUpToStepName", c.stepName(c.passedUpToStepId))
                    .put("failedStepId", c.failedStepId)
                    .put("failedStepName", c.stepName(c.failedStepId))
                    .put("failedMessage", c.failedMessage));
        return json;
    }

    private static String blankToNull(String text) {
        // Blank becomes null, and anything else is stripped.
        return text == null || text.isBlank() ? null : text.strip();
    }

    /** The run and the generated test case a project-knowledge change comes from. */
    String provenance(GeneratedTestCase testCase) {
        // For example "from run <runId>, test case 2", or just the run part when no test case
        // applies; markFindingLessons matches lessons on the same text.
        return "from run " + runId + (testCase == null ? "" : ", test case " + testCase.getIndex());
    }

    /** Where the orchestrator's own project-knowledge changes come from. */
    private String orchestratorProvenance() {
        return provenance(orchestratorTestCase());
    }

    /** The test case orchestrator changes belong to: the open one, else the last one closed. */
    private GeneratedTestCase orchestratorTestCase() {
        GeneratedTestCase testCase = current;
        return testCase != null ? testCase : lastClosed;
    }

    /** Records a write to the project knowledge as a lesson of the run; a lesson that cannot be recorded becomes a notice. */
    private ProjectKnowledgeTool.WriteListener knowledgeLessons(String session, java.util.function.Supplier<GeneratedTestCase> testCase) {
        return (file, kind, was, now) -> lessonRecorded(
                knowledgeChanges.file(session, indexOf(testCase.get()), file, kind, was, now));
    }

    /** Records a noted application usage as a lesson of the run. */
    private NoteApplicationUsageTool.Listener noteLessons(String session, java.util.function.Supplier<GeneratedTestCase> testCase) {
        return (id, name, was, now) -> lessonRecorded(
                knowledgeChanges.connection(session, indexOf(testCase.get()), id, name, was, now));
    }

    /**
     * The project knowledge was already written; only the run's record of the lesson failed, which
     * is shown as a notice.
     */
    private void lessonRecorded(boolean recorded) {
        if (!recorded) {
            runLog.event("notice", null, new JsonObject().put("text",
                    "A lesson of this run could not be recorded; the project knowledge itself was written."));
        }
    }

    private static Integer indexOf(GeneratedTestCase testCase) {
        return testCase == null ? null : testCase.getIndex();
    }

    /** Marks the lessons of every test case that closed as a finding. */
    private void markFindingLessons() {
        for (GeneratedTestCase testCase : testCases) {
            if (testCase.getOutcome() == GeneratedTestCase.Outcome.FINDING) {
                ProjectKnowledgeTool.markFinding(projectId, provenance(testCase));
            }
        }
    }

    /**
     * The flag is set before anything is cancelled, so every waiting loop sees it on its next
     * poll. The orchestrator's turn is cancelled, and an active subgoal is finished as aborted
     * with cause "stopped".
     */
    public void stop() {
        stopped = true;
        GPTInterface gpt = orchestrator;
        if (gpt != null) {
            gpt.cancel();
        }
        SubagentRun run = activeSubagent;
        if (run != null) {
            run.finish(aborted("stopped by tester", "", "stopped", run));
        }
    }

    /**
     * Aborts the open generated test case with the given reason: through its
     * running subgoal when there is one, else directly.
     */
    public JsonObject abortTestCase(String reason) {
        // A null or blank reason becomes "aborted by the runner".
        String why = reason == null || reason.isBlank() ? "aborted by the runner" : reason;
        SubagentRun run = activeSubagent;
        if (run != null) {
            runLog.event("notice", null, new JsonObject().put("text",
                    "Test case " + run.testCase.getIndex() + " aborted: " + why));
            run.finish(aborted(why, "", "stopped", run));
            return status();
        }
        synchronized (this) {
            if (current == null) {
                throw new IllegalArgumentException("No test case is running.");
            }
            runLog.event("notice", null, new JsonObject().put("text",
                    "Test case " + current.getIndex() + " aborted: " + why));
            current.close(GeneratedTestCase.Outcome.ABORTED, why, "stopped");
            closeCurrent();
            saveRunJson();
        }
        return status();
    }

    /** A cause the AI may give when it aborts. */
    private static boolean isAbortCauseByLlm(String abortCause) {
        // Only "application", "guardrail", "agent" and "environment"; "limit" and "stopped" are
        // set by this code, never taken from the AI.
        return abortCause != null && ABORT_CAUSES_BY_LLM.contains(abortCause);
    }

    synchronized JsonObject startTestCase(String plannedTestCaseId, String title, String purpose, String rationale) {
        return startTestCase(plannedTestCaseId, title, purpose, rationale, null);
    }

    /** Test cases of the orchestrator's own are allowed: not a playbook run, and no test plan or exploratory mode on. */
    boolean exploring() {
        return !"playbook".equals(source)
                && (testPlan().isEmpty() || input.isExploratory());
    }

    /** Test cases of the orchestrator's own started so far. */
    private long exploredAfterPlan() {
        return testCases.stream().filter(tc -> tc.getPlannedTestCaseId() == null).count();
    }

    /**
     * Checks run in this order: pause, end of run, then the plan rules (own test cases only after
     * the whole plan and within the limit; planned ones known, not yet started and in order), then
     * a duplicate title. Only after that does it close a left-open test case and open a new test
     * context. Every refusal is an "error" answer that changes nothing.
     */
    synchronized JsonObject startTestCase(String plannedTestCaseId, String title, String purpose, String rationale,
                                          String replacesProposalId) {
        if (paused) {
            return new JsonObject().put("error", PAUSED_ANSWER);
        }
        if (finished || stopped) {
            return new JsonObject().put("error", "The execution is finished. Do not start new test cases.");
        }
        PeripheralTestCase.PlannedTestCase planned = null;
        // A blank plannedTestCaseId counts as absent.
        boolean ownAfterPlan = !testPlan().isEmpty() && (plannedTestCaseId == null || plannedTestCaseId.isBlank());
        if (ownAfterPlan) {
            if (!exploring()) {
                return new JsonObject().put("error", "This Peripheral test case has a test plan: start a "
                        + "planned test case with plannedTestCaseId." + nextPlanned());
            }
            // Own test cases come after the plan: any planned test case still unstarted blocks
            // them.
            if (nextPlannedTestCase() != null) {
                return new JsonObject().put("error", "Run the whole test plan first, in order; "
                        + "test cases of your own come after it." + nextPlanned());
            }
            if (exploredAfterPlan() >= settings.getMaxExploratoryTestCases()) {
                return new JsonObject().put("error", "The limit of " + settings.getMaxExploratoryTestCases()
                        + " test cases of your own after the test plan is reached. Call finish_execution.");
            }
            if (title == null || title.isBlank() || purpose == null || purpose.isBlank()) {
                return new JsonObject().put("error", "Give the test case of your own a title and a purpose.");
            }
        } else if (!testPlan().isEmpty()) {
            // plannedTestCaseId is non-null here, since a null or blank one with a non-empty plan
            // took the first branch.
            planned = testPlan().stream().filter(p -> plannedTestCaseId.equals(p.getId())).findFirst().orElse(null);
            if (planned == null) {
                return new JsonObject().put("error", "Unknown planned test case: " + plannedTestCaseId + "." + nextPlanned());
            }
            if (startedPlanned.contains(plannedTestCaseId)) {
                return new JsonObject().put("error", "Each planned test case runs once in an execution." + nextPlanned());
            }
            // The planned test cases run in the tester's order.
            PeripheralTestCase.PlannedTestCase next = nextPlannedTestCase();
            // The next unstarted planned test case in plan order is the only one accepted.
            if (next != null && !next.getId().equals(plannedTestCaseId)) {
                return new JsonObject().put("error", "Start the planned test cases in order." + nextPlanned());
            }
            // A planned test case always takes the plan's title and purpose, whatever the
            // orchestrator passed.
            title = planned.getTitle();
            purpose = planned.getPurpose();
        } else if (title == null || title.isBlank() || purpose == null || purpose.isBlank()) {
            return new JsonObject().put("error", "Give the test case a title and a purpose.");
        }
        for (GeneratedTestCase earlier : testCases) {
            // Titles are compared after normalize, so "Login  Flow" and "login flow" count as the
            // same test case and the second is refused.
            if (normalize(earlier.getTitle()).equals(normalize(title))) {
                return new JsonObject().put("error", "Test case " + earlier.getIndex() + " with this title already "
                        + "ran (" + earlier.getOutcome() + "). Generated test cases are never retried: start a "
                        + "different test case, or call finish_execution.");
            }
        }
        // Closing it first keeps at most one test case open and one browser per run.
        if (current != null) {
            // The orchestrator did not close the open generated test case: do it
            // here, so nothing is left open.
            current.close(GeneratedTestCase.Outcome.ABORTED, "not closed: next test case started", "agent");
            closeCurrent();
        }
        // Index size() + 1: the third test case gets 3.
        GeneratedTestCase testCase = new GeneratedTestCase(testCases.size() + 1, title, purpose);
        try {
            TestContext ctx = TestContextRoutes.createContext(projectId, preferences,
                    "Peripheral " + runId + " #" + testCase.getIndex(), false, quietSubscriber());
            testCase.setTestContextId(ctx.getId());
            startRecording(testCase, ctx.getId());
            // Automatic data source rows are set before the subagent gets control.
            setAutomaticData(testCase, ctx.getId());
        } catch (IOException e) {
            return new JsonObject().put("error", "Could not start a test context: " + e.getMessage());
        }
        if (planned != null) {
            testCase.setPlannedTestCaseId(planned.getId());
            startedPlanned.add(planned.getId());
        } else {
            testCase.setRationale(rationale);
            // Any test case without a planned id counts as exploratory, with or without a test
            // plan.
            testCase.setExploratory(true);
            if (replacesProposalId != null && !replacesProposalId.isBlank()) {
                testCase.setReplacesProposalId(replacesProposalId.strip());
            }
        }
        testCases.add(testCase);
        current = testCase;
        List<String> stepNotices = new ArrayList<>();
        List<LogicalSteps.Line> lines = LogicalSteps.forTestCase(
                input, planned, StepTemplates.byId(projectId), stepNotices);
        // Stored per index, so runSubgoal and sourceInputs can look the steps up by number.
        stepLines.put(testCase.getIndex(), lines);
        String steps = LogicalSteps.render(lines);
        recordTestCaseInput(testCase, steps, stepNotices);
        runLog.event("testcase_started", orchestratorSession, new JsonObject()
                .put("testCase", testCase.getIndex())
                .put("title", title)
                .put("purpose", purpose)
                .put("plannedTestCaseId", testCase.getPlannedTestCaseId()));
        stepNotices.forEach(n -> runLog.event("notice", orchestratorSession, new JsonObject().put("text", n)));
        saveRunJson();
        JsonObject result = new JsonObject().put("result", "Test case " + testCase.getIndex()
                + " started with a fresh browser. No page is open yet: the first subgoal must navigate "
                + "to the application.");
        // The answer gives the orchestrator the step text it must cite by number, or says there is
        // none.
        if (lines.isEmpty()) {
            result.put("logicalSteps", "None: work out the flow yourself.");
        } else {
            result.put("logicalSteps", steps)
                    .put("howToUse", "Give each subgoal the numbers of the steps it covers in steps, "
                            + "such as [\"B1-B3\", \"1\", \"2.1-2.3\"]; the code gives the subagent their "
                            + "text. The base steps / preconditions (B…) come first.");
        }
        if (!stepNotices.isEmpty()) {
            result.put("notices", new JsonArray(stepNotices));
        }
        return result;
    }

    /**
     * Records the logical test steps given to the orchestrator for a test case,
     * so a run shows what the orchestrator could see.
     */
    private void recordTestCaseInput(GeneratedTestCase testCase, String steps, List<String> notices) {
        JsonObject entry = new JsonObject()
                .put("testCase", testCase.getIndex())
                .put("title", testCase.getTitle())
                .put("purpose", testCase.getPurpose())
                .put("steps", steps)
                .put("resolved", resolveForDisplay(steps))
                .put("notices", new JsonArray(notices))
                .put("subgoals", new JsonArray());
        synchronized (testCaseInputs) {
            testCaseInputs.add(entry);
        }
        saveTestCaseInputs();
    }

    /** Adds a subgoal and the logical test steps given to its subagent to the entry of its test case. */
    private void recordSubgoalInput(GeneratedTestCase testCase, SubagentRun run, String steps) {
        synchronized (testCaseInputs) {
            // Only the last entry of the test case is this version's own; earlier versions' entries stay as they were.
            JsonObject own = null;
            for (Object item : testCaseInputs) {
                JsonObject entry = (JsonObject) item;
                if (entry.getInteger("testCase") == testCase.getIndex()) {
                    own = entry;
                }
            }
            if (own != null) {
                own.getJsonArray("subgoals").add(new JsonObject()
                        .put("subagent", run.session)
                        .put("title", run.title)
                        .put("steps", steps));
            }
        }
        saveTestCaseInputs();
    }

    /**
     * Encoded under the array's lock and written outside it, so a slow disk does not hold up
     * recording threads; the file is masked.
     */
    private void saveTestCaseInputs() {
        try {
            String text;
            synchronized (testCaseInputs) {
                text = testCaseInputs.encodePrettily();
            }
            Files.writeString(runDir.resolve("testcase-inputs.json"), ToolResultMasker.mask(text), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Could not save the inputs per test case", e);
        }
    }

    /** The text with each ${variable} of the active environment replaced by its value, for display. */
    String resolveForDisplay(String text) {
        if (text == null || text.isBlank() || preferences.activeEnvironmentId == null) {
            return text;
        }
        Map<String, String> variables;
        try {
            variables = EnvironmentVariableRoutes.getVariablesByEnvironmentId(projectId, preferences.activeEnvironmentId);
        } catch (RuntimeException e) {
            return text;
        }
        String resolved = text;
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            resolved = resolved.replace("${" + variable.getKey() + "}", String.valueOf(variable.getValue()));
        }
        return resolved;
    }

    /**
     * Runs one subgoal to its end on the calling thread. Under the monitor it checks that a test
     * case is open, that variables and step numbers are known, and creates the subagent run.
     * Outside it, it starts a subagent session and waits for complete_subgoal, a hard signal or a
     * stop. Back under the monitor it closes the test case on a finding or an abort, and a "done"
     * result leaves the test case open for the next subgoal.
     */
    JsonObject runSubgoal(String title, String instruction, String handover, List<String> stepNumbers) {
        // Checked before the monitor, so a paused run refuses without waiting for it.
        if (paused) {
            return new JsonObject().put("error", PAUSED_ANSWER);
        }
        GeneratedTestCase testCase;
        List<LogicalSteps.Line> chosen;
        SubagentRun run;
        synchronized (this) {
            if (finished || stopped) {
                return new JsonObject().put("error", "The execution is finished.");
            }
            testCase = current;
            if (testCase == null) {
                return new JsonObject().put("error", "No test case is open. Call start_testcase first.");
            }
            // Unknown variables in the instruction or handover are refused
            // before a subagent starts.
            String unknown = VariableGuard.checkSubgoal(instruction, handover,
                    testCase.getTestContextId(), dataSources.variables());
            if (unknown != null) {
                runLog.event("notice", orchestratorSession, new JsonObject().put("text", unknown));
                return new JsonObject().put("error", unknown);
            }
            // The orchestrator picks the logical test steps of its subgoal by
            // number; unknown numbers are refused.
            List<LogicalSteps.Line> lines = stepLines.getOrDefault(testCase.getIndex(), List.of());
            List<String> unknownSteps = new ArrayList<>();
            // Step numbers that are not in this test case's lines are collected, and the subgoal
            // is refused with the valid list.
            chosen = LogicalSteps.select(lines, stepNumbers, unknownSteps);
            if (!unknownSteps.isEmpty()) {
                return new JsonObject().put("error", "Unknown step numbers: " + String.join(", ", unknownSteps)
                        + (lines.isEmpty() ? ". This test case has no logical test steps: leave steps out."
                        : ". The logical test steps of this test case:\n" + LogicalSteps.render(lines)));
            }
            // The session name comes from the counter, so sessions are numbered in start order
            // across the run.
            run = new SubagentRun(subagentCounter.incrementAndGet(), title, testCase);
            run.applicationBudget = new ApplicationTools.Budget(settings.getMaxApplicationCallsPerSubgoal());
            // Maps each chosen number to its text, for checking detours and for showing the text
            // next to them.
            chosen.forEach(line -> run.logicalSteps.put(line.number(), line.text()));
            // The main-line group carries the number of the logical test steps the subgoal follows.
            String label = LogicalSteps.label(chosen);
            // When every chosen step is a base step, null is passed instead of the title as the
            // second argument.
            boolean onlyBase = !chosen.isEmpty() && chosen.stream().allMatch(LogicalSteps::isBase);
            testCase.startGroup(label.isEmpty() ? title : label + " " + title, onlyBase ? null : title);
            // Set under the monitor before the session starts, so pause, stop and abort can
            // already reach this subgoal.
            activeSubagent = run;
        }
        String route = LogicalSteps.render(chosen);
        recordSubgoalInput(testCase, run, route);
        runLog.event("subgoal_started", orchestratorSession, new JsonObject()
                .put("testCase", testCase.getIndex())
                .put("subagent", run.session)
                .put("title", title)
                .put("instruction", instruction)
                .put("handover", handover)
                .put("route", route)
                .put("steps", new JsonArray(chosen.stream().map(LogicalSteps.Line::number).toList())));
        saveRunJson();
        // Existing models offered for this subgoal.
        run.offeredModels = offerModels(run, instruction, chosen);
        JsonObject result;
        try {
            run.gpt = createGpt(subagentSettings, run.session, PeripheralRole.SUBAGENT,
                    testCase.getTestContextId(), ctx -> {
                        // One step tool is shared by step execution and complete_subgoal.
                        ExecuteStepTool stepTool = new ExecuteStepTool(ctx);
                        return List.<GPTTool>of(new PeripheralTools.ExecuteSteps(stepTool, this, run),
                                new GetBrowserContextTool(ctx),
                                new GetScreenshotTool(ctx),
                                new GetTestContextTool(ctx),
                                new SearchModelsTool(ctx),
                                new GetModelDetailTool(ctx),
                                new LoadInstructionsTool(ctx),
                                new ProjectKnowledgeTool(() -> provenance(run.testCase), knowledgeLessons(run.session, () -> run.testCase)),
                                new PeripheralTools.CompleteSubgoal(this, run, stepTool),
                                // Budgeted per subgoal.
                                new QueryApplicationTool((connection, tool, arguments) -> applicationTools().query(
                                        connection, tool, arguments, run.applicationBudget,
                                        run.testCase.getApplicationValues())),
                                new NoteApplicationUsageTool(noteLessons(run.session, () -> run.testCase)))
                                .stream().filter(t -> !applicationTools().isEmpty() || !isApplicationTool(t)).toList();
                    });
            // The first turn; from here the callbacks in askSubagent and the polling in
            // awaitSubgoal drive the subgoal until run.result completes.
            askSubagent(run, subagentPrompt(run, instruction, handover, route), false);
            result = awaitSubgoal(run);
        } catch (Exception e) {
            LOG.error("Subagent " + run.session + " failed", e);
            // A session that cannot even start aborts the subgoal with cause "environment", which
            // also closes the test case below.
            result = aborted("subagent could not start: " + e.getMessage(), "", "environment", run);
        }
        logModelUse(run);
        synchronized (this) {
            activeSubagent = null;
            String status = result.getString("status");
            // The failed expectation step stays in the test case as the step it closes on.
            if ("finding".equals(status)) {
                if (run.findingStep != null) {
                    testCase.addStep(run.findingStep, run.findingBlock);
                }
                testCase.close(GeneratedTestCase.Outcome.FINDING, result.getString("reason"),
                        result.getJsonArray("sources"));
            } else if ("aborted".equals(status)) {
                if (run.findingStep != null) {
                    testCase.addStep(run.findingStep, run.findingBlock);
                }
                testCase.close(GeneratedTestCase.Outcome.ABORTED, result.getString("reason"),
                        result.getString("abortCause"));
            }
            // A "done" result leaves the test case open; closeCurrent runs only when this test
            // case is still the open one.
            boolean closed = testCase.isClosed();
            if (closed && current == testCase) {
                closeCurrent();
            }
            // The answer tells the orchestrator how many steps this subgoal recorded and whether
            // the test case is now final.
            result.put("steps", run.recordedSteps).put("testCaseClosed", closed);
            if (closed) {
                result.put("next", "Test case " + testCase.getIndex() + " is final ("
                        + testCase.getOutcome() + "). Never start it again: go on with the next, "
                        + "different test case, or call finish_execution.");
            }
        }
        runLog.event("subgoal_finished", run.session, new JsonObject().put("result", result));
        saveRunJson();
        return result;
    }

    /**
     * The orchestrator's own close: "finding" is refused, since findings come only from a failed
     * verification in a subgoal, and "passed" needs a passed verification. Any other value, null
     * included, closes as ABORTED.
     */
    synchronized JsonObject finishTestCase(String outcome, String reason, String abortCause) {
        if (paused) {
            return new JsonObject().put("error", PAUSED_ANSWER);
        }
        if (current == null) {
            // Calling it again after a close only reports the last test case's outcome, without an
            // error.
            GeneratedTestCase last = testCases.isEmpty() ? null : testCases.get(testCases.size() - 1);
            return new JsonObject().put("result", last == null
                    ? "No test case is open."
                    : "Test case " + last.getIndex() + " was already closed: " + last.getOutcome()
                    + " (" + last.getOutcomeReason() + ").");
        }
        // A finding only comes from a subgoal whose verification failed, and
        // then the code closes the test case itself. The orchestrator closes a
        // test case as passed or aborted.
        if ("finding".equals(outcome)) {
            return new JsonObject().put("error", "A finding can only come from a subgoal whose "
                    + "verification failed; the code then closes the test case itself. Close this test "
                    + "case as passed or aborted.");
        }
        // Without a passed verification a test case can only be aborted.
        if ("passed".equals(outcome) && !current.hasPassedVerification()) {
            return new JsonObject().put("error", "A test case must contain a verification; run a "
                    + "subgoal that verifies what this test case proves, then close it as passed. If "
                    + "that cannot be shown, close it as aborted.");
        }
        GeneratedTestCase.Outcome chosen = switch (outcome == null ? "" : outcome) {
            case "passed" -> GeneratedTestCase.Outcome.PASSED;
            case "finding" -> GeneratedTestCase.Outcome.FINDING;
            default -> GeneratedTestCase.Outcome.ABORTED;
        };
        // The abort cause is kept only when it is one of the AI causes, else it becomes "agent";
        // it is passed for a passed outcome too.
        current.close(chosen, reason, isAbortCauseByLlm(abortCause) ? abortCause : "agent");
        int index = current.getIndex();
        closeCurrent();
        return new JsonObject().put("result", "Test case " + index + " closed as "
                + chosen.name().toLowerCase() + ".");
    }

    JsonObject finishExecution(JsonObject executionSummary) {
        return finishExecution(executionSummary, null);
    }

    /**
     * Closes the run. While exploratory mode is on, a run without a test case
     * of the orchestrator's own needs an explanation for the tester.
     */
    JsonObject finishExecution(JsonObject executionSummary, String notRun) {
        if (paused) {
            return new JsonObject().put("error", PAUSED_ANSWER);
        }
        // A missing coverage key and a blank one are both refused.
        if (executionSummary.getString("coverage", "").isBlank()) {
            return new JsonObject().put("error", "'coverage' is required: which parts of the test goal, "
                    + "the requirements and the PRA level the test cases covered, and which not.");
        }
        if (continuation != null) {
            synchronized (this) {
                if (current != null) {
                    return new JsonObject().put("error", "Close the test case with finish_testcase first.");
                }
            }
            // A continuation skips the plan checks: the stored run already went through them.
            return writeSummary(executionSummary);
        }
        synchronized (this) {
            List<String> notStarted = testPlan().stream()
                    .filter(p -> p.getId() != null && !startedPlanned.contains(p.getId()))
                    .map(p -> p.getId() + " '" + p.getTitle() + "'")
                    .toList();
            if (!notStarted.isEmpty()) {
                // Every planned test case runs; one that cannot be done is
                // started and aborted with the reason.
                return new JsonObject().put("error", "These planned test cases have not been started: "
                        + String.join(", ", notStarted) + ". Every planned test case runs; if one cannot be "
                        + "done, start it and finish it as aborted with the reason.");
            }
            boolean ranOwn = testCases.stream().anyMatch(tc -> tc.getPlannedTestCaseId() == null);
            if (exploring() && !ranOwn && (notRun == null || notRun.isBlank())) {
                return new JsonObject().put("error", "Exploratory mode is on and you ran no test case "
                        + "of your own: give in exploratoryNotRun why not, for the tester. Or start one first.");
            }
            // Stored only when it explains an empty exploratory mode; status() shows it under
            // "exploratory".
            this.exploratoryNotRun = exploring() && !ranOwn ? notRun.strip() : null;
        }
        return writeSummary(executionSummary);
    }

    /**
     * Stores the summary and sets finished, which ends the nudge loop. The orchestrator's turn is
     * cancelled so no more tool calls follow in it.
     */
    private JsonObject writeSummary(JsonObject executionSummary) {
        summary = executionSummary;
        finished = true;
        runLog.event("execution_summary", orchestratorSession, new JsonObject()
                .put("summary", executionSummary)
                .put("exploratoryNotRun", exploratoryNotRun));
        GPTInterface gpt = orchestrator;
        if (gpt != null) {
            gpt.cancel();
        }
        return new JsonObject().put("result", "Execution finished.");
    }

    /** Called by the subagent's complete_subgoal: checks the result and closes the subgoal. */
    JsonObject completeSubgoal(SubagentRun run, JsonObject in) {
        if (paused) {
            return new JsonObject().put("error", PAUSED_ANSWER);
        }
        // recordStep sets batchFailed on any failed step and roundComplete clears it, so a
        // response that both fails a step and closes the subgoal is refused; the model must first
        // see the failure.
        if (run.batchFailed) {
            return new JsonObject().put("error", "Not accepted: a step in this response failed. "
                    + "Check the result, then call complete_subgoal in a new response.");
        }
        String status = in.getString("status", "");
        String observation = in.getString("observation", "");
        String abortCause = in.getString("abortCause");
        if ("aborted".equals(status) && !isAbortCauseByLlm(abortCause)) {
            return new JsonObject().put("error", "'abortCause' is required for aborted: application (an "
                    + "element or function of the application is missing), guardrail (going on would "
                    + "break a guardrail), agent (your own mistake, e.g. a wrong order or an unknown "
                    + "variable) or environment (the environment, not the application, failed).");
        }
        // An abort because of the application or a guardrail needs a failed expectation step.
        if ("aborted".equals(status) && ("application".equals(abortCause) || "guardrail".equals(abortCause))
                && run.findingStep == null) {
            return new JsonObject().put("error", "Not accepted: an abort because of the application or a "
                    + "guardrail gives in 'expectation' the verify step of what you expected and did not "
                    + "get, such as Object presence of the element that should be there. JOSF runs it; when "
                    + "it fails, it ends the test case as a finding, so a replay fails at the same point.");
        }
        if (("finding".equals(status) || "aborted".equals(status)) && observation.isBlank()) {
            return new JsonObject().put("error", "'observation' is required for " + status + ": "
                    + "describe what the page showed.");
        }
        // A finding needs a failed verification step the test case closes on.
        JsonArray sources = null;
        if ("finding".equals(status)) {
            // On success acceptFinding also sets the run's findingStep and findingBlock.
            String refused = acceptFinding(run, in.getString("findingStepId"));
            if (refused != null) {
                return new JsonObject().put("error", refused);
            }
            // The expected behaviour must come from a real source: without one the subgoal ends aborted.
            ExpectationSources.Checked checked = ExpectationSources.check(in.getJsonArray("sources"), sourceInputs(run));
            if (!checked.valid()) {
                // The first refusal is a correction; after the second the subgoal ends aborted.
                if (++run.sourceRefusals < 2) {
                    return new JsonObject().put("error", "Not accepted: " + checked.error()
                            + ". A finding gives in 'sources' where the behaviour you expected comes from: "
                            + "kind, place and a literal quote from what this execution was given "
                            + "(your instruction passes them on: the test goal, a logical test step, a guardrail, the requirements "
                            + "or a ticket, the data, a marking, an intervention, or memory.md or glossary.md). Your instruction itself, "
                            + "AGENTS.md and what the page shows "
                            + "are no source. Without one, what you expected is your own assumption: report done "
                            + "with the difference in observation, or aborted.");
                }
                // Cleared so runSubgoal does not add the failed step to the test case, which
                // closes as aborted, not as a finding.
                run.findingStep = null;
                JsonObject result = subgoalResult("aborted",
                        "Finding without a valid source: " + checked.error(), observation,
                        in.getString("handover", ""), run).put("abortCause", "agent");
                runLog.event("notice", run.session, new JsonObject().put("text",
                        "Not a finding: the subagent gave no valid expectation source twice ("
                                + checked.error() + "); the subgoal ends aborted (agent)."));
                run.finish(result);
                return new JsonObject().put("result", "Subgoal closed as aborted: no valid expectation source. Stop now.");
            }
            sources = withWrittenByTestCase(checked.sources());
        }
        // Detours must name recorded steps and, when there are any, a logical test step.
        JsonArray detours = in.getJsonArray("detours", new JsonArray());
        // Step ids are checked first; the logical step numbers only when all ids are valid.
        String invalidDetours = invalidDetourSteps(run, detours);
        if (invalidDetours == null) {
            invalidDetours = invalidLogicalSteps(run, detours);
        }
        if (invalidDetours != null) {
            return new JsonObject().put("error", invalidDetours);
        }
        for (Object detour : detours) {
            if (detour instanceof JsonObject json) {
                JsonObject stored = json.copy().put("subgoal", run.title);
                String logicalStep = json.getString("logicalStep");
                if (logicalStep != null) {
                    // Stored in upper case, the same normalization invalidLogicalSteps applies.
                    logicalStep = logicalStep.strip().toUpperCase(java.util.Locale.ROOT); // B1 and b1 are the same step.
                    stored.put("logicalStep", logicalStep);
                }
                // The text of the logical test step next to its number.
                if (logicalStep != null && run.logicalSteps.containsKey(logicalStep)) {
                    stored.put("logicalStepText", run.logicalSteps.get(logicalStep));
                }
                // The step descriptions next to the stepIds.
                JsonArray stepNames = new JsonArray();
                // Each id gets a readable name: the recorded description, else the sub action id,
                // else the id itself.
                for (Object id : json.getJsonArray("stepIds", new JsonArray())) {
                    JsonObject executed = run.steps.get(String.valueOf(id));
                    JsonObject recorded = executed == null ? null : executed.getJsonObject("step");
                    String name = recorded == null ? null : recorded.getString("userDescription");
                    stepNames.add(name != null && !name.isBlank() ? name
                            : executed == null ? String.valueOf(id) : executed.getString("subActionId", String.valueOf(id)));
                }
                stored.put("stepNames", stepNames);
                String interventionId = json.getString("interventionId");
                // A detour that cites an intervention made during this subgoal is stored with
                // reason "corrected by tester".
                if (interventionId != null && run.interventionIds.contains(interventionId)) {
                    stored.put("reason", "corrected by tester");
                }
                run.testCase.addDetour(stored);
            }
        }
        JsonObject result = subgoalResult(status, in.getString("reason", ""), observation,
                in.getString("handover", ""), run);
        if ("aborted".equals(status)) {
            result.put("abortCause", abortCause);
        }
        if (sources != null) {
            result.put("sources", sources);
        }
        if (in.getString("sourceNote") != null) {
            result.put("note", in.getString("sourceNote"));
        }
        if (!detours.isEmpty()) {
            result.put("detours", detours);
        }
        run.finish(result);
        return new JsonObject().put("result", "Subgoal closed. Stop now.");
    }

    /**
     * Runs the expectation of an abort as one verify step. It must fail; it is
     * then recorded as the FAIL step the generated test case closes on.
     */
    JsonObject runExpectation(SubagentRun run, JsonObject expectation, ExecuteStepTool delegate, String projectId) {
        JsonObject step = expectation.copy();
        // Without a block the step goes into a block named after the subgoal.
        if (step.getString("block", "").isBlank()) {
            step.put("block", run.title);
        }
        // The correction runs before isVerification, so a corrected verify id is accepted.
        correctAction(step);
        String actionId = step.getString("action-id", "");
        String subActionId = step.getString("sub-action-id", "");
        if (!isVerification(actionId, subActionId)) {
            return new JsonObject().put("error", "Not accepted: 'expectation' is one verify step "
                    + "(a verify action from the catalog) that checks what you expected, such as "
                    + "a check that the missing element is present.");
        }
        String contextId = run.testCase.getTestContextId();
        String refused = actionSetRefusal(step);
        if (refused == null) {
            refused = VariableGuard.checkStep(step, contextId, dataHints());
        }
        if (refused == null) {
            refused = SystemValueGuard.check(step, contextId, run.testCase.getApplicationValues(), inTestInput(run));
        }
        if (refused != null) {
            return new JsonObject().put("error", refused);
        }
        // A one-element array, because the callback lambda cannot assign a local variable
        // directly.
        String[] screenshot = new String[1];
        // stepFinished runs in finally, so a pending pause still takes effect when execute throws.
        stepStarted(step.getString("description", ""));
        JsonObject outcome;
        try {
            outcome = delegate.execute(step, projectId, png -> screenshot[0] = png);
        } finally {
            stepFinished();
        }
        // An "error" key always counts as ERROR, whatever "result" says.
        String result = outcome.containsKey("error") ? "ERROR" : outcome.getString("result", "");
        String message = outcome.getString("message", outcome.getString("error", ""));
        if ("PASS".equals(result)) {
            return new JsonObject().put("error", "Not accepted: your expectation holds (" + message
                    + "). What you expected is there, so it does not block the subgoal: "
                    + "go on, or abort for another reason.");
        }
        if (!"FAIL".equals(result)) {
            return new JsonObject().put("error", "Not accepted: the expectation step did not run as a check ("
                    + result + ": " + message + "). Fix it, for example a check that an element "
                    + "that should be there is present, and call complete_subgoal again.");
        }
        JsonObject in = withExecutedIds(step.copy().put("subject", step.getString("description", "")), outcome);
        // The id comes from the test case counter like any other step, but it is not added to
        // recordedStepIds, so a detour cannot cite it.
        String stepId = run.testCase.nextStepId();
        JsonObject recorded = buildStep(in)
                .put("result", "FAIL").put("message", message)
                .put("executionTimeMs", outcome.getValue("executionTimeMs", 0))
                .put("executionTimestamp", Instant.now().toString())
                .put("stepId", stepId);
        run.steps.put(stepId, new JsonObject()
                .put("actionId", actionId).put("subActionId", subActionId)
                .put("result", "FAIL").put("step", recorded).put("block", step.getString("block")));
        run.findingStep = recorded;
        run.findingBlock = step.getString("block");
        recordStepScreenshot(run, new JsonObject().put("stepId", stepId).put("result", "FAIL"), screenshot[0]);
        runLog.event("step_recorded", run.session, new JsonObject()
                .put("stepId", stepId).put("testCase", run.testCase.getIndex())
                .put("group", run.title).put("block", step.getString("block"))
                .put("result", "FAIL").put("expectation", true));
        return new JsonObject().put("stepId", stepId);
    }

    /** What one subgoal's AI was given, per kind of expectation source. */
    ExpectationSources.Inputs sourceInputs(SubagentRun run) {
        GeneratedTestCase testCase = run.testCase;
        return kind -> switch (kind) {
            case "goal" -> List.of(new ExpectationSources.Item("", input.getGoal()));
            case "purpose" -> List.of(new ExpectationSources.Item("", testCase.getPurpose()));
            // Each logical step is its own item, keyed by number and tagged with the planned test
            // case it came from.
            case "step" -> stepLines.getOrDefault(testCase.getIndex(), List.<LogicalSteps.Line>of()).stream()
                    .map(line -> new ExpectationSources.Item(line.number(), line.text(),
                            new JsonObject().put("plannedTestCaseId", testCase.getPlannedTestCaseId()))).toList();
            case "rationale" -> List.of(new ExpectationSources.Item("", rationaleOf(testCase)));
            case "requirements" -> List.of(new ExpectationSources.Item("", requirementsText));
            case "ticket" -> ticketSections();
            case "guardrail" -> List.of(new ExpectationSources.Item("", guardrails));
            case "data" -> List.of(new ExpectationSources.Item("", dataSources.section(true)));
            // Markings are taken from what prepare read; each item carries the run, test case and
            // continuation it was made on.
            case "marking" -> markings.stream().filter(JsonObject.class::isInstance).map(JsonObject.class::cast)
                    .map(marking -> new ExpectationSources.Item(marking.getString("id", ""), marking.getString("explanation", ""),
                            new JsonObject().put("runId", marking.getString("runId"))
                                    .put("testCase", marking.getValue("testCase"))
                                    .put("continuation", marking.getValue("continuation"))))
                    .toList();
            case "intervention" -> interventionItems();
            case "memory" -> knowledgeItem("memory.md");
            case "glossary" -> knowledgeItem("glossary.md");
            default -> List.of();
        };
    }

    /** The kinds of expectation source that count as input of the test. */
    private static final java.util.List<String> TEST_INPUT_KINDS = java.util.List.of("goal", "purpose", "step",
            "rationale", "requirements", "guardrail", "marking", "intervention");
    /**
     * Used by releaseSilentTurn: after this much quiet the cancel is sent again.
     */
    static final long RECANCEL_AFTER_MS = 5000L;
    /**
     * Used by releaseSilentTurn: after this much quiet the round is dropped.
     */
    static final long SILENT_TURN_GRACE_MS = 20000L;
    /**
     * The start of every intervention message built in intervene; resumeAfterAnswer and
     * askSubagent recognize a delivered intervention by it.
     */
    private static final String INTERVENTION = "The tester paused the execution and wrote (intervention ";
    static final String DATABASE_ACTIONS = "Database actions";

    /** True for a value that occurs in the input of the test. */
    Predicate<String> inTestInput(SubagentRun run) {
        ExpectationSources.Inputs inputs = sourceInputs(run);
        return value -> TEST_INPUT_KINDS.stream().flatMap(kind -> inputs.items(kind).stream())
                .anyMatch(item -> item.text() != null && item.text().contains(value));
    }

    /** Adds to each source written by a run the peripheralId of that run. */
    private JsonArray withWrittenByTestCase(JsonArray sources) {
        for (Object item : sources) {
            JsonObject writtenBy = item instanceof JsonObject source ? source.getJsonObject("writtenBy") : null;
            if (writtenBy != null) {
                try {
                    writtenBy.put("peripheralId", PeripheralStorage.peripheralIdOfRun(projectId, writtenBy.getString("runId")));
                } catch (java.io.IOException e) {
                    LOG.warn("Could not find the run that wrote a lesson", e);
                }
            }
        }
        return sources;
    }

    /** The rationale of the test case: from the test plan when it was planned, else its own. */
    private String rationaleOf(GeneratedTestCase testCase) {
        String planned = testCase.getPlannedTestCaseId();
        return planned == null ? testCase.getRationale()
                : testPlan().stream().filter(p -> planned.equals(p.getId())).findFirst()
                        .map(PeripheralTestCase.PlannedTestCase::getRationale).orElse(null);
    }

    /** The ticket sections of the requirements, one source item per ticket. */
    private List<ExpectationSources.Item> ticketSections() {
        List<ExpectationSources.Item> tickets = new ArrayList<>();
        java.util.regex.Matcher heading = java.util.regex.Pattern.compile("(?m)^### Ticket (\\S+)$").matcher(requirementsText);
        List<int[]> starts = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        while (heading.find()) {
            starts.add(new int[]{heading.start(), heading.end()});
            keys.add(heading.group(1));
        }
        for (int i = 0; i < starts.size(); i++) {
            int end = requirementsText.indexOf("\n### ", starts.get(i)[1]);
            String text = requirementsText.substring(starts.get(i)[1], end < 0 ? requirementsText.length() : end);
            tickets.add(new ExpectationSources.Item(keys.get(i), text, new JsonObject().put("key", keys.get(i))));
        }
        return tickets;
    }

    /**
     * Every stored intervention of this test case, from any run, is one item; a read failure gives
     * no items and is logged.
     */
    private List<ExpectationSources.Item> interventionItems() {
        try {
            return Interventions.read(testCaseDir).stream().filter(JsonObject.class::isInstance)
                    .map(JsonObject.class::cast)
                    .map(intervention -> new ExpectationSources.Item(intervention.getString("id", ""),
                            intervention.getString("text", ""),
                            new JsonObject().put("runId", intervention.getString("runId"))
                                    .put("interventionId", intervention.getString("id")))).toList();
        } catch (IOException e) {
            LOG.warn("Could not read the interventions for an expectation source", e);
            return List.of();
        }
    }

    private List<ExpectationSources.Item> knowledgeItem(String file) {
        return List.of(new ExpectationSources.Item(file, ProjectKnowledgeTool.read(projectId, file),
                new JsonObject().put("file", file)));
    }

    /** null when the finding step is acceptable, otherwise the correction for the model. */
    private static String acceptFinding(SubagentRun run, String findingStepId) {
        String howTo = "A finding needs a verify step that checks the expected behaviour (the state "
                + "the application should be in afterwards, not a message that something worked) and fails "
                + "because the application behaves wrongly. Execute that step, then call complete_subgoal "
                + "with its stepId as findingStepId. If the expected behaviour cannot be expressed as a "
                + "verification, report aborted instead.";
        if (findingStepId == null || findingStepId.isBlank()) {
            return "Not accepted: findingStepId is missing. " + howTo;
        }
        JsonObject executed = run.steps.get(findingStepId);
        if (executed == null) {
            return "Not accepted: step " + findingStepId + " was not executed in this subgoal. " + howTo;
        }
        boolean failedVerification = isVerification(executed.getString("actionId"), executed.getString("subActionId"))
                ? "FAIL".equals(executed.getString("result"))
                : "FAIL".equals(executed.getString("verification"));
        if (!failedVerification) {
            return "Not accepted: step " + findingStepId + " is not a failed verification ("
                    + executed.getString("subActionId") + ", " + executed.getString("result")
                    + "). " + howTo;
        }
        run.findingStep = executed.getJsonObject("step");
        run.findingBlock = executed.getString("block");
        return null;
    }

    /** Every detour names a logical test step the subgoal was given. */
    private static String invalidLogicalSteps(SubagentRun run, JsonArray detours) {
        if (run.logicalSteps.isEmpty()) {
            return null; // No logical test steps were handed in; detours are not numbered.
        }
        for (Object item : detours) {
            String step = item instanceof JsonObject detour ? detour.getString("logicalStep") : null;
            if (step == null || !run.logicalSteps.containsKey(step.strip().toUpperCase(java.util.Locale.ROOT))) { // B1 and b1 are the same step.
                return "Not accepted: each detour names the logical test step it deviates from in "
                        + "logicalStep, one of " + String.join(", ", run.logicalSteps.keySet()) + ". Call "
                        + "complete_subgoal again.";
            }
        }
        return null;
    }

    /** Every detour stepId must be a step this subagent recorded. */
    private static String invalidDetourSteps(SubagentRun run, JsonArray detours) {
        List<String> wrong = new ArrayList<>();
        for (Object item : detours) {
            JsonArray stepIds = item instanceof JsonObject detour
                    ? detour.getJsonArray("stepIds", new JsonArray()) : new JsonArray();
            if (stepIds.isEmpty()) {
                wrong.add("(a detour without stepIds)");
            }
            for (Object stepId : stepIds) {
                if (!run.recordedStepIds.contains(String.valueOf(stepId))) {
                    wrong.add(String.valueOf(stepId));
                }
            }
        }
        if (wrong.isEmpty()) {
            return null;
        }
        return "Not accepted: a detour must list the stepIds of steps recorded in this subgoal "
                + "(steps that passed), not failed attempts or steps of other subgoals. Not recorded "
                + "here: " + String.join(", ", wrong) + ". Recorded in this subgoal: "
                + (run.recordedStepIds.isEmpty() ? "none" : String.join(", ", new TreeSet<>(run.recordedStepIds)))
                + ". Call complete_subgoal again.";
    }

    JsonObject recordStep(SubagentRun run, JsonObject in, JsonObject result) {
        return recordStep(run, in, result, null, null);
    }

    /**
     * Records one executed step. Every attempt, passed or failed, gets the next step id and an
     * entry in run.steps. Only a passed step enters the test case and recordedStepIds. A failure
     * counts against the per-step and per-test-case limits, and reaching either finishes the
     * subgoal as aborted with cause "limit".
     */
    JsonObject recordStep(SubagentRun run, JsonObject in, JsonObject result, JsonObject prebuilt, String verification) {
        in = withExecutedIds(in, result);
        GeneratedTestCase testCase = run.testCase;
        String stepId = testCase.nextStepId();
        // prebuilt is the data sheet step from runDataSheetStep, copied so the caller's object
        // stays unchanged.
        JsonObject step = prebuilt != null ? prebuilt.copy() : buildStep(in);
        step.put("result", result.containsKey("error") ? "ERROR" : result.getString("result"))
                .put("message", result.getString("message", result.getString("error")))
                .put("executionTimeMs", result.getValue("executionTimeMs", 0))
                .put("executionTimestamp", Instant.now().toString());
        step.put("stepId", stepId);
        // run.steps keeps failed attempts too, so acceptFinding can accept a failed verification
        // as a finding.
        run.steps.put(stepId, new JsonObject()
                .put("actionId", in.getString("action-id", ""))
                .put("subActionId", in.getString("sub-action-id", ""))
                .put("referenceId", in.getString("referenceId"))
                .put("result", result.getString("result", ""))
                .put("verification", verification)
                .put("step", step)
                .put("block", in.getString("block")));
        JsonObject answer = result.copy().put("stepId", stepId);
        if (passed(result)) {
            testCase.addStep(step, in.getString("block"));
            // A passed verification of a model counts like a verification step.
            if (isVerification(in.getString("action-id", ""), in.getString("sub-action-id", ""))
                    || "PASS".equals(verification)) {
                testCase.recordPassedVerification();
            }
            run.recordedSteps++;
            run.recordedStepIds.add(stepId);
            runLog.event("step_recorded", run.session, new JsonObject()
                    .put("stepId", stepId).put("description", step.getString("userDescription"))
                    .put("testCase", testCase.getIndex()).put("group", run.title)
                    .put("block", in.getString("block")).put("result", step.getString("result")));
            // A passed step resets the per-step allowance to its maximum.
            answer.put("attemptsLeftForStep", settings.getMaxAttemptsPerStep());
        } else {
            // The failure marks this response, so complete_subgoal in the same response is
            // refused.
            run.batchFailed = true;
            // Returns the failed attempts so far for this subject, the step's description.
            int forStep = testCase.recordFailedAttempt(in.getString("subject", ""));
            runLog.event("attempt_failed", run.session, new JsonObject()
                    .put("stepId", stepId).put("description", step.getString("userDescription"))
                    .put("testCase", testCase.getIndex()).put("attempt", forStep)
                    .put("result", step.getString("result"))
                    .put("message", result.getString("message", result.getString("error", ""))));
            // Example: at most 3 attempts per step with 2 failures gives 1 left; Math.max keeps it
            // at 0 once exceeded.
            answer.put("attemptsLeftForStep", Math.max(0, settings.getMaxAttemptsPerStep() - forStep));
            String limit = null;
            // Example: with 3 per step, the third failure of one subject aborts; otherwise the
            // test case total is checked against its own maximum.
            if (forStep >= settings.getMaxAttemptsPerStep()) {
                limit = "max attempts per step reached (" + settings.getMaxAttemptsPerStep() + ")";
            } else if (testCase.getFailedAttempts() >= settings.getMaxFailedAttemptsPerTestCase()) {
                limit = "limit of failed attempts per test case reached ("
                        + settings.getMaxFailedAttemptsPerTestCase() + ")";
            }
            if (limit != null) {
                runLog.event("notice", run.session, new JsonObject().put("text", "Hard signal: " + limit));
                // hardSignal marks an abort decided by the code, not by the AI.
                run.finish(aborted(limit, result.getString("message", ""), "limit", run)
                        .put("hardSignal", true));
                answer.put("stop", "Attempt limit reached: " + limit + ". The subgoal is aborted. "
                        + "Do not call any more tools.");
            }
        }
        answer.put("attemptsLeftForTestCase",
                Math.max(0, settings.getMaxFailedAttemptsPerTestCase() - testCase.getFailedAttempts()));
        return answer;
    }

    /** The test context of the open generated test case; null when none is open. */
    private String openTestContextId() {
        // Read once into a local, so a concurrent close cannot turn it null between the check and
        // the use.
        GeneratedTestCase open = current;
        return open != null ? open.getTestContextId() : null;
    }

    /** A completed round of the active subagent clears its failed-batch flag. */
    void roundComplete(String session) {
        SubagentRun run = activeSubagent;
        if (run != null && run.session.equals(session)) {
            run.batchFailed = false;
        }
    }

    /**
     * Logs the round's numbers and adds them to the session's totals under the map's lock.
     * Example: two rounds of 1,000 and 500 input tokens give inputTokens 1,500 and rounds 2; a
     * missing key adds 0.
     */
    void recordUsage(String session, String role, JsonObject numbers) {
        runLog.event("usage", session, numbers.copy().put("role", role));
        synchronized (usage) {
            JsonObject totals = usage.computeIfAbsent(session, s -> new JsonObject()
                    .put("role", role).put("inputTokens", 0L).put("cachedInputTokens", 0L)
                    .put("cacheWriteInputTokens", 0L).put("outputTokens", 0L).put("rounds", 0));
            for (String key : List.of("inputTokens", "cachedInputTokens", "cacheWriteInputTokens", "outputTokens")) {
                totals.put(key, totals.getLong(key) + numbers.getLong(key, 0L));
            }
            totals.put("rounds", totals.getInteger("rounds") + 1);
        }
    }

    /** Replays the run so far to the listener, then pushes new events. */
    public void follow(java.util.function.Consumer<JsonObject> listener) {
        // A new follower first gets the events so far and then the new ones.
        runLog.replayAndSubscribe(listener);
    }

    public void unfollow(java.util.function.Consumer<JsonObject> listener) {
        runLog.unsubscribe(listener);
    }

    /** The live frames of the recorders. */
    public void followLive(java.util.function.Consumer<JsonObject> listener) {
        liveFollowers.add(listener);
    }

    public void unfollowLive(java.util.function.Consumer<JsonObject> listener) {
        liveFollowers.remove(listener);
    }

    /** The recorders publish frames here; a failing follower is logged. */
    private void publishLive(JsonObject frame) {
        for (java.util.function.Consumer<JsonObject> follower : liveFollowers) {
            try {
                follower.accept(frame);
            } catch (Exception e) {
                LOG.warn("A live follower failed", e);
            }
        }
    }

    /** The hints of the data sources for the variable guard. */
    Map<String, String> dataHints() {
        return dataSources.hints();
    }

    /** Sets the first row of every automatic data source at the start of a generated test case, in the group "Test data". */
    private void setAutomaticData(GeneratedTestCase testCase, String contextId) {
        List<DataSources.Source> automatic = dataSources.all().stream()
                .filter(DataSources.Source::automatic).toList();
        if (automatic.isEmpty()) {
            return;
        }
        testCase.startGroup("Test data", null);
        for (DataSources.Source source : automatic) {
            String row = source.rows().get(0);
            JsonObject step = DataSources.step(source, row, null);
            JsonObject executed;
            try {
                // An exception becomes an ERROR result, so one failing source does not stop the
                // others.
                executed = new ModelStepRunner(projectId, contextId).executeStep(step);
            } catch (Exception e) {
                executed = new JsonObject().put("result", "ERROR").put("message", String.valueOf(e.getMessage()));
            }
            String stepId = testCase.nextStepId();
            step.put("result", executed.getString("result", "ERROR"))
                    .put("message", executed.getString("message"))
                    .put("executionTimeMs", executed.getValue("executionTimeMs", 0))
                    .put("executionTimestamp", Instant.now().toString())
                    .put("stepId", stepId);
            testCase.addStep(step);
            runLog.event("step_recorded", orchestratorSession, new JsonObject()
                    .put("stepId", stepId).put("description", step.getString("userDescription"))
                    .put("testCase", testCase.getIndex()).put("group", "Test data")
                    .put("result", step.getString("result")));
            if (!passed(executed)) {
                runLog.event("notice", orchestratorSession, new JsonObject().put("text",
                        "Row '" + row + "' of data source '" + source.title() + "' could not be set."));
            }
        }
    }

    /** A subagent setting a data source row. A refused row or failed step becomes a failed attempt; a passing one is a recorded step. */
    JsonObject runDataSheetStep(SubagentRun run, JsonObject stepInput, JsonObject withSubject) {
        String sourceName = stepInput.getString("data-source");
        String row = stepInput.getString("row");
        String refused = dataSources.refusal(sourceName, row);
        if (refused != null) {
            // A refusal is not executed: recordStep takes it as a failed attempt.
            return recordStep(run, withSubject,
                    new JsonObject().put("result", "REJECTED").put("message", refused));
        }
        DataSources.Source source = dataSources.find(sourceName);
        JsonObject step = DataSources.step(source, row, stepInput.getString("description"));
        JsonObject executed;
        try {
            executed = new ModelStepRunner(projectId, run.testCase.getTestContextId()).executeStep(step);
        } catch (Exception e) {
            executed = new JsonObject().put("result", "ERROR").put("message", String.valueOf(e.getMessage()));
        }
        JsonObject result = new JsonObject()
                .put("result", executed.getString("result", "ERROR"))
                .put("message", executed.getString("message", ""))
                .put("executionTimeMs", executed.getValue("executionTimeMs", 0));
        JsonObject answer = recordStep(run, withSubject, result, step, null);
        return answer.put("message", passed(result) ? DataSources.setMessage(source, row)
                : "The row could not be set; ask the tester to check the data source.");
    }

    /** The recording mode: the test case's own, else the settings', else always. */
    RecordingMode recordingMode() {
        // The test case's own mode wins, then the settings', and with neither it is ALWAYS.
        return input.getRecording() != null ? input.getRecording()
                : settings.getRecordingMode() == null ? RecordingMode.ALWAYS : settings.getRecordingMode();
    }

    /** Starts the test case's recording on its context's WebDriver as soon as the web AUT starts. */
    private void startRecording(GeneratedTestCase testCase, String contextId) {
        if (recordingMode() == RecordingMode.OFF) {
            return;
        }
        try {
            RecordingQuality quality = settings.getRecordingQuality() == null
                    ? RecordingQuality.MEDIUM : settings.getRecordingQuality();
            PeripheralRecorder recorder = new PeripheralRecorder(
                    RecordingStore.dir(projectId, runId, testCase.getIndex(), testCase.getContinuation()),
                    quality, testCase.getIndex(), this::publishLive);
            recorders.put(testCase.getIndex(), recorder);
            TestContextController.onWebAutStarted(contextId, webAut -> recorder.start(webAut.getWebDriver()));
        } catch (Exception e) {
            LOG.warn("The recording of generated test case " + testCase.getIndex() + " could not start", e);
        }
    }

    /** Called at the end of one executed step: the screenshot goes to the recorder. */
    void recordStepScreenshot(SubagentRun run, JsonObject answer, String failureScreenshot) {
        // No recorder means recording is off or failed to start; the step then passes without a
        // screenshot.
        PeripheralRecorder recorder = recorders.get(run.testCase.getIndex());
        if (recorder != null) {
            recorder.afterStep(answer.getString("stepId"), !passed(answer), failureScreenshot);
        }
    }

    /** Finishes the recording and keeps or discards it according to the mode and the test case's outcome. */
    private void stopRecording(GeneratedTestCase testCase) {
        // The start hook is removed first, so a web AUT that starts later does not start a
        // recorder that is already stopped.
        TestContextController.removeWebAutStarted(testCase.getTestContextId());
        PeripheralRecorder recorder = recorders.remove(testCase.getIndex());
        if (recorder == null) {
            return;
        }
        recorder.stop();
        // A recorder in mode NONE captured nothing, so there is nothing to keep or discard.
        if (recorder.mode() == PeripheralRecorder.Mode.NONE) {
            return;
        }
        // Whether the recording is kept depends on the recording mode and the test case's outcome;
        // otherwise it is discarded.
        if (recordingMode().keeps(testCase.getOutcome())) {
            testCase.setRecording(recorder.summary());
        } else {
            recorder.discard();
        }
    }

    /** The run log from the given event number. */
    public JsonObject log(int from) {
        return runLog.read(from, 500, 4000);
    }

    /** Full serialized generated test case, masked; null when the index is unknown. */
    public synchronized JsonObject generatedTestCase(int index) {
        for (GeneratedTestCase testCase : testCases) {
            if (testCase.getIndex() == index) {
                return new JsonObject(ToolResultMasker.mask(testCase.toJson(runId + "-" + index).encode()));
            }
        }
        return null;
    }

    /**
     * A continuation reports the stored run with its overlay. A new run lists its test cases, the
     * plan rows with their outcome, the usage per session and in total, and its settings.
     */
    public synchronized JsonObject status() {
        if (continuation != null) {
            return continuationStatus();
        }
        JsonArray cases = new JsonArray();
        testCases.forEach(tc -> cases.add(tc.summary()));

        JsonArray plan = new JsonArray();
        for (PeripheralTestCase.PlannedTestCase planned : testPlan()) {
            var ran = testCases.stream()
                    .filter(tc -> planned.getId() != null && planned.getId().equals(tc.getPlannedTestCaseId()))
                    .findFirst().orElse(null);
            // A planned test case that never ran shows null while RUNNING and NOT_EXECUTED in any
            // other status.
            plan.add(new JsonObject()
                    .put("id", planned.getId())
                    .put("title", planned.getTitle())
                    .put("order", planned.getOrder())
                    .put("rationale", planned.getRationale())
                    .put("testCase", ran == null ? null : ran.getIndex())
                    .put("result", ran == null ? (status == Status.RUNNING ? null : "NOT_EXECUTED")
                            : ran.getOutcome() == null ? null : ran.getOutcome().name()));
        }

        JsonObject sessions = new JsonObject();
        JsonObject total = new JsonObject().put("inputTokens", 0L)
                .put("cachedInputTokens", 0L).put("cacheWriteInputTokens", 0L).put("outputTokens", 0L);
        synchronized (usage) {
            usage.forEach((session, numbers) -> {
                sessions.put(session, numbers.copy());
                for (String key : total.fieldNames()) {
                    total.put(key, total.getLong(key) + numbers.getLong(key, 0L));
                }
            });
        }

        return new JsonObject()
                .put("runId", runId)
                .put("peripheralId", input.getId())
                .put("title", input.getTitle())
                .put("status", status.name())
                .put("source", source)
                .put("error", error)
                .put("startedAt", startedAt.toString())
                .put("finishedAt", finishedAt == null ? null : finishedAt.toString())
                .put("summary", summary)
                .put("outputPath", runDir.toString())
                // Whether exploratory mode is on, and why it ran no test case of its own.
                .put("exploratory", new JsonObject().put("on", exploring()).put("notRun", exploratoryNotRun))
                .put("environmentId", preferences.activeEnvironmentId)
                .put("browser", preferences.webAUTPreferences == null ? null : preferences.webAUTPreferences.browser)
                .put("orchestrator", describe(orchestratorSettings, settings.getOrchestratorReasoningEffort()))
                .put("subagent", describe(subagentSettings, settings.getSubagentReasoningEffort()))
                .put("testPlan", plan)
                .put("testCases", cases)
                .put("activeTestCase", current == null ? null : current.getIndex())
                .put("activeSubgoal", activeSubagent == null ? null : activeSubagent.title)
                .put("usage", new JsonObject().put("total", total).put("sessions", sessions))
                .put("pinned", pinned);
    }

    /**
     * roleOrDefault picks the given id or the project's default for the role; none at all throws
     * NoAiSettingsException, and an unresolvable id is rethrown naming the role.
     */
    private AISettingsInterface resolveSettings(String aiSettingsId, String role) throws IOException {
        String id = ProjectAiSettings.roleOrDefault(projectId, aiSettingsId);
        if (id == null) {
            throw new NoAiSettingsException(role);
        }
        try {
            return ProjectAiSettings.resolve(projectId, id);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The AI setting for the " + role + ": " + e.getMessage());
        }
    }

    /**
     * Creates and starts one GPT session; the pre-prompt is written once per
     * role to runs/&lt;runId&gt;/.
     */
    private GPTInterface createGpt(AISettingsInterface aiSettings, String session, PeripheralRole role,
                                   String testContextId, Function<ChatContext, List<GPTTool>> tools) {
        ChatContext context = new ChatContext();
        context.setProjectId(projectId);
        context.setAiSettingsId(aiSettings.getId());
        context.setCanUseTools(true);
        context.setTestContextId(testContextId);
        context.setTask(ChatTask.PERIPHERAL_EXECUTION);
        context.setPeripheralRole(role);
        // Only the orchestrator of a continuation.
        context.setPeripheralContinuation(continuation != null && role == PeripheralRole.ORCHESTRATOR);
        context.setReasoningEffort(role == PeripheralRole.ORCHESTRATOR
                ? settings.getOrchestratorReasoningEffort() : settings.getSubagentReasoningEffort());
        if (role == PeripheralRole.SUBAGENT) {
            // Only the subagent executes steps, and only it needs the allowed actions.
            context.setActionCatalog(actionCatalogPrompt);
        }
        // Tools are built before start, since the session receives them at start and the
        // pre-prompt lists the ones it offers.
        List<GPTTool> toolList = tools.apply(context);
        GPTInterface gpt = AIRoutes.createGPT(aiSettings,
                new UsageTap(this, session, role.name().toLowerCase(), AIRoutes.usageReporter(sessionToken, aiSettings)));
        gpt.start(context, toolList);
        // Example: subagent:1 writes preprompt-subagent.txt; subagent:2 and later reuse it,
        // because add returns false for a role already written.
        if (prepromptsWritten.add(role.name())) {
            writeMasked(runDir.resolve("preprompt-" + role.name().toLowerCase() + ".txt"),
                    new PrePromptBuilder(context, gpt.offerable(toolList)).buildPrePrompt());
        }
        return gpt;
    }

    /**
     * What a run answers when the LLM service gave no answer at all, in the
     * words the tester reads, with the exception it failed on.
     */
    static String llmFailure(Throwable cause) {
        String detail = cause == null ? "no reason given"
                : cause.getMessage() == null || cause.getMessage().isBlank()
                ? cause.getClass().getSimpleName()
                : cause.getClass().getSimpleName() + ": " + cause.getMessage();
        return "The LLM service gave no answer, so the execution could not go on (" + detail + "). "
                + "Check the network connection of the machine that ran it, and the AI setting of the project.";
    }

    /** Closes the test case left open when the run ends. */
    private void closeLeftOpen() {
        boolean failed = !stopped && status == Status.FAILED;
        current.close(GeneratedTestCase.Outcome.ABORTED,
                stopped ? "stopped by tester" : failed ? error : "orchestrator stopped without closing it",
                stopped ? "stopped" : failed ? "environment" : "agent");
        closeCurrent();
    }

    /** Asks, then waits; gives up a stopped session after a grace period. */
    private void askAndWait(GPTInterface gpt, String session, String prompt) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        runLog.prompt(session, prompt);
        gpt.ask(message(prompt),
                chunk -> runLog.chunk(session, chunk),
                err -> {
                    runLog.flush(session);
                    // On a pause the answer is cancelled on purpose.
                    if (paused) {
                        done.complete(null);
                    } else {
                        done.completeExceptionally(err != null ? err : new IllegalStateException("Unknown LLM error"));
                    }
                },
                () -> {
                    runLog.flush(session);
                    done.complete(null);
                });
        long cancelledAt = 0;
        while (true) {
            try {
                done.get(1, TimeUnit.SECONDS);
                return;
            } catch (ExecutionException e) {
                // The exception shown to the tester is the readable text from llmFailure; the
                // original cause stays attached.
                throw new IllegalStateException(llmFailure(e.getCause()), e.getCause());
            } catch (java.util.concurrent.TimeoutException waiting) {
                // Example: stopped is seen on a poll and the session is cancelled at that moment;
                // if it has still not ended more than 10 seconds later, the wait returns anyway.
                if (stopped && cancelledAt == 0) {
                    gpt.cancel();
                    cancelledAt = System.currentTimeMillis();
                } else if (cancelledAt > 0 && System.currentTimeMillis() - cancelledAt > STOP_GRACE_MS) {
                    runLog.flush(session);
                    runLog.event("notice", session,
                            new JsonObject().put("text", "The session did not respond to stopping; the execution is closed anyway."));
                    return;
                }
            }
        }
    }

    /**
     * Asks the subagent. A round that ends without complete_subgoal is nudged once; the code aborts the subgoal after that.
     */
    private void askSubagent(SubagentRun run, String prompt, boolean nudged) {
        runLog.prompt(run.session, prompt);
        // Every round gets its number: only the callbacks of the current
        // round count, a stale one stays quiet.
        int turn = ++run.turn;
        // Each round starts with no cancel time and no retried cancel, so releaseSilentTurn
        // measures only this round.
        run.cancelledAt = 0;
        run.recancelled = false;
        run.turnActive = true;
        run.gpt.ask(message(prompt),
                chunk -> {
                    if (run.turn != turn) {
                        return;
                    }
                    runLog.chunk(run.session, chunk);
                    // Checked on every chunk, so a looping subagent is stopped while it is still
                    // streaming.
                    stopWhenRepeating(run, chunk);
                },
                err -> {
                    if (run.turn != turn) {
                        return; // A round that was replaced.
                    }
                    runLog.flush(run.session);
                    run.turnActive = false;
                    if (paused) {
                        // The round the pause cancelled: no abort. A failure
                        // while answering an intervention is shown to the tester.
                        if (prompt.startsWith(INTERVENTION)) {
                            runLog.event("notice", run.session, new JsonObject().put("text",
                                    "The AI could not answer the intervention ("
                                            + (err != null ? err.getMessage() : "unknown error") + "). Resume to go on."));
                        }
                        return;
                    }
                    run.finish(aborted("LLM error: " + (err != null ? err.getMessage() : "unknown"), "", "environment", run));
                },
                () -> {
                    if (run.turn != turn) {
                        return;
                    }
                    runLog.flush(run.session);
                    run.turnActive = false;
                    if (paused) {
                        resumeAfterAnswer(prompt);
                        return;
                    }
                    // A queued message is sent by awaitSubgoal's poll, so no nudge is needed here.
                    if (run.isFinished() || !deliveries.isEmpty()) {
                        // Finished, or a queued message comes first.
                        return;
                    }
                    // Example: a round ends without complete_subgoal, so a nudge round with nudged
                    // true is sent; when that ends the same way, the subgoal is aborted. After a
                    // stop it is aborted at once.
                    if (nudged || stopped) {
                        run.finish(aborted("subgoal not closed: complete_subgoal was not called", "", "agent", run));
                    } else {
                        askSubagent(run, "You ended your turn without calling complete_subgoal. "
                                + "Call complete_subgoal now with the status of this subgoal.", true);
                    }
                });
    }

    /**
     * Polls the result every second and does the waiting-time work: after a stop it finishes the
     * subgoal; while the subagent is the pause target and idle, it sends the next queued message;
     * while a cancelled turn runs on, it calls releaseSilentTurn.
     */
    private JsonObject awaitSubgoal(SubagentRun run) throws Exception {
        while (true) {
            try {
                return run.result.get(1, TimeUnit.SECONDS);
            } catch (java.util.concurrent.TimeoutException waiting) {
                if (stopped) {
                    // Finishing sets the result, so the next poll returns it.
                    run.finish(aborted("stopped by tester", "", "stopped", run));
                } else if (!run.turnActive && run.session.equals(pauseTarget)) {
                    // The paused subagent is idle: send the next queued message.
                    String message = deliveries.poll();
                    if (message != null) {
                        askSubagent(run, message, false);
                    }
                } else if (run.turnActive && run.cancelledAt > 0) {
                    releaseSilentTurn(run);
                }
            }
        }
    }

    /**
     * A turn that ignores its cancellation must not keep JOSF waiting. After
     * RECANCEL_AFTER_MS the cancel is retried once; after
     * SILENT_TURN_GRACE_MS JOSF stops waiting for this round, and its late
     * callbacks change nothing.
     */
    void releaseSilentTurn(SubagentRun run) {
        if (runningStep != null) {
            return; // Wait for the running step first.
        }
        long quiet = System.currentTimeMillis() - Math.max(run.cancelledAt, stepFinishedAt);
        if (quiet > SILENT_TURN_GRACE_MS) {
            // Raising turn makes every callback of the dropped round return early, so nothing it
            // reports can change the run.
            run.turn++; // The round is ignored, every late callback drops out.
            run.cancelledAt = 0;
            runLog.flush(run.session);
            run.turnActive = false;
            notice(run.session, "The AI did not confirm the pause; JOSF goes on without waiting for it.");
        } else if (quiet > RECANCEL_AFTER_MS && !run.recancelled) {
            run.recancelled = true;
            run.gpt.cancel();
        }
    }

    /**
     * Delivers the queued messages to the paused orchestrator until it is
     * resumed. Returns true when it served a pause.
     */
    private boolean serveOrchestratorPause() throws Exception {
        boolean served = false;
        while (!stopped && (paused || !deliveries.isEmpty()) && orchestratorSession.equals(pauseTarget)) {
            served = true;
            String message = deliveries.poll();
            if (message != null) {
                askAndWait(orchestrator, orchestratorSession, message);
                // An answered intervention may resume the run by itself (see resumeAfterAnswer).
                resumeAfterAnswer(message);
            } else {
                Thread.sleep(500);
            }
        }
        return served;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        // Any value other than "playbook", null included, becomes "editor".
        this.source = "playbook".equals(source) ? "playbook" : "editor";
    }

    /**
     * Pauses the execution; a running step finishes first. The log shows
     * "execution_paused" when the pause takes effect, "execution_pausing"
     * while a step still runs. Does nothing when the run is not running.
     */
    public void pause() {
        GPTInterface target;
        synchronized (this) {
            // A second pause, or one on a finished, stopped or already paused run, does nothing.
            if (paused || finished || stopped || status != Status.RUNNING) {
                return;
            }
            // A continuation only pauses once the AI has taken over.
            if (continuation != null && !"ai".equals(continuation.phase)) {
                return;
            }
            paused = true;
            status = Status.PAUSED;
            SubagentRun run = activeSubagent;
            // Marks when the turn was cancelled, so a turn that ignores it can be released.
            if (run != null && run.turnActive) {
                // The cancel time lets releaseSilentTurn drop a turn that does not end after
                // cancelling.
                run.cancelledAt = System.currentTimeMillis();
            }
            pauseTarget = run != null ? run.session : orchestratorSession;
            target = run != null ? run.gpt : orchestrator;
            String step = runningStep;
            if (step != null) {
                // pausing is only read and written under the monitor, which is why it is not
                // volatile.
                pausing = true;
                runLog.event("execution_pausing", pauseTarget,
                        new JsonObject().put("step", step).put("maxSeconds", ExecuteStepTool.STEP_TIMEOUT_SECONDS));
            } else {
                runLog.event("execution_paused", pauseTarget, new JsonObject());
            }
            saveRunJson();
        }
        // Cancelled outside the monitor.
        if (target != null) {
            target.cancel();
        }
    }

    /** Pauses (like pause) and delivers the tester's words to the AI as an intervention message. */
    public JsonObject intervene(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("An intervention needs text.");
        }
        // Before the AI takes over, the tester gives instructions with the decision.
        if (continuation != null && !"ai".equals(continuation.phase)) {
            // Before the AI takes over, the tester gives instructions through decide instead.
            throw new IllegalArgumentException("The AI has not taken over yet: give your instructions "
                    + "when JOSF waits for you after the replay.");
        }
        // When the run was already paused, pause returns early and the earlier pause target stays.
        pause();
        String id = "i" + interventionCounter.incrementAndGet();
        SubagentRun run = activeSubagent;
        boolean toSubagent = run != null && run.session.equals(pauseTarget);
        GeneratedTestCase testCase = current;
        JsonObject intervention = new JsonObject()
                .put("runId", runId)
                .put("id", id)
                .put("ts", Instant.now().toString())
                .put("testCase", testCase == null ? null : testCase.getIndex())
                .put("testCaseTitle", testCase == null ? null : testCase.getTitle())
                .put("subgoal", toSubagent ? run.title : null)
                .put("session", pauseTarget)
                .put("text", text);
        runLog.event("intervention", pauseTarget, new JsonObject()
                .put("role", "user").put("interventionId", id).put("text", text));
        try {
            Interventions.append(testCaseDir, intervention);
        } catch (IOException e) {
            LOG.warn("Could not save intervention " + id, e);
        }
        StringBuilder message = new StringBuilder("The tester paused the execution and wrote (intervention "
                + id + "): ").append(text).append("\n");
        // A subagent also hears which steps the pause skipped; the list is cleared so they are
        // reported once.
        if (toSubagent) {
            run.interventionIds.add(id);
            if (!run.skippedByPause.isEmpty()) {
                message.append("Steps skipped by the pause: ").append(String.join("; ", run.skippedByPause)).append("\n");
                run.skippedByPause.clear();
            }
        } else {
            // The orchestrator cannot change a subgoal in progress, so it is asked to work the
            // correction into the next one.
            message.append("Work a correction into the instruction of the next subgoal or into "
                    + "your further planning, within the test plan.\n");
        }
        message.append("Answer the tester. Do not act until the execution is resumed.");
        // Sent by awaitSubgoal or serveOrchestratorPause when the target is idle.
        deliveries.add(message.toString());
        return intervention;
    }

    /** Resumes automatically when a delivered intervention was answered and nothing else is pending. */
    void resumeAfterAnswer(String answered) {
        // Resumes only when the answered message was an intervention, the run is still paused and
        // not stopped, and nothing else waits to be delivered.
        if (answered.startsWith(INTERVENTION) && paused && !stopped && deliveries.isEmpty()) {
            resume(true);
        }
    }

    public void resume() {
        resume(false);
    }

    /**
     * Clears the pause under the monitor and queues a continue message for the paused session; a
     * subagent is also reminded to report a corrected route as a detour with the intervention id.
     * Calling it when not paused does nothing.
     */
    private void resume(boolean afterIntervention) {
        synchronized (this) {
            if (!paused) {
                return;
            }
            paused = false;
            pausing = false;
            status = Status.RUNNING;
            runLog.event("execution_resumed", pauseTarget,
                    afterIntervention ? new JsonObject().put("afterIntervention", true) : new JsonObject());
            saveRunJson();
            SubagentRun run = activeSubagent;
            if (run != null && run.session.equals(pauseTarget)) {
                StringBuilder message = new StringBuilder("The tester resumed the execution. Continue your "
                        + "subgoal from the current state of the page, taking the intervention into account. "
                        + "If the tester corrected your route, report the steps of the wrong route as a "
                        + "detour with the interventionId.");
                if (!run.skippedByPause.isEmpty()) {
                    message.append("\nSteps skipped by the pause: ").append(String.join("; ", run.skippedByPause));
                    run.skippedByPause.clear();
                }
                deliveries.add(message.toString());
            } else {
                deliveries.add("The tester resumed the execution. Continue.");
            }
        }
    }

    /** A notice in the run log. */
    void notice(String session, String text) {
        runLog.event("notice", session, new JsonObject().put("text", text));
    }

    /** Marks a step as running. */
    void stepStarted(String description) {
        // Volatile rather than locked: pause and releaseSilentTurn only need to see whether a step
        // runs and which one.
        runningStep = description == null || description.isBlank() ? "a step" : description;
    }

    /** Marks a step as finished; a pending pause takes effect here. */
    void stepFinished() {
        // Under the monitor, so a pause requested while the step ran is turned into
        // "execution_paused" exactly once.
        synchronized (this) {
            this.runningStep = null;
            this.stepFinishedAt = System.currentTimeMillis();
            if (pausing && paused) {
                pausing = false;
                runLog.event("execution_paused", pauseTarget, new JsonObject());
            }
        }
    }

    /** A step skipped because of the pause, named in the next message to the subagent. */
    void skippedByPause(SubagentRun run, String description) {
        run.skippedByPause.add(description);
    }

    /**
     * Hard signal: a subagent that calls the same tool with the same input
     * MAX_SAME_CALLS times is stuck, and its subgoal is aborted.
     */
    void stopWhenRepeating(SubagentRun run, String rawChunk) {
        JsonObject call = toolCall(rawChunk);
        if (call == null || run.isFinished()) {
            return;
        }
        int repeats = run.countCall(call.getString("name", "") + " " + call.getValue("input"));
        if (repeats >= MAX_SAME_CALLS) {
            String why = repeatedCall(call.getString("name", ""),
                    subagentSettings != null && "local_ollama".equals(subagentSettings.getPlatform()));
            runLog.event("notice", run.session, new JsonObject().put("text", "Hard signal: " + why));
            run.finish(aborted(why, "", "limit", run).put("hardSignal", true));
        }
    }

    /** The tool call of a TOOL_CALL chunk (URL-safe Base64 in message); null for any other chunk. */
    static JsonObject toolCall(String rawChunk) {
        // Any chunk that is not JSON, is not a TOOL_CALL, or whose payload does not decode counts
        // as no tool call.
        try {
            JsonObject chunk = new JsonObject(rawChunk);
            if (!"TOOL_CALL".equals(chunk.getString("type"))) {
                return null;
            }
            return new JsonObject(new String(
                    Base64.getUrlDecoder().decode(chunk.getString("message", "")), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The reason a subgoal gives up on a repeated call, with a hint for local models. */
    static String repeatedCall(String tool, boolean local) {
        // With MAX_SAME_CALLS 6 the text reads "…called <tool> 6 times in a row with the same
        // input…".
        return "the AI called " + tool + " " + MAX_SAME_CALLS
                + " times in a row with the same input without getting any further, so the test case was stopped"
                + (local ? ". With a local model this usually means the conversation no longer fits in the "
                + "model's context window: Ollama then leaves out its start, the subgoal included, and the AI "
                + "no longer knows its task" : "");
    }

    /**
     * Abort results always carry an empty handover; the cause tells code-decided causes from
     * AI-given ones.
     */
    private static JsonObject aborted(String reason, String observation, String abortCause, SubagentRun run) {
        return subgoalResult("aborted", reason, observation, "", run).put("abortCause", abortCause);
    }

    private static JsonObject subgoalResult(String status, String reason, String observation,
                                            String handover, SubagentRun run) {
        return new JsonObject()
                .put("status", status)
                .put("reason", reason)
                .put("observation", observation)
                .put("handover", handover)
                .put("subgoal", run.title);
    }

    /**
     * Closes the open test case; its outcome must already be set. The order matters: current is
     * cleared first so no new step joins it, the recording stops before the context closes, and
     * the variables are read before the context is gone. Only then is the file written, the
     * context closed and the event logged.
     */
    private void closeCurrent() {
        GeneratedTestCase testCase = current;
        current = null;
        lastClosed = testCase;
        applicationTools().endTestCase();
        // The recording stops before the test context closes.
        stopRecording(testCase);
        // Read from the live context, so the stored test case keeps the variable values it ended
        // with.
        testCase.setVariables(variablesOf(testCase.getTestContextId()));
        writeMasked(runDir.resolve("testcases").resolve(testCase.getIndex() + ".json"),
                testCase.toJson(runId + "-" + testCase.getIndex()).encodePrettily());
        if (testCase.getTestContextId() != null) {
            try {
                TestContextRoutes.closeContext(testCase.getTestContextId());
            } catch (Exception e) {
                LOG.warn("Could not close the test context of generated test case " + testCase.getIndex(), e);
            }
        }
        var sources = testCase.getSources();
        runLog.event("testcase_finished", orchestratorSession, new JsonObject()
                .put("testCase", testCase.getIndex())
                .put("outcome", testCase.getOutcome().name())
                .put("reason", testCase.getOutcomeReason())
                .put("abortCause", testCase.getAbortCause())
                .put("sources", sources.isEmpty() ? null : sources)
                .put("steps", testCase.stepCount()));
        saveRunJson();
    }

    /** The action ids of the executed step replace the ones the model entered. */
    static JsonObject withExecutedIds(JsonObject entered, JsonObject result) {
        JsonObject executed = result == null ? null : result.getValue("step") instanceof JsonObject step ? step : null;
        String actionId = executed == null ? null : executed.getString("action-id");
        if (actionId == null || actionId.isBlank()) {
            return entered;
        }
        return entered.copy()
                .put("action-id", actionId)
                .put("sub-action-id", executed.getString("sub-action-id", ""));
    }

    /**
     * The step object of the generated test case; execution results are
     * merged in by the caller.
     */
    private static JsonObject buildStep(JsonObject in) {
        String description = in.getString("subject", in.getString("action-id"));
        Object options = in.getValue("options");
        JsonObject webAction = new JsonObject()
                .put("actionId", in.getString("action-id"))
                .put("subActionId", in.getString("sub-action-id", ""))
                .put("actionName", "")
                .put("subAction", "")
                .put("options", options instanceof JsonArray array ? array.copy() : new JsonArray())
                .put("object", new JsonObject().put("type", "raw")
                        .put("object", in.getString("object", ""))
                        .putNull("pageScannerQuery")
                        .putNull("pageObjectReference"))
                .put("testdata", new JsonObject().put("data", in.getString("test-data", "")).put("type", "text"))
                .put("takeScreenshot", "0")
                .putNull("screenshot")
                .put("userDescription", description);
        return GeneratedTestCase.emptyStep()
                .put("webAction", webAction)
                .put("userDescription", description);
    }

    /** Replaces the action and sub action ids with the action set's correction, when it has one. */
    void correctAction(JsonObject step) {
        // Without an action set or without a correction the step is left as it was.
        String[] corrected = actionSet == null ? null
                : actionSet.correction(step.getString("action-id", ""), step.getString("sub-action-id", ""));
        if (corrected != null) {
            step.put("action-id", corrected[0]).put("sub-action-id", corrected[1]);
        }
    }

    /** Why the action set refuses the step; null when it allows it. */
    String actionSetRefusal(JsonObject step) {
        String actionId = step.getString("action-id", "");
        String subActionId = step.getString("sub-action-id", "");
        return actionSet == null ? null : actionSet.refusal(actionId, subActionId);
    }

    /**
     * Why a model step may not run, null when it may: the step type, the
     * action set, the referenceId, and the variable and system-value rules for
     * each input parameter.
     */
    String modelRefusal(JsonObject step, String contextId, Set<String> applicationValues, Predicate<String> inTestInput) {
        String type = step.getString("step-type");
        if (!"page-action".equals(type) && !"api-request".equals(type) && !"query".equals(type)) {
            return "Rejected, not executed: step-type must be page-action, api-request or query.";
        }
        if (actionSet != null && !actionSet.allowsModel(type)) {
            return "Rejected, not executed: reusing "
                    + ("page-action".equals(type) ? "page actions"
                    : "api-request".equals(type) ? "API requests" : "database queries")
                    + " is not in the action set of this Peripheral test case.";
        }
        if (step.getString("referenceId", "").isBlank()) {
            return "Rejected, not executed: a model step needs referenceId (find it with search_models).";
        }
        for (Object item : step.getJsonArray("inputParameters", new JsonArray())) {
            if (item instanceof JsonObject parameter) {
                // Each input parameter value is checked as the test-data of a step.
                JsonObject asStep = new JsonObject().put("action-id", "").put("test-data", parameter.getString("value", ""));
                String refused = VariableGuard.checkStep(asStep, contextId, dataSources.hints());
                if (refused == null) {
                    refused = SystemValueGuard.check(asStep, contextId, applicationValues, inTestInput);
                }
                if (refused != null) {
                    // The message names the input parameter it is about.
                    return refused.replace("the test-data", "input parameter " + parameter.getString("id"));
                }
            }
        }
        return null;
    }

    /** The logical test steps of the planned test cases, by title, for the model search. */
    private Map<String, java.util.List<LogicalSteps.Line>> planLines() {
        Map<String, java.util.List<LogicalSteps.Line>> plan = new LinkedHashMap<>();
        var templates = StepTemplates.byId(projectId);
        for (PeripheralTestCase.PlannedTestCase planned : testPlan()) {
            if (planned.getTitle() != null) {
                plan.put(planned.getTitle(), LogicalSteps.forTestCase(input, planned, templates, new ArrayList<>()));
            }
        }
        return plan;
    }

    /** The existing models offered to a subgoal; logged. */
    private java.util.List<ModelCandidates.Candidate> offerModels(SubagentRun run, String instruction,
                                                                  java.util.List<LogicalSteps.Line> chosen) {
        if (modelCandidates.isEmpty()) {
            return java.util.List.of();
        }
        java.util.List<ModelCandidates.Candidate> candidates;
        try {
            java.util.Set<String> known = new java.util.HashSet<>(VariableGuard.known(run.testCase.getTestContextId()));
            known.addAll(dataSources.variables());
            candidates = modelCandidates.find(new ModelCandidates.Subgoal(run.title, instruction,
                    chosen.stream().map(LogicalSteps.Line::text).toList(), run.testCase.stepCount() == 0, known::contains));
        } catch (RuntimeException e) {
            LOG.warn("Could not look for models for " + run.session, e);
            return java.util.List.of();
        }
        runLog.event("models_offered", run.session, new JsonObject()
                .put("testCase", run.testCase.getIndex()).put("subgoal", run.title)
                .put("candidates", new JsonArray(candidates.stream().map(ModelCandidates.Candidate::toJson).toList())));
        if (!candidates.isEmpty()) {
            runLog.event("notice", run.session, new JsonObject().put("text",
                    "Existing models offered to this subgoal: "
                    + String.join(", ", candidates.stream().map(c -> "\"" + c.model().title() + "\"").toList()) + "."));
        }
        return candidates;
    }

    /** When the subgoal is closed: which offered models the subagent used, and which models it used that JOSF had not offered. */
    private void logModelUse(SubagentRun run) {
        Map<String, String> ran = modelsRan(run.steps.values());
        if (run.offeredModels.isEmpty() && ran.isEmpty()) {
            return;
        }
        JsonArray offered = new JsonArray();
        java.util.List<String> used = new java.util.ArrayList<>();
        java.util.List<String> tried = new java.util.ArrayList<>();
        java.util.List<String> notUsed = new java.util.ArrayList<>();
        java.util.Set<String> offeredIds = new java.util.HashSet<>();
        for (ModelCandidates.Candidate candidate : run.offeredModels) {
            String id = candidate.model().id();
            String outcome = ran.getOrDefault(id, "not used");
            offeredIds.add(id);
            offered.add(new JsonObject().put("id", id).put("type", candidate.model().type())
                    .put("title", candidate.model().title()).put("outcome", outcome));
            ("used".equals(outcome) ? used : "tried".equals(outcome) ? tried : notUsed)
                    .add("\"" + candidate.model().title() + "\"");
        }
        JsonArray others = new JsonArray();
        ran.forEach((id, outcome) -> {
            if (!offeredIds.contains(id)) {
                others.add(new JsonObject().put("id", id).put("outcome", outcome));
                ("used".equals(outcome) ? used : tried).add("a model JOSF did not offer (" + id + ")");
            }
        });
        runLog.event("models_used", run.session, new JsonObject()
                .put("testCase", run.testCase.getIndex()).put("subgoal", run.title)
                .put("offered", offered).put("notOffered", others));
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (!used.isEmpty()) {
            parts.add("used " + String.join(", ", used));
        }
        if (!tried.isEmpty()) {
            parts.add("tried without success " + String.join(", ", tried));
        }
        if (!notUsed.isEmpty()) {
            parts.add("did not use " + String.join(", ", notUsed));
        }
        runLog.event("notice", run.session, new JsonObject().put("text",
                "Models in this subgoal: the subagent " + String.join("; ", parts) + "."));
    }

    /**
     * Keyed by referenceId in first-run order; a model counts as "used" once any of its runs
     * passed. Example: FAIL then PASS for the same id gives "used"; two FAILs give "tried". Steps
     * without a referenceId are skipped.
     */
    static Map<String, String> modelsRan(java.util.Collection<JsonObject> steps) {
        Map<String, String> ran = new java.util.LinkedHashMap<>();
        for (JsonObject step : steps) {
            String id = step.getString("referenceId");
            if (id == null || id.isBlank()) {
                continue;
            }
            // A model that passed at least once counts as used.
            String outcome = passed(new JsonObject().put("result", step.getString("result", ""))) ? "used" : "tried";
            ran.merge(id, outcome, (a, b) -> {
                if ("used".equals(a) || "used".equals(b)) {
                    return "used";
                }
                return "tried";
            });
        }
        return ran;
    }

    /**
     * How the subagent may use models, and what a model is. Empty when the
     * action set allows no models.
     */
    private static String modelsSection(EffectiveActionSet set) {
        java.util.List<String> kinds = new java.util.ArrayList<>();
        if (set.allowsModel("page-action")) {
            kinds.add("page actions (step-type page-action)");
        }
        if (set.allowsModel("api-request")) {
            kinds.add("API requests (step-type api-request)");
        }
        if (set.allowsModel("query")) {
            kinds.add("database queries (step-type query)");
        }
        if (kinds.isEmpty()) {
            return "";
        }
        String query = "";
        if (set.allowsModel("query")) {
            query = " A query reads or changes data on its database connection; you get the number of rows "
                    + "and the column names, never the values."
                    + (set.actions().containsKey(DATABASE_ACTIONS)
                    ? " The " + DATABASE_ACTIONS + " check or read the result of the last query: read a value of a cell into a variable and use it as ${variable}."
                    : " The action set has no " + DATABASE_ACTIONS + ", so the result of a query cannot be checked or read: only the row count tells what it found or changed.");
        }
        // Example: three allowed types read "page actions …, API requests … and database queries
        // …"; one type is used as is.
        String list = kinds.size() == 1 ? kinds.get(0)
                : String.join(", ", kinds.subList(0, kinds.size() - 1))
                + " and " + kinds.get(kinds.size() - 1);
        return "\n\nREUSING MODELS\n\nYou may run existing " + list + " of this project as one step: give a step with "
                + "step-type, referenceId, inputParameters ([{id, value}]), a description and a block. A model "
                + "carries out a flow on the screens, sets up data (creates or changes it), gets data (reads a "
                + "value into a variable for later steps) or checks data (after a flow, what was stored). A page "
                + "action may hold UI steps, API requests, queries and other page actions; an API request sends "
                + "the request and runs its checks on the response. The existing models in your prompt come with "
                + "their referenceId, input parameters and steps; find any other with search_models (keywords of "
                + "the flow or the data) and read it with get_model_detail.\n"
                + "A model is a fixed block: it runs all its own steps, and you cannot change, skip or add a step "
                + "inside it. Before you run one, check that every step holds here: its locators exist on the page "
                + "it starts on, its waits and checks are right for this situation, and it checks nothing the test "
                + "case leaves out. Then add your own steps before or after it for what it does not do. When it "
                + "does not fit, build the steps yourself.\n"
                + "Prefer a model over doing the same by hand. Input parameter values follow the same rules as "
                + "test-data: ${variables} that exist, ${secret(alias)}, JOSF functions. A model that runs a "
                + "verify step counts as a verification step."
                + query;
    }

    /**
     * A fresh copy sorted by order each time, so callers may change it; the sort is stable, so
     * equal orders keep the input order.
     */
    List<PeripheralTestCase.PlannedTestCase> testPlan() {
        List<PeripheralTestCase.PlannedTestCase> plan = input.getTestPlan() == null
                ? new ArrayList<>() : new ArrayList<>(input.getTestPlan());
        plan.sort(java.util.Comparator.comparingInt(PeripheralTestCase.PlannedTestCase::getOrder));
        return plan;
    }

    /** The next planned test case to start, null when all planned test cases have been started. */
    private PeripheralTestCase.PlannedTestCase nextPlannedTestCase() {
        // Planned entries without an id never count as next, so they cannot block the order.
        return testPlan().stream()
                .filter(p -> p.getId() != null && !startedPlanned.contains(p.getId()))
                .findFirst().orElse(null);
    }

    private String nextPlanned() {
        PeripheralTestCase.PlannedTestCase next = nextPlannedTestCase();
        return next == null ? " All planned test cases have been started; call finish_execution."
                : " Next is " + next.getId() + " '" + next.getTitle() + "'.";
    }

    /**
     * The orchestrator proposes a test case for the test plan as an ordered
     * list of logical test steps.
     */
    JsonObject proposePlannedTestCase(String title, String purpose, String rationale, JsonArray proposed) {
        return proposePlannedTestCase(title, purpose, rationale, proposed, null);
    }

    /**
     * With replacesProposalId the given proposal is replaced instead of a new
     * one added.
     */
    JsonObject proposePlannedTestCase(String title, String purpose, String rationale, JsonArray proposed,
                                      String replacesProposalId) {
        if (paused) {
            return new JsonObject().put("error", PAUSED_ANSWER);
        }
        // The proposal holds its own steps, without numbers and base steps.
        JsonArray steps = LogicalSteps.withoutNumbersAndBase(proposed,
                LogicalSteps.lines(input.getBaseSteps(), StepTemplates.byId(projectId), new ArrayList<>(), "B"));
        String invalid = LogicalSteps.invalid(steps, LogicalSteps.usableTemplateIds(projectId, testCaseDir));
        if (invalid != null) {
            return new JsonObject().put("error", invalid);
        }
        try {
            JsonObject proposal = TestPlanProposals.addOrReplace(testCaseDir, replacesProposalId,
                    title, purpose, rationale, "execution", runId, steps);
            runLog.event("test_plan_proposal", orchestratorSession,
                    new JsonObject().put("proposal", proposal));
            return new JsonObject().put("proposalId", proposal.getString("id")).put("status", "open");
        } catch (IOException e) {
            return new JsonObject().put("error", "The proposal could not be saved: " + e.getMessage());
        }
    }

    /** Proposes a step template; proposed test cases may use it right away. */
    JsonObject proposeStepTemplate(String name, JsonArray steps, String rationale) {
        if (paused) {
            return new JsonObject().put("error", PAUSED_ANSWER);
        }
        // Blank names and empty step lists are refused before anything is stored.
        if (name == null || name.isBlank() || steps == null || steps.isEmpty()) {
            return new JsonObject().put("error", "A step template needs a name and at least one step.");
        }
        try {
            JsonObject proposal = StepTemplateProposals.add(testCaseDir, name.strip(), steps, rationale, null,
                    "execution", runId);
            runLog.event("notice", orchestratorSession,
                    new JsonObject().put("text", "Proposed step template: " + proposal.getString("name")));
            return new JsonObject().put("templateId", proposal.getString("id")).put("status", "open")
                    .put("parameters", proposal.getJsonArray("parameters"))
                    .put("use", "Proposed test cases may use it now, as a step with this templateId.");
        } catch (IOException e) {
            return new JsonObject().put("error", "The proposal could not be saved: " + e.getMessage());
        }
    }

    /**
     * Every generated test case that was not planned becomes a test plan
     * proposal for the tester, linked to the test case.
     */
    private void proposeGeneratedTestCases() {
        for (GeneratedTestCase testCase : testCases) {
            if (testCase.getPlannedTestCaseId() != null) {
                continue; // Executed from the plan; nothing to propose
            }
            try {
                JsonArray steps = new JsonArray();
                testCase.proposalSteps().forEach(name -> steps.add(new JsonObject().put("text", name)));
                JsonObject proposal = TestPlanProposals.addOrReplace(testCaseDir, testCase.getReplacesProposalId(),
                        testCase.getTitle(), testCase.getPurpose(), testCase.getRationale(),
                        "execution", runId, steps);
                runLog.event("test_plan_proposal", null, new JsonObject().put("proposal", proposal));
                // The generated test case belongs to this proposal.
                testCase.setProposalId(proposal.getString("id"));
                if (testCase.isClosed()) {
                    writeMasked(runDir.resolve("testcases").resolve(testCase.getIndex() + ".json"),
                            testCase.toJson(runId + "-" + testCase.getIndex()).encodePrettily());
                }
                Markings.linkProposal(testCaseDir, runId, testCase.getIndex(), proposal.getString("id"));
            } catch (IOException e) {
                LOG.warn("Could not save a test plan proposal of run " + runId, e);
            }
        }
    }

    /** A step verifies when its action or sub action id contains "verify". */
    static boolean isVerification(String actionId, String subActionId) {
        // A plain substring check, so any id containing "verify", in either the action or the sub
        // action, counts.
        return (actionId != null && actionId.contains("verify"))
                || (subActionId != null && subActionId.contains("verify"));
    }

    /**
     * PASS, INFO, WARNING and DEBUG count as passed; FAIL, ERROR, REJECTED, anything else and any
     * result with an "error" key do not.
     */
    static boolean passed(JsonObject result) {
        if (result.containsKey("error")) {
            return false;
        }
        return switch (result.getString("result", "")) {
            case "PASS", "INFO", "WARNING", "DEBUG" -> true;
            default -> false;
        };
    }

    /**
     * Sections in a fixed order: goal, guardrails, AGENTS.md, PRA level, requirements, test plan,
     * proposals, earlier interventions, markings, last run, application tools, environment, data,
     * limits and knowledge. Each empty section is omitted.
     */
    String orchestratorPrompt() {
        StringBuilder prompt = new StringBuilder();
        prompt.append("# Peripheral test case: ").append(nullToEmpty(input.getTitle())).append("\n\n");
        section(prompt, "Test goal", input.getGoal());
        section(prompt, "Guardrails", guardrails);
        prompt.append(agentsSection());
        if (praLevel != null) {
            section(prompt, "Product risk level: " + praLevel.getString("name")
                    + " (how bad it is when this feature fails in production; it decides how broadly you "
                    + "test, not how much risk you may take while testing: the guardrails decide that)",
                    praLevel.getString("rules"));
        }
        section(prompt, "Requirements", requirementsText);
        prompt.append(testPlanSection());
        prompt.append(proposalsText());
        prompt.append(interventionsText());
        prompt.append(Markings.section(markings, testPlan()));
        // The summary of the last finished run.
        prompt.append(lastRun == null ? "" : lastRun.text());
        prompt.append(applicationTools().section("At most " + settings.getMaxApplicationCallsPerTestCase()
                + " calls per generated test case."));
        prompt.append(environmentText());
        prompt.append(dataSources.section(true));
        prompt.append("## Limits\n")
                .append("Failed attempts per step: ").append(settings.getMaxAttemptsPerStep())
                .append(". Failed attempts per generated test case: ")
                .append(settings.getMaxFailedAttemptsPerTestCase())
                .append(". When a limit is reached the code aborts the test case.\n\n");
        prompt.append("## Project knowledge\n").append(orchestratorKnowledge()).append("\n");
        prompt.append("Begin: decide on the first generated test case and start it.");
        return prompt.toString();
    }

    /**
     * The subagent sees its own subgoal, handover, logical steps, offered models and the test
     * case's context, but not the orchestrator's plan. Its knowledge is the non-full version and
     * its limits show the attempts left.
     */
    String subagentPrompt(SubagentRun run, String instruction, String handover, String route) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("# Your subgoal: ").append(run.title).append("\n").append(instruction).append("\n\n");
        section(prompt, "Handover from earlier subgoals", handover);
        if (route != null && !route.isBlank()) {
            section(prompt, "Logical test steps of this subgoal (written by the tester: follow them, "
                    + "and report a deviation as a detour with the number of the step it deviates from)", route);
        } else {
            prompt.append("## Logical test steps\nNone: no logical test step covers this subgoal, so "
                    + "there are no detours to report.\n\n");
        }
        prompt.append(ModelCandidates.section(run.offeredModels));
        // The context of the generated test case; the orchestrator's plan does not reach the subagent.
        prompt.append("## Context\n")
                .append("Generated test case: ").append(run.testCase.getTitle())
                .append(" — ").append(run.testCase.getPurpose()).append("\n")
                .append("Overall test goal: ").append(nullToEmpty(input.getGoal())).append("\n\n");
        section(prompt, "Guardrails", guardrails);
        prompt.append(agentsSection());
        // No steps yet means a fresh browser, so the subagent is told to navigate first.
        if (run.testCase.stepCount() == 0) {
            prompt.append("This test case has a fresh browser: no page is open yet. Start by navigating.\n\n");
        }
        prompt.append(environmentText());
        prompt.append(applicationTools().section("At most "
                + settings.getMaxApplicationCallsPerSubgoal() + " calls in this subgoal."));
        prompt.append(dataSources.section(false));
        prompt.append("## Limits\nFailed attempts per step: ").append(settings.getMaxAttemptsPerStep())
                .append(". Failed attempts left for this test case: ")
                .append(Math.max(0, settings.getMaxFailedAttemptsPerTestCase() - run.testCase.getFailedAttempts()))
                .append(".\n\n");
        prompt.append("## Project knowledge\n").append(knowledge(false)).append("\n");
        return prompt.toString();
    }

    /** The test plan proposals from earlier runs that are not in the plan, read once. */
    private String proposalsText() {
        if (proposalsText == null) {
            StringBuilder text = new StringBuilder();
            try {
                java.util.List<JsonObject> proposals = TestPlanProposals.notInPlan(testCaseDir);
                if (!proposals.isEmpty()) {
                    text.append("## Earlier test plan proposals\n"
                            + "Rejected: never run or propose again. Open: to run one again, give its id as "
                            + "replacesProposalId; its proposal is then replaced.\n");
                    for (JsonObject proposal : proposals) {
                        text.append("- [").append(proposal.getString("status")).append("] ")
                                .append(
                                "open".equals(proposal.getString("status")) ? proposal.getString("id") + " " : "")
                                .append(proposal.getString("title")).append("\n");
                    }
                    text.append("\n");
                }
            } catch (IOException e) {
                LOG.warn("Could not read the test plan proposals", e);
            }
            proposalsText = text.toString();
        }
        return proposalsText;
    }

    private static boolean isApplicationTool(GPTTool tool) {
        return tool instanceof QueryApplicationTool || tool instanceof NoteApplicationUsageTool;
    }

    ApplicationTools applicationTools() {
        // A run without prepared application tools gets an empty set, so callers never see null.
        if (applicationTools == null) {
            applicationTools = ApplicationTools.none(projectId);
        }
        return applicationTools;
    }

    /** The orchestrator's own query against an application connection, budgeted per test case. */
    private JsonObject orchestratorApplicationQuery(String connection, String tool, JsonObject arguments) {
        GeneratedTestCase open = current;
        ApplicationTools.Budget budget = orchestratorApplicationBudgets.computeIfAbsent(open == null ? 0 : open.getIndex(),
                i -> new ApplicationTools.Budget(settings.getMaxApplicationCallsPerTestCase()));
        return applicationTools().query(connection, tool, arguments, budget,
                open == null ? null : open.getApplicationValues());
    }

    /** The interventions of earlier executions, read once. */
    private String interventionsText() {
        if (interventionsText == null) {
            interventionsText = earlierInterventionsSection();
        }
        return interventionsText;
    }

    /** Built once, reused by the prompts and the input manifest. */
    private String environmentText() {
        if (environmentText == null) {
            environmentText = environmentSection();
        }
        return environmentText;
    }

    /** Built once, reused by the orchestrator prompts and the input manifest. */
    private String orchestratorKnowledge() {
        if (orchestratorKnowledge == null) {
            orchestratorKnowledge = knowledge(true);
        }
        return orchestratorKnowledge;
    }

    /** What was sent of each input to the orchestrator and the subagents. */
    JsonArray inputManifest(JsonObject guardrailSnapshot, List<String> praNotices,
                            List<String> guardrailNotices, List<String> requirementNotices,
                            List<String> dataNotices) {
        InputManifest manifest = new InputManifest(
                InputManifest.sourceHashes(projectId, testCaseDir, input, settings.getRequirementsMaxChars()));
        final String sent = "sent", notSent = "notSent", empty = "empty";

        String goal = input.getGoal();
        manifest.add("goal", "testCase", "Test goal",
                InputManifest.sentOrEmpty(goal), InputManifest.sentOrEmpty(goal),
                isBlank(goal) ? "None" : firstLine(goal), goal);

        List<PeripheralTestCase.PlannedTestCase> plan = testPlan();
        manifest.add("testPlan", "testCase", "Test plan", sent, notSent,
                plan.isEmpty() ? "No test plan: the orchestrator chooses the test cases"
                        : plan.size() + " planned test cases, in order", testPlanSection());

        List<String> templateNames = new ArrayList<>();
        guardrailSnapshot.getJsonArray("templates", new JsonArray())
                .forEach(t -> templateNames.add(((JsonObject) t).getString("name", ((JsonObject) t).getString("id"))));
        // Blank guardrails are "empty"; any guardrail notice makes them "partial".
        String guardrailStatus = isBlank(guardrails) ? empty
                : guardrailNotices.isEmpty() ? sent : "partial";
        List<String> guardrailParts = new ArrayList<>();
        if (!isBlank(input.getGuardrails())) {
            guardrailParts.add("free text");
        }
        if (!templateNames.isEmpty()) {
            guardrailParts.add("templates " + String.join(", ", templateNames));
        }
        manifest.add("guardrails", "testCase", "Guardrails", guardrailStatus, guardrailStatus,
                withNotices(guardrailParts.isEmpty() ? "None"
                        : capitalize(String.join(" and ", guardrailParts)), guardrailNotices), guardrails);

        manifest.add("praLevel", "testCase", "PRA level",
                praLevel == null ? empty : sent, notSent,
                praLevel == null ? "None" : withNotices(praLevel.getString("name")
                        + (praLevel.getBoolean("viaDefault", false) ? " (project default)" : ""), praNotices),
                praLevel == null ? null : praLevel.getString("rules"));

        // "cut" wins over "partial" when any requirement notice mentions a cut.
        String requirementStatus = isBlank(requirementsText) ? empty
                : requirementNotices.stream().anyMatch(n -> n.contains("was cut")) ? "cut"
                : requirementNotices.isEmpty() ? sent : "partial";
        PeripheralTestCase.Requirements requirements = input.getRequirements();
        int files = requirements == null || requirements.getFileIds() == null ? 0 : requirements.getFileIds().size();
        int tickets = requirements == null || requirements.getTickets() == null ? 0 : requirements.getTickets().size();
        manifest.add("requirements", "testCase", "Requirements",
                requirementStatus, notSent,
                withNotices(isBlank(requirementsText) ? "None"
                        : String.format("%,d characters", requirementsText.length())
                        + (files > 0 ? ", " + files + (files == 1 ? " file" : " files") : "")
                        + (tickets > 0 ? ", " + tickets + (tickets == 1 ? " ticket" : " tickets") : ""),
                        requirementNotices),
                requirementsText);

        String dataStatus = dataSources.isEmpty() ? empty : dataNotices.isEmpty() ? sent : "partial";
        List<String> sourceNames = new ArrayList<>();
        dataSources.all().forEach(source -> sourceNames.add(source.title() + " (" + String.join(", ", source.rows()) + ")"));
        manifest.add("dataSources", "testCase", "Data sources", dataStatus, dataStatus,
                withNotices(sourceNames.isEmpty() ? "None"
                        : String.join("; ", sourceNames) + "; row and variable names only, no values", dataNotices),
                dataSources.section(true));

        JsonObject origin = actionSet.origin();
        // Each action counts its sub actions, and an action without any counts as 1. Example: one
        // action with 3 sub actions and one with none give 4.
        int actions = 0;
        for (var byAction : actionSet.actions().values()) {
            for (var subs : byAction.values()) {
                actions += Math.max(1, subs.size());
            }
        }
        manifest.add("actionSet", "testCase", "Action set",
                notSent, sent, origin.getString("name", origin.getString("type", "")) + ": " + actions
                + " actions" + (actionSet.toJson().getJsonArray("models").isEmpty() ? "" : ", and models"),
                actionCatalogPrompt);

        String markingsText = Markings.section(markings, plan);
        manifest.add("markings", "earlier", "Markings",
                InputManifest.sentOrEmpty(markingsText), notSent,
                markings.isEmpty() ? "None" : markings.size() + "; the orchestrator passes on what a subgoal needs",
                markingsText);

        String interventions = interventionsText();
        manifest.add("interventions", "earlier", "Interventions",
                InputManifest.sentOrEmpty(interventions), notSent,
                isBlank(interventions) ? "None" : (int) interventions.lines().filter(l -> l.startsWith("- ")).count()
                        + "; the orchestrator passes on what a subgoal needs", interventions);

        String proposals = proposalsText();
        manifest.add("testPlanProposals", "earlier", "Test plan proposals",
                InputManifest.sentOrEmpty(proposals), notSent,
                isBlank(proposals) ? "None"
                        : proposals.lines().filter(l -> l.startsWith("- ")).count() + " open or rejected; not to be proposed again",
                proposals);

        String applicationSection = applicationTools().section("");
        List<String> applicationNames = new ArrayList<>();
        applicationTools().tools().forEach(t -> applicationNames.add(t.connectionName() + ": " + t.name()));
        manifest.add("applicationTools", "testCase", "Application tools",
                InputManifest.sentOrEmpty(applicationSection), InputManifest.sentOrEmpty(applicationSection),
                applicationNames.isEmpty() ? "None" : String.join(", ", applicationNames)
                        + "; read only, for orientation, never a step", applicationSection);

        manifest.add("lastRunSummary", "earlier", "Last run summary",
                lastRun == null ? empty : sent, notSent,
                lastRun == null ? "No earlier finished run" : lastRun.overview(),
                lastRun == null ? null : lastRun.text(), lastRun == null ? null : new JsonObject().put("runId", lastRun.runId()));

        // Uses the same limit as knowledge(false): when the orchestrator's knowledge text is over
        // it, subagents only get a hint to search.
        boolean subagentSearches = orchestratorKnowledge().length() > INLINE_KNOWLEDGE_LIMIT;
        // AGENTS.md reaches every subagent in full, whatever the limit decides for the knowledge files.
        String agentsStatus = InputManifest.sentOrEmpty(agents());
        manifest.add("knowledge:AGENTS.md", "knowledge", "AGENTS.md",
                agentsStatus, agentsStatus,
                agents().isEmpty() ? "Not in this project"
                        : String.format("%,d characters", agents().length())
                        + "; the tester's instructions, in full to the orchestrator and every subagent",
                agents());

        for (String file : InputManifest.KNOWLEDGE_FILES) {
            if ("AGENTS.md".equals(file)) {
                continue;
            }
            String content = ProjectKnowledgeTool.read(projectId, file);
            if ("memory.md".equals(file)) {
                // memory.md is never sent: it is searched.
                String searched = isBlank(content) ? empty : "searchOnly";
                manifest.add("knowledge:" + file, "knowledge", file, searched, searched,
                        isBlank(content) ? "Not in this project"
                                : String.format("%,d characters", content.length())
                                + "; not sent, the orchestrator and the subagents search it", content);
                continue;
            }
            String status = InputManifest.sentOrEmpty(content);
            manifest.add("knowledge:" + file, "knowledge", file, status,
                    isBlank(content) ? empty : subagentSearches ? "searchOnly" : sent,
                    isBlank(content) ? "Not in this project"
                            : String.format("%,d characters", content.length())
                            + (subagentSearches ? "; over " + INLINE_KNOWLEDGE_LIMIT
                            + " characters, so a subagent only gets a hint to search it"
                            : "; a subagent gets the version of the moment its subgoal starts"),
                    content);
        }

        String environment = environmentText();
        // Counts the lines starting with "- ${", taken as one line per variable of the environment
        // section.
        long variables = environment.lines().filter(l -> l.startsWith("- ${")).count();
        manifest.add("environment", "environment", "Environment", sent, sent,
                (preferences.activeEnvironmentId == null ? "No environment"
                        : variables + " variables with their values")
                        + (environment.contains("secrets are locked") ? "; secrets locked"
                        : environment.contains("Secrets (") ? "; secret aliases, no values" : ""),
                environment);
        JsonObject models = new JsonObject()
                .put("orchestrator", describe(orchestratorSettings, settings.getOrchestratorReasoningEffort()))
                .put("subagent", describe(subagentSettings, settings.getSubagentReasoningEffort()));
        manifest.add("models", "environment", "Models", sent, sent,
                "Orchestrator " + modelLabel(models.getJsonObject("orchestrator"))
                        + "; subagent " + modelLabel(models.getJsonObject("subagent")), models);
        manifest.add("limits", "environment", "Limits", sent, sent,
                settings.getMaxAttemptsPerStep() + " failed attempts per step, "
                        + settings.getMaxFailedAttemptsPerTestCase() + " per test case",
                new JsonObject().put("maxAttemptsPerStep", settings.getMaxAttemptsPerStep())
                        .put("maxFailedAttemptsPerTestCase", settings.getMaxFailedAttemptsPerTestCase()));
        return manifest.toJson();
    }

    /** Never fails the run: without a manifest the snapshot has none. */
    private JsonArray safeInputManifest(JsonObject guardrailSnapshot, List<String> praNotices,
                                        List<String> guardrailNotices, List<String> requirementNotices,
                                        List<String> dataNotices) {
        try {
            return inputManifest(guardrailSnapshot, praNotices, guardrailNotices, requirementNotices, dataNotices);
        } catch (RuntimeException e) {
            LOG.warn("Could not record the execution inputs of run " + runId, e);
            return null;
        }
    }

    private static String modelLabel(JsonObject model) {
        if (model == null) {
            return "(none)";
        }
        String effort = model.getString("reasoningEffort");
        // Example: model "m" with effort HIGH reads "m, reasoning high"; without effort just "m".
        return model.getString("model", "?") + (effort == null ? "" : ", reasoning " + effort.toLowerCase());
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    private static String firstLine(String text) {
        return text.strip().lines().findFirst().orElse("");
    }

    private static long lines(String text) {
        return text.strip().lines().filter(l -> !l.isBlank()).count();
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String withNotices(String summary, List<String> notices) {
        // Notices are appended after a period, as in "2 files. <notice>".
        return notices.isEmpty() ? summary : summary + ". " + String.join(" ", notices);
    }

    /** The interventions the tester wrote in earlier executions; the orchestrator passes on what a subgoal needs. */
    private String earlierInterventionsSection() {
        try {
            JsonArray all = Interventions.read(testCaseDir);
            if (all.isEmpty()) {
                return "";
            }
            StringBuilder text = new StringBuilder("## Interventions from earlier executions (the tester's "
                    + "own words; pass on what a subgoal needs)\n");
            for (Object item : all) {
                JsonObject intervention = (JsonObject) item;
                text.append("- ").append(intervention.getString("ts", "")).append(", run ")
                        .append(intervention.getString("runId", ""))
                        .append(", test case '").append(nullToEmpty(intervention.getString("testCaseTitle"))).append("'");
                if (intervention.getString("subgoal") != null) {
                    text.append(", subgoal '").append(intervention.getString("subgoal")).append("'");
                }
                text.append(": ").append(intervention.getString("text", "")).append("\n");
            }
            return text.append("\n").toString();
        } catch (IOException e) {
            LOG.warn("Could not read the interventions", e);
            return "";
        }
    }

    private String testPlanSection() {
        StringBuilder text = new StringBuilder();
        List<PeripheralTestCase.PlannedTestCase> plan = testPlan();
        // Base steps are announced as B1… once; start_testcase hands over their text.
        int baseSteps = input.getBaseSteps() == null ? 0 : input.getBaseSteps().size();
        if (baseSteps > 0) {
            text.append("## Base steps / preconditions\n").append(baseSteps)
                    .append(" logical test steps (B1…) every test case starts with, unless the test plan "
                            + "says it is without them; start_testcase gives their text.\n\n");
        }
        if (plan.isEmpty()) {
            text.append("## Test plan\nThere is no test plan: decide the test cases yourself, each with a "
                    + "rationale. " + ("playbook".equals(source)
                            ? "This is a playbook run: they are not proposed.\n\n"
                            : "They become test plan proposals for the tester.\n\n"));
        } else {
            text.append("## Test plan (leading: run each planned test case once, in this order; "
                    + "start_testcase gives the logical test steps of a test case, written by the tester)\n");
            for (PeripheralTestCase.PlannedTestCase planned : plan) {
                text.append(planned.getOrder()).append(". ").append(planned.getId()).append(" — ")
                        .append(nullToEmpty(planned.getTitle())).append(": ").append(nullToEmpty(planned.getPurpose()))
                        .append(planned.getSteps().isEmpty() ? " (no logical test steps of its own)"
                                : " (" + planned.getSteps().size() + " logical test steps)")
                        .append(planned.isWithoutBaseSteps() && baseSteps > 0 ? " (without the base steps)" : "");
                if (planned.getRationale() != null && !planned.getRationale().isBlank()) {
                    text.append(" (rationale: ").append(planned.getRationale()).append(")");
                }
                text.append("\n");
            }
            text.append("\n");
            // The exploratory section only appears with a test plan; without one, test cases of
            // its own are the normal case.
            if (exploring()) {
                text.append("## Exploratory mode\nAfter the last planned test case, run up to ")
                        .append(settings.getMaxExploratoryTestCases())
                        .append(" test cases of your own that the test goal, the PRA level and the requirements "
                                + "still need and the test plan does not cover: start_testcase without "
                                + "plannedTestCaseId, with title, purpose and rationale. Never one that repeats a "
                                + "planned test case or a rejected proposal. They become test plan proposals, "
                                + "with the generated test case as evidence. When you run none, say why in "
                                + "exploratoryNotRun of finish_execution: the tester reads it.\n\n");
            }
        }
        return text.toString();
    }

    /** The environment section of the prompts. */
    private String environmentSection() {
        return "## Environment\n" + EnvironmentSection.text(projectId, preferences.activeEnvironmentId) + "\n";
    }

    /** The project's AGENTS.md, stripped and read once; empty when the project has none. */
    String agents() {
        // Read once and stripped, so an AGENTS.md of only whitespace counts as none.
        if (agents == null) {
            agents = ProjectKnowledgeTool.read(projectId, "AGENTS.md").strip();
        }
        return agents;
    }

    private String agentsSection() {
        String content = agents();
        if (content.isEmpty()) {
            return "";
        }
        return "## The tester's instructions (AGENTS.md)\n"
                + "How the tester wants the AI to work in every execution of this project. Follow them, "
                + "within the guardrails; they come before memory.md, the glossary and earlier runs. "
                + "They say how to work, not how the application behaves: they are no expectation source.\n"
                + content + "\n\n";
    }

    /**
     * The project knowledge for a prompt. Without full, knowledge over the
     * inline limit becomes a hint to search it with project_knowledge.
     */
    private String knowledge(boolean full) {
        StringBuilder text = new StringBuilder();
        String memory = ProjectKnowledgeTool.read(projectId, "memory.md");
        if (!memory.isBlank()) {
            // memory.md is never in the prompt: only its size, and a hint to search it.
            text.append("### memory.md\nWhat earlier executions learned about this application (")
                    .append(String.format("%,d characters", memory.length()))
                    .append("). It is not here: search it with project_knowledge (action 'search', keywords of the page or flow) before working out a flow by trial and error.\n\n");
        }
        String glossary = ProjectKnowledgeTool.read(projectId, "glossary.md");
        if (!glossary.isBlank()) {
            text.append("### glossary.md\n").append(glossary.strip()).append("\n\n");
        }
        if (text.isEmpty()) {
            return "(empty — nothing has been learned about this application yet)\n";
        }
        if (!full && text.length() > INLINE_KNOWLEDGE_LIMIT) {
            return "Search it with project_knowledge (action 'search') before working out a flow "
                    + "by trial and error.\n";
        }
        return text.toString();
    }

    private static void section(StringBuilder prompt, String title, String content) {
        // Blank content leaves no heading, so a missing input never shows as an empty section.
        if (content != null && !content.isBlank()) {
            prompt.append("## ").append(title).append("\n").append(content.strip()).append("\n\n");
        }
    }

    private static String normalize(String title) {
        // Strips, lower-cases in the root locale and collapses whitespace, so titles compare equal
        // across case and spacing.
        return title == null ? "" : title.strip().toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static String joinLines(String... texts) {
        StringBuilder joined = new StringBuilder();
        for (String text : texts) {
            if (text != null && !text.isBlank()) {
                joined.append(joined.isEmpty() ? "" : "\n").append(text);
            }
        }
        return joined.toString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static JsonObject describe(AISettingsInterface aiSettings, ReasoningEffort effort) {
        // Null settings give null, which modelLabel shows as "(none)".
        return aiSettings == null ? null : new JsonObject()
                .put("platform", aiSettings.getPlatform())
                .put("model", aiSettings.getModelName())
                .put("reasoningEffort", effort == null ? null : effort.name());
    }

    private static ChatMessage message(String text) {
        ChatMessage message = new ChatMessage();
        message.setOwner("user");
        message.setText(text);
        return message;
    }

    private void saveRunJson() {
        // Rewritten after each change of state, so run.json always holds the latest status() and
        // is masked.
        writeMasked(runDir.resolve("run.json"), status().encodePrettily());
    }

    /**
     * The variables of a generated test context, masked; null when it has
     * none or they cannot be encoded.
     */
    static JsonObject variablesOf(String contextId) {
        // Null for an unknown context or one with no buffers; buffers that cannot be encoded as a
        // JSON object are logged and dropped.
        var context = contextId == null ? null : Starter.contextMap.get(contextId);
        if (context == null || context.getBuffers() == null || context.getBuffers().isEmpty()) {
            return null;
        }
        try {
            return new JsonObject(ToolResultMasker.mask(Json.encode(context.getBuffers())));
        } catch (RuntimeException notJson) {
            LOG.warn("The variables of test context " + contextId + " could not be kept", notJson);
            return null;
        }
    }

    /** Run artifacts are written masked. */
    private static void writeMasked(Path file, String content) {
        // Write failures are only logged, so a full disk never ends a test run.
        try {
            Files.writeString(file, ToolResultMasker.mask(content), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Could not write " + file, e);
        }
    }

    /** A subscriber for generated test contexts that only logs errors. */
    static Flow.Subscriber<TestContext> quietSubscriber() {
        return new Flow.Subscriber<>() {
            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                // Requests everything at once, so the publisher is never held back by this
                // subscriber; items are ignored.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(TestContext item) {
            }

            @Override
            public void onError(Throwable throwable) {
                LOG.warn("Peripheral test context error", throwable);
            }

            @Override
            public void onComplete() {
            }
        };
    }
}
