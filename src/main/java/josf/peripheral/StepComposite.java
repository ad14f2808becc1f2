package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite rollup of parent steps: a composite step carries the rolled-up execution summary of the steps it
 * contains - the worst child result (result), the sum of the children's execution times (executionTimeMs) and
 * the first child execution timestamp found (executionTimestamp). The rollup takes place bottom-up, so a parent
 * nested inside another parent rolls up summaries that have already been rolled up.
 *
 * <p>The children are gathered from both composite types: the test steps of a step group (or, when present,
 * of its condition-loop iterations) plus its else clause, and the steps ran through a page action reference.
 */
final class StepComposite {
    /** Result severity, lowest (index 0) to highest, so that the rolled-up result is the worst child result. */
    private static final List<String> LEVELS = List.of(
        "UNDEFINED", "DEBUG", "SKIP", "INFO", "PASS", "WARNING", "FAIL", "ERROR", "FATAL");

    private StepComposite() {
    }

    /**
     * Rolls up the composite steps in place (child lists rolled up recursively first) and returns the step list.
     *
     * @param steps the logical test steps of a test case (or of one child list)
     *
     * @return the same JsonArray instance, for call chaining
     */
    static JsonArray apply(JsonArray steps) {
        if (steps != null) {
            for (Object item : steps) {
                if (item instanceof JsonObject step) apply(step);
            }
        }
        return steps;
    }

    private static void apply(JsonObject step) {
        List<JsonArray> children = children(step);
        // A step with no child lists keeps its own result, time and timestamp.
        if (children.isEmpty()) return; // not a composite, or a composite without any recorded children
        String worst = null;
        long timeMs = 0;
        String timestamp = null;
        for (JsonArray list : children) {
            // Nested composites are rolled up first, so their already aggregated result and time
            // are used here.
            apply(list); // roll up composites nested deeper inside this one
            for (Object item : list) {
                if (!(item instanceof JsonObject child)) continue;
                String result = child.getString("result");
                // Strictly greater, so on a tie the first result found stays. Unknown names rank
                // like null.
                if (rank(result) > rank(worst)) worst = result;
                timeMs += time(child);
                // The first timestamp in list order, not necessarily the earliest.
                if (timestamp == null) timestamp = child.getString("executionTimestamp");
            }
        }
        // When no child has a known result above UNDEFINED, the result becomes null. Time and
        // timestamp are always overwritten, even with 0 or null.
        step.put("result", rank(worst) > 0 ? worst : null)
            .put("executionTimeMs", timeMs)
            .put("executionTimestamp", timestamp);
    }

    /** The recorded test steps below a composite step; empty for a non-composite step. */
    private static List<JsonArray> children(JsonObject step) {
        List<JsonArray> lists = new ArrayList<>();
        JsonObject group = step.getJsonObject("testStepGroup");
        if (group != null) {
            JsonObject condition = group.getJsonObject("groupCondition");
            JsonArray iterations = condition == null ? null : condition.getJsonArray("listOfIterations");
            // An empty iteration list falls back to the group's steps plus the else clause.
            if (iterations != null && !iterations.isEmpty()) {
                // when there are iterations, their steps are used instead of the group's own steps
                for (Object iteration : iterations) {
                    if (iteration instanceof JsonObject it && it.getJsonArray("testSteps") != null) lists.add(it.getJsonArray("testSteps"));
                }
            } else {
                add(lists, group.getJsonArray("testSteps"));
                JsonObject elseClause = condition == null ? null : condition.getJsonObject("elseClause");
                add(lists, elseClause == null ? null : elseClause.getJsonArray("testSteps"));
            }
        }
        JsonObject pageAction = step.getJsonObject("pageActionReference");
        // A step holding both a group and a page action reference gets children from both.
        if (pageAction != null) add(lists, pageAction.getJsonArray("ranSteps"));
        return lists;
    }

    private static void add(List<JsonArray> lists, JsonArray steps) {
        if (steps != null) lists.add(steps);
    }

    private static int rank(String result) {
        // Case-insensitive. Names outside LEVELS give -1, which is lifted to 0.
        return result == null ? 0 : Math.max(0, LEVELS.indexOf(result.toUpperCase()));
    }

    private static long time(JsonObject step) {
        Object value = step.getValue("executionTimeMs");
        // Missing or non-numeric times add nothing.
        return value instanceof Number number ? number.longValue() : 0;
    }
}
