/*
 * Public fields: a numeric group type, a name, the grouped steps and an optional GroupCondition,
 * plus a custom loop iteration name and a start value.
 */
package josf.model.testStep.actionTypes;

import josf.model.testStep.GroupCondition;
import josf.model.testStep.TestStep;

/** A group of steps, optionally run under a condition (e.g. once per data sheet row). */
public class TestStepGroup {
    public int groupType;
    public String groupName;
    public TestStep[] testSteps;
    public GroupCondition groupCondition;
    public String customLoopIterationName;
    public int customLoopIterationStart;
}
