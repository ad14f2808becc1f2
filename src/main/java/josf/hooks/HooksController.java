package josf.hooks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import josf.model.testStep.TestStep;
import josf.test.TestContext;
import josf.util.Logger;

/**
 * Hooks: code run at fixed points of a test context (start/stop of the context and of a browser,
 * around a web action and an API call). A hook is a {@code BiConsumer<TestContext, TestStep>} added
 * for a {@link Point}; the step is null for the context and browser points. A failing hook is
 * logged and does not stop the run.
 */
public class HooksController {

    public enum Point {
        AFTER_TEST_CONTEXT_STARTS, BEFORE_TEST_CONTEXT_STOPS,
        BEFORE_WEB_DRIVER_STARTS, AFTER_WEB_DRIVER_STARTS, BEFORE_WEB_DRIVER_STOPS, AFTER_WEB_DRIVER_STOPS,
        BEFORE_WEB_ACTION, AFTER_WEB_ACTION, BEFORE_API_CALL, AFTER_API_CALL
    }

    private static final Logger log = Logger.getLogger(HooksController.class);
    private static final Map<Point, List<BiConsumer<TestContext, TestStep>>> hooks = new ConcurrentHashMap<>();

    public static void add(Point point, BiConsumer<TestContext, TestStep> hook) {
        hooks.computeIfAbsent(point, p -> new CopyOnWriteArrayList<>()).add(hook);
    }

    private static void run(Point point, TestContext ctx, TestStep step) {
        for (BiConsumer<TestContext, TestStep> hook : hooks.getOrDefault(point, List.of())) {
            try {
                hook.accept(ctx, step);
            } catch (RuntimeException error) {
                log.warn("Hook " + point + " failed", error);
            }
        }
    }

    public static void runAfterTestContextStartsHooks(TestContext ctx) { run(Point.AFTER_TEST_CONTEXT_STARTS, ctx, null); }
    public static void runBeforeTestContextStopsHooks(TestContext ctx) { run(Point.BEFORE_TEST_CONTEXT_STOPS, ctx, null); }
    public static void runBeforeWebDriverStartsHooks(TestContext ctx) { run(Point.BEFORE_WEB_DRIVER_STARTS, ctx, null); }
    public static void runAfterWebDriverStartsHooks(TestContext ctx) { run(Point.AFTER_WEB_DRIVER_STARTS, ctx, null); }
    public static void runBeforeWebDriverStopsHooks(TestContext ctx) { run(Point.BEFORE_WEB_DRIVER_STOPS, ctx, null); }
    public static void runAfterWebDriverStopsHooks(TestContext ctx) { run(Point.AFTER_WEB_DRIVER_STOPS, ctx, null); }
    public static void runBeforeWebActionHooks(TestContext ctx, TestStep step) { run(Point.BEFORE_WEB_ACTION, ctx, step); }
    public static void runAfterWebActionHooks(TestContext ctx, TestStep step) { run(Point.AFTER_WEB_ACTION, ctx, step); }
    public static void runBeforeApiCallHooks(TestContext ctx, TestStep step) { run(Point.BEFORE_API_CALL, ctx, step); }
    public static void runAfterApiCallHooks(TestContext ctx, TestStep step) { run(Point.AFTER_API_CALL, ctx, step); }
}
