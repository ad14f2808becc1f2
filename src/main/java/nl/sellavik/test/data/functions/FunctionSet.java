package nl.sellavik.test.data.functions;

/**
 * Implemented by the classes holding {@link JosfFunction}s, so the package scan finds them.
 */
public interface FunctionSet {
}
