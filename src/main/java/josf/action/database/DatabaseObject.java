/*
 * Holds one immutable string for a database action; unlike the common and file objects it has no
 * empty constructor.
 */
package josf.action.database;

import josf.action.TestObject;

/** The object of a database action: the value of the step's object field. */
public class DatabaseObject extends TestObject {
    private final String value;

    public DatabaseObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
