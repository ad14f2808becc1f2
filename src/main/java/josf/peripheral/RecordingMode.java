/*
 * Decides from a run's outcome whether its recording is kept, one rule per mode.
 */
package josf.peripheral;

/** Which runs keep their recording. */
public enum RecordingMode {

	OFF,
	/** Keep the recording of a run with a finding or one aborted. */
	KEEP_ON_FINDING_OR_ABORTED,
	ALWAYS;

	/** Whether the recording of a run that ended so is kept. */
	boolean keeps(GeneratedTestCase.Outcome outcome) {
		// The switch covers every constant, so a new mode will not compile until it gets a rule.
		return switch (this) {
			case OFF -> false;
			case KEEP_ON_FINDING_OR_ABORTED ->
					outcome == GeneratedTestCase.Outcome.FINDING || outcome == GeneratedTestCase.Outcome.ABORTED;
			case ALWAYS -> true;
		};
	}
}
