/*
 * Holds an optional path or name for a file action; the no-argument constructor leaves the value
 * null.
 */
package josf.action.file;

import josf.action.TestObject;

/** The object of a file action: the value of the step's object field (a path or name), or none. */
public class FileObject extends TestObject {
    private final String value;

    public FileObject() {
        this(null);
    }

    public FileObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
