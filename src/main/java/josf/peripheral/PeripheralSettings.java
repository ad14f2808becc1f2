package josf.peripheral;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import josf.ai.gpt.models.ReasoningEffort;

import lombok.Data;

/**
 * The preferences of the peripheral: which AI settings each model consumer uses, the limits that
 * bound one exploration run, the size of the run archive and the recording options.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeripheralSettings {

    /** AI settings id for the orchestrator model. */
    private String orchestratorAiSettingsId;

    /** AI settings id for the subagent model that executes steps. */
    private String subagentAiSettingsId;

    /** AI settings id for "grill me" requirement refinement. */
    private String grillMeAiSettingsId;

    /** Whether the run asks for human input; false by default. */
    private boolean inputAdvice = false;

    /** Maximum number of exploratory testcases. */
    private int maxExploratoryTestCases = 3;

    /** Reasoning effort sent to the orchestrator model. */
    private ReasoningEffort orchestratorReasoningEffort = ReasoningEffort.HIGH;

    /** Reasoning effort sent to the subagent model. */
    private ReasoningEffort subagentReasoningEffort = ReasoningEffort.HIGH;

    /** Attempts per plan step. */
    private int maxAttemptsPerStep = 3;

    /** Failed attempts after which one testcase is stopped. */
    private int maxFailedAttemptsPerTestCase = 30;

    /** Reported runs kept on disk. */
    private int keepRuns = 10;

    /** Maximum number of application calls for one subgoal. */
    private int maxApplicationCallsPerSubgoal = 20;

    /** Maximum number of application calls for one testcase. */
    private int maxApplicationCallsPerTestCase = 20;

    /** Maximum number of application calls for one "grill me" pass. */
    private int maxApplicationCallsPerGrillMe = 10;

    /** Maximum size of a functional requirement. */
    private int requirementsMaxChars = 20000;

    /** When the browser of each testcase is recorded. */
    private RecordingMode recordingMode = RecordingMode.ALWAYS;

    /** How detailed the recorded frames are; see {@link RecordingQuality}. */
    private RecordingQuality recordingQuality = RecordingQuality.MEDIUM;
}
