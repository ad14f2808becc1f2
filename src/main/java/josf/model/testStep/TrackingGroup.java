/*
 * One public array of steps, which stays null until it is set.
 */
package josf.model.testStep;

/** The steps run in one iteration (or the else clause) of a step group. */
public class TrackingGroup {
    public TestStep[] testSteps;
}
