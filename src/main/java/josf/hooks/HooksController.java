/*
 * Each method accepts its context, plus the step for web actions and API calls, and returns at
 * once without touching either, so adding, moving or removing a call changes no behaviour.
 */
package josf.hooks;

import josf.model.testStep.TestStep;
import josf.test.TestContext;

/**
 * Hooks: the fixed points of a test context (start/stop of the context and of a browser, around a web action and an
 * API call) where hook code would run. No hook is registered in this build, so each point does nothing.
 */
public class HooksController {
    /**
     * Every body here is empty; a hook added to one of them runs at every place that calls it.
     */
    public static void runAfterTestContextStartsHooks(TestContext ctx) { }
    public static void runBeforeTestContextStopsHooks(TestContext ctx) { }
    public static void runBeforeWebDriverStartsHooks(TestContext ctx) { }
    public static void runAfterWebDriverStartsHooks(TestContext ctx) { }
    public static void runBeforeWebDriverStopsHooks(TestContext ctx) { }
    public static void runAfterWebDriverStopsHooks(TestContext ctx) { }
    public static void runBeforeWebActionHooks(TestContext ctx, TestStep step) { }
    public static void runAfterWebActionHooks(TestContext ctx, TestStep step) { }
    public static void runBeforeApiCallHooks(TestContext ctx, TestStep step) { }
    public static void runAfterApiCallHooks(TestContext ctx, TestStep step) { }
}
