/*
 * Public fields. A new object is a raw locator with empty text and with no reference or scanner
 * query.
 */
package josf.model.testStep;

/** The object of a web step: a locator or value (type raw/flat/pageScanner) or a page object reference. */
public class TestObject {
    public String type = "raw";
    public String object = "";
    public String pageObjectReference;
    public Object pageScannerQuery;
}
