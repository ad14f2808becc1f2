/*
 * A checked exception with a message-only form and a form that keeps the underlying cause for the
 * stack trace.
 */
package josf.test;

/**
 * The application under test (browser, database, ...) could not be reached or started.
 */
public class ApplicationUnderTestException extends Exception {
    public ApplicationUnderTestException(String message) {
        super(message);
    }

    public ApplicationUnderTestException(String message, Throwable cause) {
        super(message, cause);
    }
}
