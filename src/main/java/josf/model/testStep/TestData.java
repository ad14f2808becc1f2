/*
 * Two public fields: data starts as an empty string and type as "text".
 */
package josf.model.testStep;

/** The test data of a web step; may hold ${buffers} and ${functions}. */
public class TestData {
    public String data = "";
    public String type = "text";
}
