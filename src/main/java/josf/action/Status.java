/*
 * Lists the levels, so WARNING (5) outranks PASS (4); inserting a level shifts every ordinal after
 * it and so every comparison.
 */
package josf.action;

/**
 * The result level of a step or action, in severity order (the order of ModelStepRunner.LEVELS):
 * a higher ordinal is a worse outcome. PlayBookRunResult takes the maximum by ordinal.
 */
public enum Status {
    UNDEFINED, DEBUG, SKIP, INFO, PASS, WARNING, FAIL, ERROR, FATAL
}
