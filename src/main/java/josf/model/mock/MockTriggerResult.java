/*
 * An immutable wrapper of one boolean, fixed in the constructor and exposed by isMatch.
 */
package josf.model.mock;

/** Whether a browser request matched a mock. */
public class MockTriggerResult {
    private final boolean match;

    public MockTriggerResult(boolean match) {
        this.match = match;
    }

    public boolean isMatch() { return match; }
}
