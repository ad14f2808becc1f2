/*
 * Holds everything a step hands an action before it runs, and the result the action leaves behind:
 * a runner fills it through the setters, calls execute, then reads getResult.
 */
package josf.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import josf.action.web.JosfActionOption;
import josf.test.TestContext;

/**
 * The base of every action: the ids it was chosen by, its object, data, options and context, and
 * the result it leaves. {@link #execute()} does the work and records the outcome with setResult.
 */
public abstract class BaseAction {
    private String actionId;
    private String subActionId;
    private TestObject object;
    private TestData data;
    private TestContext context;
    /**
     * Starts as an empty list, but setOptions may store null, which getOption allows for.
     */
    private List<JosfActionOption> options = new ArrayList<>();
    /**
     * An action that never calls setResult keeps this default, with status UNDEFINED and an empty
     * message.
     */
    private Result result = new Result();

    public abstract void execute() throws Exception;

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getSubActionId() {
        return subActionId;
    }

    public void setSubActionId(String subActionId) {
        this.subActionId = subActionId;
    }

    public TestObject getObject() {
        return object;
    }

    public void setObject(TestObject object) {
        this.object = object;
    }

    public TestData getData() {
        return data;
    }

    public void setData(TestData data) {
        this.data = data;
    }

    public TestContext getContext() {
        return context;
    }

    public void setContext(TestContext context) {
        this.context = context;
    }

    public void setOptions(List<JosfActionOption> options) {
        this.options = options;
    }

    public List<JosfActionOption> getOptions() {
        return options;
    }

    /** The value of the named option, or null when it is not given. */
    public Object getOption(String name) {
        if (options == null) {
            return null;
        }
        // The first option with the name and a non-null value wins, so for [timeout=null,
        // timeout=5] the answer is 5. A null name matches options whose name is null.
        return options.stream().filter(o -> Objects.equals(name, o.name)).map(o -> o.value)
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    public Result getResult() {
        return result;
    }

    /**
     * Replaces the Result object instead of changing it, so a Result fetched earlier keeps the old
     * outcome.
     */
    public void setResult(Status status, String message) {
        this.result = new Result(status, message);
    }
}
