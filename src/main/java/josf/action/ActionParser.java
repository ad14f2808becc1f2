/*
 * Builds a ready-to-run BaseAction for a test step. It scans a given list of action classes for
 * the first one whose JosfAction annotation has the step's action id. It creates that class
 * through its public no-argument constructor and sets the action id, sub action id, object, data,
 * context and options on the new instance. parser adapts a TestStep by wrapping the AUT and
 * strategy in a WebObject and the step's data in TestData. Unset options are filled from the
 * matching sub actions' declared initial values.
 */
package josf.action;

import java.lang.annotation.IncompleteAnnotationException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import josf.action.web.WebAUT;
import josf.action.web.WebObject;
import josf.model.testStep.TestStep;
import josf.object.strategy.WebObjectStrategy;
import josf.test.TestContext;

public class ActionParser {

    private final List<Class<BaseAction>> actionClasses;

    public ActionParser(List<Class<BaseAction>> actionClasses) {
        this.actionClasses = actionClasses;
    }

    public BaseAction parser(TestStep step, WebAUT webAut, WebObjectStrategy strategy, TestContext context) {
        josf.model.testStep.TestData stepData = step.webAction.testdata;
        TestObject ourObject = new WebObject(webAut, strategy, 0);
        TestData ourData = new TestData(stepData.data);
        return parse(step.webAction.actionId, step.webAction.subActionId, ourObject, ourData, step.webAction.options, context);
    }

    public BaseAction parse(String actionId, String subActionId, TestObject object, TestData testdata,
                            List<josf.action.web.JosfActionOption> options, TestContext ctx) {
        // List order decides: the first annotated class with a matching id wins, and classes
        // without the annotation are skipped.
        for (Class<BaseAction> baseActionClass : actionClasses) {
            JosfAction annotation = baseActionClass.getAnnotation(JosfAction.class);
            if (annotation != null && annotation.actionId().equals(actionId)) {
                try {
                    BaseAction action = baseActionClass.getConstructor().newInstance();
                    action.setActionId(actionId);
                    action.setSubActionId(subActionId);
                    action.setObject(object);
                    action.setData(testdata);
                    action.setContext(ctx);
                    action.setOptions(withInitialValues(annotation, subActionId, options));
                    return action;
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                         | InvocationTargetException constructionException) {
                    // Any failure to find or run the public no-argument constructor, including an
                    // exception thrown inside it, surfaces as this error naming the class.
                    throw new IllegalArgumentException(String.format("Inaccessible class `%s`", baseActionClass.getName()));
                }
            }
        }
        throw new IllegalArgumentException(String.format("Action with id `%s` not found", actionId));
    }

    /**
     * Fills the options left unset with the {@link JosfActionOption#initialValue()} of the matching
     * sub action. Options that already have a value keep it. An annotation without the initial
     * values element returns the options untouched.
     */
    static List<josf.action.web.JosfActionOption> withInitialValues(JosfAction action, String subActionId,
                                                                    List<josf.action.web.JosfActionOption> options) {
        try {
            return completed(action, subActionId, options);
        } catch (IncompleteAnnotationException olderActionPack) {
            // Thrown when the compiled annotation lacks an element that completed reads; the
            // caller's list comes back unchanged, and it may be null.
            return options;
        }
    }

    private static List<josf.action.web.JosfActionOption> completed(JosfAction action, String subActionId,
                                                                     List<josf.action.web.JosfActionOption> options) {
        // Working on a copy leaves the caller's list untouched and turns a null list into an empty
        // one.
        List<josf.action.web.JosfActionOption> complete = options == null ? new ArrayList<>() : new ArrayList<>(options);
        for (JosfSubAction subAction : action.subActions()) {
            if (!subAction.subActionId().equals(subActionId)) {
                continue;
            }
            for (JosfActionOption option : subAction.options()) {
                // An entry counts as given only with a non-null value, so an entry named with a
                // null value gets replaced.
                boolean given = complete.stream()
                        .anyMatch(o -> option.name().equals(o.name) && o.value != null);
                Object initial = initialValue(option);
                if (!given && initial != null) {
                    // Drops every entry of that name, including duplicates, before adding the
                    // single default. Example: [{timeout, null}] with an Integer option whose
                    // initial value is "30" becomes [{timeout, 30}].
                    complete.removeIf(o -> option.name().equals(o.name));
                    complete.add(new josf.action.web.JosfActionOption(option.name(), initial));
                }
            }
        }
        return complete;
    }

    /**
     * Converts the declared text by option type; blank text, other types or an unparsable integer
     * give null, which leaves the option unset.
     */
    private static Object initialValue(JosfActionOption option) {
        String value = option.initialValue();
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            if (option.type() == Boolean.class) {
                // Any text other than "true", ignoring case, gives false.
                return Boolean.valueOf(value.strip());
            }
            if (option.type() == Integer.class) {
                return Integer.valueOf(value.strip());
            }
            if (option.type() == String.class) {
                return value;
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
