/*
 * Public fields naming the action and sub action by id and by name. object and testdata start
 * non-null, options starts empty, and subActionId starts as an empty string.
 */
package josf.model.testStep.actionTypes;

import java.util.ArrayList;
import java.util.List;

import josf.action.web.JosfActionOption;
import josf.model.testStep.TestData;
import josf.model.testStep.TestObject;

/** A web step: the action and sub action ids, its object, test data and options. */
public class WebStep {
    public String actionId;
    public String subActionId = "";
    public String actionName;
    public String subAction;
    public TestObject object = new TestObject();
    public TestData testdata = new TestData();
    public List<JosfActionOption> options = new ArrayList<>();
    /** "1": full-page screenshot after success; "-1": no screenshot on error. */
    public String takeScreenshot = "0";
    /** Base64 PNG. */
    public String screenshot;
    public String userDescription;
}
