/*
 * Records which peripheral test case and run produced a set of generated test cases, with each
 * case's title and result.
 */
package josf.model.base;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A peripheral test case's run inside a play list run: the results of the test cases it generated. */
@Data
public class PeripheralRun {
    public String peripheralId;
    public String runId;
    public List<GeneratedTestCaseResult> testCases = new ArrayList<>();

    /** One generated test case; result is a Status name (null counts as ERROR). */
    @Data
    public static class GeneratedTestCaseResult {
        public String title;
        /**
         * The result is kept as a string, not an enum value.
         */
        public String result;
    }
}
