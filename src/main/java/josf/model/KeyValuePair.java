/*
 * Holds one mutable key and value in public fields, either of which may be null; SendableRequest
 * matches keys ignoring case.
 */
package josf.model;

/** A key with its value: buffers, headers, parameters and data-sheet cells. */
public class KeyValuePair {
    public String key;
    public String value;

    public KeyValuePair() {
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
