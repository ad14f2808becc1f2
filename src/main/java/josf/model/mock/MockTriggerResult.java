package josf.model.mock;

/**
 * Whether a browser request matched a mock, and if not, on what.
 */
public class MockTriggerResult {
    private final boolean match;
    private final String reason;

    public MockTriggerResult(boolean match, String reason) {
        this.match = match;
        this.reason = reason;
    }

    public boolean isMatch() { return match; }
    public String getReason() { return reason; }
}
