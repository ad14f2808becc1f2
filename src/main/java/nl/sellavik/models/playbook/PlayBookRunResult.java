/*
 * Builds a summary of one play book run: it copies the run's identity and timestamps, then walks
 * every play list's test case steps, feature step definitions, failing post-conditions and
 * peripheral results to find the highest-ranked Status. It also counts tests, skips and failures.
 * The constructor does all the work in a fixed order, sharing the mutable result and allSkipped
 * fields with the step helpers, so the SKIP fallback is decided only after every source has been
 * seen.
 */
package nl.sellavik.models.playbook;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import josf.action.Status;
import josf.model.base.PeripheralRun;
import josf.model.base.PlayBookRun;
import josf.model.base.PostCondition;
import josf.model.testStep.GroupCondition;
import josf.model.testStep.TestStep;
import josf.model.testStep.TrackingGroup;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString

public class PlayBookRunResult {

	String id;
	String playBookId;
	String name;
	String description;

	String dateTimeStamp;
	String endDateTimeStamp;

	/**
	 * Aggregated status, seeded with UNDEFINED by the run constructor and only ever raised to a
	 * higher ordinal.
	 */
	Status result;

	boolean isCLIRun = false;

	long testCount = 0;
	long failCount = 0;
	long skipCount = 0;

	/**
	 * Cleared by any non-SKIP step or peripheral result; read once to turn an untouched UNDEFINED
	 * into SKIP.
	 */
	private boolean allSkipped = true;
	
	public PlayBookRunResult(PlayBookRun run) {
		this.id = run.id;
		this.playBookId = run.playBookId;
		this.name = run.name;
		this.description = run.description;
		this.dateTimeStamp = run.dateTimeStamp;
		this.endDateTimeStamp = run.endDateTimeStamp;
		result = Status.UNDEFINED;

		// Without play lists, result stays UNDEFINED rather than becoming SKIP, and all counts
		// stay zero.
		if (run.playListRuns != null) {
			run.playListRuns
				.forEach(list -> list.testCases
						.forEach(testcase -> {
							if (testcase.steps != null) {
								Arrays
								.asList(testcase.steps)
								.forEach(this::processStep);
								
								for (TestStep step : testcase.steps) {
								}
							}
							if (testcase.postCondition != null && testcase.postCondition.failOnError) { // A failing postcondition only counts above WARNING
								Status postConditionLevel = getResultLevelPostCondition(testcase.postCondition);
								int postConditionFailed = postConditionLevel.compareTo(Status.WARNING);
								if (postConditionFailed > 0) {
									// Raises the result only; a lower post-condition level never
									// lowers it.
									if (postConditionLevel.compareTo(result) > 0 ) {
										result = postConditionLevel;
									}
								}
							}
						}));

			// Feature steps go through the same processStep as test case steps, so datasheet
			// iterations are expanded here too.
			run.playListRuns
				.forEach(list -> list.features
					.forEach(feature -> feature.scenarios
							.forEach(scenario -> scenario.stepDefinitionRunDatas
									.forEach(stepdefs -> {
										if (stepdefs.steps != null) {
											stepdefs.steps
											.forEach(this::processStep);
									}
							}))));
			// Peripheral SKIP results are dropped here, so they neither raise the result nor clear
			// allSkipped.
			peripheralResults(run)
				.filter(status -> status != Status.SKIP)
				.forEach(status -> {
					allSkipped = false;
					if (status.ordinal() > result.ordinal()) {
						result = status;
					}
				});
			// For example, a run whose steps are all SKIP and which has no peripherals ends as
			// SKIP instead of UNDEFINED.
			if (allSkipped && result == Status.UNDEFINED) {
				result = Status.SKIP;
			}

			// For example, a list with 3 test cases and 2 features plus one peripheral without
			// test cases gives 3 + 2 + 1 = 6.
			testCount = run.playListRuns
				.stream()
				.map(list -> list.testCases.size() + list.features.size())
				.reduce(0, (a, b) -> a + b)
				+ peripheralResults(run).count();

			// Test cases count as skipped by their skip flag, not by step results; features are
			// never counted.
			skipCount = run.playListRuns
					.stream()
					.map(list -> list.testCases
							.stream()
							.filter(t -> t.skip).count())
					.reduce((long) 0, (a, b) -> a + b)
					+ peripheralResults(run)
					.filter(status -> status == Status.SKIP)
					.count();

			// A test case counts as failed once if any step ranks above WARNING; features are not
			// counted. Step results other than empty or any-case "undefined" must be exact Status
			// names here, or valueOf throws.
			failCount = run.playListRuns
					.stream()
					.map(list -> list.testCases
							.stream()
							.filter(t -> t.steps != null && Stream.of(t.steps)
									.filter(s -> s.result != null && !"".equals(s.result) && !s.result.equalsIgnoreCase("undefined"))
									.filter(s -> Status.valueOf(s.result).ordinal() > Status.WARNING.ordinal())
									.count() > 0)
							.count())
					.reduce((long) 0, (a, b) -> a + b)
					+ peripheralResults(run)
					.filter(status -> status.ordinal() > Status.WARNING.ordinal())
					.count();
		}

	}

	/*** Results of the peripheral test cases of all play lists.
	 * A peripheral without recorded test cases counts as one test;
	 * a test case without a result counts as ERROR. */
	private static Stream<Status> peripheralResults(PlayBookRun run) {
		if (run.playListRuns == null) {
			return Stream.empty();
		}
		return run.playListRuns
			.stream()
			.filter(list -> list.peripheral != null)
			.flatMap(list -> list.peripheral.stream())
			.flatMap(peripheral -> (peripheral.testCases == null || peripheral.testCases.isEmpty()) ?
					Stream.of(new PeripheralRun.GeneratedTestCaseResult()) : peripheral.testCases.stream())
			.map(testCase -> testCase.result == null ?
					Status.ERROR : Status.valueOf(testCase.result.toUpperCase()));
	}

	
	/**
	 * Returns the highest-ordinal result among steps that have one, or UNDEFINED when there is no
	 * post-condition or no step result.
	 */
	public static Status getResultLevelPostCondition(PostCondition postCondition) {
		
		if (postCondition == null) {
			return Status.UNDEFINED;
		}
			
		Optional<Status> highest = Stream
					.of(postCondition.steps)
					.filter(step -> step.result != null)
					.map(step -> Status.valueOf(step.result.toUpperCase()))
					.max(Comparator.comparingInt(Enum::ordinal));
		
		return highest.isPresent() ? highest.get() : Status.UNDEFINED;
	}

	/**
	 * For a datasheet group with iterations, the iterations' steps are rated instead of the step
	 * itself.
	 */
	private void processStep(TestStep step) {
		GroupCondition optionalCondition = step.testStepGroup != null ? step.testStepGroup.groupCondition : null;
		if (optionalCondition != null
				&& "datasheet".equals(optionalCondition.conditionType.value)
				&& optionalCondition.listOfIterations != null) {
			Arrays.asList(optionalCondition.listOfIterations).forEach(this::processTrackingGroup);
		} else {
			resultExtraction().accept(Arrays.asList(step));
		}
	}

	private void processTrackingGroup(TrackingGroup trackingGroup) {
		resultExtraction().accept(Arrays.asList(trackingGroup.testSteps));
	}

	/**
	 * Ranks each step's result by ordinal into result; names must match Status exactly, and
	 * "undefined" in any case and SKIP are ignored.
	 */
	private Consumer<? super List<TestStep>> resultExtraction() {
		return steps -> steps.stream()
				.filter(step -> step.result != null
						&& !step.result.equalsIgnoreCase("undefined")
						&& !Status.valueOf(step.result).equals(Status.SKIP))
				.forEach(step -> {
					if (!Status.valueOf(step.result).equals(Status.SKIP)) {
						allSkipped = false;
					}
					if (Status.valueOf(step.result).ordinal() > result
							.ordinal()) {
						result = Status.valueOf(step.result);
					}
				});
	}
	
}
