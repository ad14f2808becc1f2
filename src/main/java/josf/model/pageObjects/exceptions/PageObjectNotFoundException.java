/*
 * A checked exception that carries only a message text.
 */
package josf.model.pageObjects.exceptions;

public class PageObjectNotFoundException extends Exception {
    public PageObjectNotFoundException(String message) {
        super(message);
    }
}
