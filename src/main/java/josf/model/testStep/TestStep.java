/*
 * A plain public-field record. The six action fields select the step's kind, while result,
 * message, executionTimeMs and executionTimestamp hold the outcome of its last run. The
 * hasBreakpoint and isDisabled flags travel with the step. toString renders the whole step as JSON
 * through the shared ObjectMapper.
 */
package josf.model.testStep;

import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.DataSheetStep;
import josf.model.testStep.actionTypes.DatabaseStep;
import josf.model.testStep.actionTypes.PageActionReference;
import josf.model.testStep.actionTypes.TestStepGroup;
import josf.model.testStep.actionTypes.WebStep;
import josf.util.ObjectMapper;

/**
 * One step of a test: at most one of its kinds (web action, API call, data sheet row, query, page
 * action reference or step group) is set, plus the result of its last execution.
 */
public class TestStep {
    public String version;
    public String stepId;
    /** A Status name, or null before execution. */
    public String result;
    public String message;
    public long executionTimeMs;
    public String executionTimestamp;
    public WebStep webAction;
    public ApiStep apiAction;
    public DataSheetStep dataSheetReference;
    public DatabaseStep databaseAction;
    public PageActionReference pageActionReference;
    public TestStepGroup testStepGroup;
    public String contextId;
    public boolean hasBreakpoint;
    public boolean isDisabled;
    public String userDescription;

    public String getUserDescription() {
        return userDescription;
    }

    @Override
    public String toString() {
        // If writing JSON throws, the user description is returned instead; when it is unset,
        // String.valueOf yields the text "null".
        try {
            return ObjectMapper.getMapper().writeValueAsString(this);
        } catch (Exception e) {
            return String.valueOf(userDescription);
        }
    }
}
