package nl.sellavik.utility;

import java.util.concurrent.ConcurrentHashMap;

import josf.test.TestContext;

/**
 * The running test contexts by id, shared by all verticles. Looking up a null id gives null.
 */
public class TestContextMap extends ConcurrentHashMap<String, TestContext> {
    @Override
    public TestContext get(Object key) {
        return key == null ? null : super.get(key);
    }
}
