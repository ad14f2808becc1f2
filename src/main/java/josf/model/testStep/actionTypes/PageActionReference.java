/*
 * Public fields: two ids locate the action inside a model, variables carries its inputs, and
 * ranSteps records the steps executed.
 */
package josf.model.testStep.actionTypes;

import java.util.List;

import josf.model.testStep.TestStep;

/** A step running a page action of a page object model, with its inputs and the steps it ran. */
public class PageActionReference {
    public String pageObjectModelId;
    public String pageActionId;
    public String userDescription;
    public List<Object> variables;
    public TestStep[] ranSteps;
}
