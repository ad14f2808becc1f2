/*
 * Holds an optional string for a common action; the no-argument constructor gives a null value, so
 * callers must allow for null.
 */
package josf.action.common;

import josf.action.TestObject;

/** The object of a common action: the value of the step's object field, or none. */
public class CommonObject extends TestObject {
    private final String value;

    public CommonObject() {
        this(null);
    }

    public CommonObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
