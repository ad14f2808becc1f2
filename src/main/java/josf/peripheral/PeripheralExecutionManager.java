/*
 * Starts, continues and recovers Peripheral runs. start and continueTestCase both read the stored
 * test case and merge the project settings with its own limits. Each prepares the execution on the
 * caller's thread so setup errors reach the caller, registers it by run id in a shared map, and
 * only then starts it on a virtual thread. isLive and get look runs up in that map, while recovery
 * works on run.json files alone, once per process.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import josf.storage.workspace.ProjectModel;
import josf.test.TestPreferences;
import josf.util.Logger;

import webApp.Starter;

/**
 * Keeps the Peripheral executions by run id and starts them, each in its own virtual thread, so
 * the caller that accepted the request stays free.
 */
public final class PeripheralExecutionManager {

	private static final Logger LOG = Logger.getLogger(PeripheralExecutionManager.class);

	/**
	 * Concurrent because request threads and run threads reach it at once; a continuation replaces
	 * the earlier entry of its run.
	 */
	private static final Map<String, PeripheralExecution> EXECUTIONS = new ConcurrentHashMap<>();

	private PeripheralExecutionManager() {
	}

	/**
	 * Prepares a run of a stored Peripheral test case and starts it in its own thread. What fails
	 * while preparing fails here, synchronously, and the caller gets no run.
	 */
	public static PeripheralExecution start(String projectId, String peripheralId, TestPreferences preferences,
			String sessionToken, String source) throws IOException {
		final Path testCaseDir = PeripheralStorage.findTestCaseDir(projectId, peripheralId);
		final PeripheralTestCase input = PeripheralStorage.readTestCase(testCaseDir);
		if(input.getGoal() == null || input.getGoal().isBlank())
			throw new IllegalArgumentException("The Peripheral test case has no test goal.");
		final var settings = effectiveSettings(PeripheralStorage.readSettings(projectId), input);
		// Pruning to the keepRuns setting happens before the new run is created.
		PeripheralStorage.pruneRuns(projectId, testCaseDir, settings.getKeepRuns());
		final var execution = new PeripheralExecution(projectId, testCaseDir, input, settings, preferences, sessionToken);
		execution.setSource(source);
		// prepare runs synchronously, so an exception from it propagates before the run is
		// registered or started.
		execution.prepare();
		// Registered before its thread starts, so isLive and get see the run as soon as start
		// returns.
		EXECUTIONS.put(execution.getRunId(), execution);
		Thread.ofVirtual().name("peripheral-" + execution.getRunId()).start(execution);
		return execution;
	}

	/**
	 * Continues an aborted generated test case of a finished run after the given step, in a new
	 * execution under the same run id.
	 */
	public static synchronized PeripheralExecution continueTestCase(String projectId, String peripheralId,
			String runId, int index, String upToStepId, TestPreferences preferences, String sessionToken)
			throws IOException {
		// The pattern keeps the id a single path segment of letters, digits and hyphens, so "../x"
		// is rejected before it is resolved under runs.
		if(runId == null || !runId.matches("[A-Za-z0-9-]+"))
			throw new IllegalArgumentException("Invalid run id.");
		// The method is synchronized, so this check and the registration below cannot interleave
		// with another continuation.
		if(isLive(runId))
			throw new IllegalStateException("This run is still running.");
		final var testCaseDir = PeripheralStorage.findTestCaseDir(projectId, peripheralId);
		final var runFile = testCaseDir.resolve("runs").resolve(runId).resolve("run.json");
		if(!Files.exists(runFile))
			throw new IllegalArgumentException("Unknown run: " + runId);
		final JsonObject run = new JsonObject(Files.readString(runFile, StandardCharsets.UTF_8));
		// The stored status also blocks runs this process does not hold in its map.
		if("RUNNING".equals(run.getString("status")) || "PAUSED".equals(run.getString("status")))
			throw new IllegalStateException("This run is still running.");
		JsonObject summary = null;
		// No break: if two summaries share the index, the last one wins.
		for(final Object item : run.getJsonArray("testCases", new JsonArray())) {
			if(item instanceof JsonObject tc && tc.getInteger("index", -1) == index) summary = tc;
		}
		if(summary == null)
			throw new IllegalArgumentException("Test case " + index + " is not in run " + runId + ".");
		if(!GeneratedTestCase.Outcome.ABORTED.name().equals(summary.getString("outcome")))
			throw new IllegalStateException("Only an Aborted test case can be continued.");
		final JsonObject previous = PeripheralStorage.readGenerated(projectId, peripheralId, runId, index);
		if(previous == null)
			throw new IllegalArgumentException("Generated test case " + index + " of run " + runId + " does not exist.");
		// the step to take over after has to be in the generated test case
		if(upToStepId == null || !hasStep(previous.getJsonArray("steps"), upToStepId))
			throw new IllegalArgumentException("Unknown step to take over after: " + upToStepId);
		final var input = PeripheralStorage.readTestCase(testCaseDir);
		final var settings = effectiveSettings(PeripheralStorage.readSettings(projectId), input);
		// A summary without continuation gives version 1 and a thread named peripheral-<runId>-c1;
		// a stored 1 gives 2.
		final int version = summary.getInteger("continuation", 0) + 1;
		final var execution = new PeripheralExecution(projectId, testCaseDir, input, settings, preferences, sessionToken, runId,
				new PeripheralExecution.Continuation(index, version, upToStepId, previous, run));
		execution.setSource("editor");
		execution.prepare();
		// An exception from prepare or startContinuation leaves the earlier map entry in place.
		execution.startContinuation();
		EXECUTIONS.put(runId, execution);
		Thread.ofVirtual().name("peripheral-" + runId + "-c" + version).start(execution);
		return execution;
	}

	/** Whether a generated step tree, step groups included, contains a step with the given id. */
	static boolean hasStep(JsonArray steps, String stepId) {
		// Depth-first over steps and nested testStepGroup.testSteps; a null tree or non-object
		// items contribute nothing, and stepId must not be null.
		for(final Object item : steps == null ? new JsonArray() : steps) {
			if(!(item instanceof JsonObject step)) continue;
			if(stepId.equals(step.getString("stepId"))) return true;
			final JsonObject group = step.getJsonObject("testStepGroup");
			if(group != null && hasStep(group.getJsonArray("testSteps"), stepId)) return true;
		}
		return false;
	}

	public static boolean isLive(String runId) {
		// A null id or an id never registered in this process counts as not live.
		final var execution = runId == null ? null : EXECUTIONS.get(runId);
		return execution != null && execution.isLive();
	}

	/** Makes recoverInterruptedRuns do its work only once. */
	private static final AtomicBoolean RECOVERED = new AtomicBoolean();

	/**
	 * Finishes runs that were cut off: every run.json of the workspace's projects that still says
	 * RUNNING or PAUSED gets FINISHED, and every test case without outcome ABORTED with the reason
	 * "JOSF shut down".
	 */
	public static void recoverInterruptedRuns() {
		// compareAndSet lets exactly one caller through even under concurrent calls; the flag is
		// set before the workspace check, so a call made with no workspace still uses up the one
		// pass.
		if(!RECOVERED.compareAndSet(false, true)) return;
		if(Starter.getWorkspace() == null || Starter.getWorkspace().getProjects() == null) return;
		for(final ProjectModel project : Starter.getWorkspace().getProjects()) {
			final Path root = Paths.get(project.getLocation(), "peripheral");
			if(!Files.isDirectory(root)) continue;
			// run.json is found at any depth. One exception ends the checks of this project only,
			// leaving its remaining run files as they are.
			try(final var files = Files.walk(root)) {
				for(final Path runFile : files.filter(p -> p.getFileName().toString().equals("run.json")).toList()) {
					recover(runFile);
				}
			} catch(Exception e) {
				LOG.warn("Could not check Peripheral runs of project " + project.getId(), e);
			}
		}
	}

	static void recover(Path runFile) throws IOException {
		final JsonObject run = new JsonObject(Files.readString(runFile, StandardCharsets.UTF_8));
		final String status = run.getString("status");
		// Finished runs are left untouched, so recovering a file twice changes it once.
		if(!"RUNNING".equals(status) && !"PAUSED".equals(status)) return;
		for(final Object item : run.getJsonArray("testCases", new JsonArray())) {
			final var testCase = (JsonObject) item;
			if(testCase.getString("outcome") != null) continue;
			testCase.put("outcome", "ABORTED")
					.put("reason", "JOSF shut down")
					.put("abortCause", "environment");
			final Path file = runFile.getParent().resolve(
					testCase.getString("file", "testcases/" + testCase.getInteger("index") + ".json"));
			if(Files.exists(file)) {
				final JsonObject generated = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
				generated.put("outcome", "ABORTED").put("outcomeReason", "JOSF shut down").put("abortCause", "environment");
				Files.writeString(file, generated.encodePrettily(), StandardCharsets.UTF_8);
			}
		}
		// run.json is written last, so when a generated file cannot be written the run still reads
		// RUNNING or PAUSED and matches a later recovery.
		run.put("status", "FINISHED").put("activeTestCase", null).put("activeSubgoal", null).put("continuation", null);
		if(run.getString("finishedAt") == null) run.put("finishedAt", Instant.now().toString());
		Files.writeString(runFile, run.encodePrettily(), StandardCharsets.UTF_8);
	}

	public static PeripheralExecution get(String runId) {
		return EXECUTIONS.get(runId);
	}

	/** The project defaults, overridden by the limits of the Peripheral test case itself. */
	private static PeripheralSettings effectiveSettings(PeripheralSettings project, PeripheralTestCase input) {
		// A fresh object is filled field by field, so the project's settings stay unchanged.
		final var effective = new PeripheralSettings();
		effective.setOrchestratorAiSettingsId(project.getOrchestratorAiSettingsId());
		effective.setSubagentAiSettingsId(project.getSubagentAiSettingsId());
		effective.setKeepRuns(project.getKeepRuns());
		effective.setRequirementsMaxChars(project.getRequirementsMaxChars());
		effective.setOrchestratorReasoningEffort(project.getOrchestratorReasoningEffort());
		effective.setSubagentReasoningEffort(project.getSubagentReasoningEffort());
		effective.setRecordingMode(project.getRecordingMode());
		effective.setRecordingQuality(project.getRecordingQuality());
		effective.setMaxExploratoryTestCases(project.getMaxExploratoryTestCases());
		effective.setMaxApplicationCallsPerSubgoal(project.getMaxApplicationCallsPerSubgoal());
		effective.setMaxApplicationCallsPerTestCase(project.getMaxApplicationCallsPerTestCase());
		final var overrides = input.getSettings();
		// Only the two attempt limits can be overridden, and null means not set: project 3 with
		// override null gives 3, override 5 gives 5.
		effective.setMaxAttemptsPerStep(overrides != null && overrides.getMaxAttemptsPerStep() != null
				? overrides.getMaxAttemptsPerStep() : project.getMaxAttemptsPerStep());
		effective.setMaxFailedAttemptsPerTestCase(overrides != null && overrides.getMaxFailedAttemptsPerTestCase() != null
				? overrides.getMaxFailedAttemptsPerTestCase() : project.getMaxFailedAttemptsPerTestCase());
		return effective;
	}
}
