package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.test.TestContext;

import webApp.Starter;

/**
 * Checks steps and subgoals against the variables of the test case: a {@code ${name}} that the test context
 * of the case does not define is rejected before anything runs.
 */
final class VariableGuard {

    /** A josf variable reference; references containing a parenthesis, like function calls, do not match. */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}(]+)}");

    private VariableGuard() {
    }

    /** {@link #checkSubgoal(String, String, String, Set)} without extra known variables. */
    static String checkSubgoal(String instruction, String handover, String testContextId) {
        return checkSubgoal(instruction, handover, testContextId, Set.of());
    }

    /**
     * The message when a subgoal instruction or handover names variables that do not exist; {@code null} when
     * all exist. {@code dataVariables} count as known next to the variables of the test context.
     */
    static String checkSubgoal(String instruction, String handover, String testContextId,
                               Set<String> dataVariables) {
        // variables returns a fresh set, so adding the data variables never touches the test
        // context.
        Set<String> known = variables(testContextId);
        known.addAll(dataVariables);
        Set<String> unknown = new LinkedHashSet<>();
        collect(instruction, known, unknown);
        collect(handover, known, unknown);
        if (unknown.isEmpty()) {
            return null;
        }
        return "Not started: " + describe(unknown) + " in this test case. Existing variables: "
                + (known.isEmpty() ? "none" : String.join(", ",
                known.stream().map(n -> "${" + n + "}").toList()))
                + ". Let the subagent create a value with a JOSF function (web-set-variable) instead of "
                + "naming a variable that does not exist.";
    }

    /**
     * The rejection of a step whose {@code ${name}} references — test data, object, options — do not exist in
     * the test context; {@code null} when all exist.
     */
    static String checkStep(JsonObject step, String testContextId) {
        return checkStep(step, testContextId, Map.of());
    }

    /**
     * {@link #checkStep(JsonObject, String)}, where {@code hints} maps unknown variable names to the messages
     * shown instead of the general rejection.
     */
    static String checkStep(JsonObject step, String testContextId, Map<String, String> hints) {
        Set<String> unknown = new LinkedHashSet<>();
        Set<String> known = variables(testContextId);
        collect(step.getString("test-data", ""), known, unknown);
        collect(step.getString("object", ""), known, unknown);
        Object options = step.getValue("options");
        if (options instanceof JsonArray list) {
            // Only string values of the options are checked; other option values are skipped.
            for (Object option : list) {
                if (option instanceof JsonObject json && json.getValue("value") instanceof String value) {
                    collect(value, known, unknown);
                }
            }
        }
        if (unknown.isEmpty()) {
            return null;
        }
        // As soon as one unknown name has a hint, only the hints are shown and unknown names
        // without a hint go unmentioned.
        List<String> fromData = unknown.stream().filter(hints::containsKey).map(hints::get).toList();
        if (!fromData.isEmpty()) {
            return "Rejected, not executed: " + String.join("; ", fromData) + ".";
        }
        return "Rejected, not executed: " + describe(unknown)
                + " in this test case. Create it first, for example with web-set-variable and a JOSF function.";
    }

    /** The names of the variables the test context defines. */
    static Set<String> known(String testContextId) {
        return variables(testContextId);
    }

    /** Names already defined by the test context of the case; none when the context does not exist. */
    private static Set<String> variables(String testContextId) {
        TestContext ctx = testContextId == null ? null : Starter.contextMap.get(testContextId);
        // A copy of the buffer names. A null or unregistered context gives an empty set, so every
        // reference counts as unknown.
        return ctx == null ? new TreeSet<>() : new TreeSet<>(ctx.getBuffers().keySet());
    }

    /** Adds every referenced name that is not known; shared by the step and subgoal checks. */
    private static void collect(String text, Set<String> known, Set<String> unknown) {
        if (text == null) {
            return;
        }
        Matcher matcher = VARIABLE.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1).strip();
            if (!known.contains(name)) {
                unknown.add(name);
            }
        }
    }

    private static String describe(Set<String> unknown) {
        List<String> names = new ArrayList<>();
        unknown.forEach(n -> names.add("${" + n + "}"));
        // Singular or plural verb: one name "does not exist", several "do not exist".
        return String.join(", ", names) + (names.size() == 1 ? " does not exist" : " do not exist");
    }
}
