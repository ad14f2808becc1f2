/*
 * Runs one action, letting unchecked failures escape and turning a checked one into the action's
 * ERROR result.
 */
package josf.action;

/**
 * Runs an action. Failures to find or use an element (Selenium's exceptions and the other
 * unchecked ones) are passed on, so the caller can retry or report them; a checked exception of
 * the action becomes an ERROR result.
 */
public class ActionExecutor {
    private final BaseAction action;

    public ActionExecutor(BaseAction action) {
        this.action = action;
    }

    public void execute() {
        try {
            action.execute();
        } catch (RuntimeException | Error unchecked) {
            throw unchecked;
        } catch (Exception checked) {
            // A checked exception with no message leaves a null message in the result.
            action.setResult(Status.ERROR, checked.getMessage());
        }
    }
}
