/*
 * Three public flags: only the method check starts on, while the query and body checks start off.
 */
package josf.model.mock;

/**
 * Which parts of a browser request must equal the mock's request. The address (without the query)
 * always must; the method, query and body when asked.
 */
public class MockRules {
    public boolean matchMethod = true;
    public boolean matchQuery;
    public boolean matchBody;
}
