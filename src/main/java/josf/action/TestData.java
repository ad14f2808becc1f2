/*
 * Wraps one immutable string of test data, read through the Lombok getter getData.
 */
package josf.action;

import lombok.Getter;

/** The (translated) test data an action works with. */
@Getter
public class TestData {
    private final String data;

    public TestData(String data) {
        this.data = data;
    }
}
