package josf.action;

/**
 * What an action works on: a web element (WebObject), an API response (ApiObject), a database,
 * a file or a plain value. Each action family expects its own kind.
 */
public abstract class TestObject {
}
