/*
 * Ties a locator strategy and a match index to one browser, so the element can be looked up afresh
 * each time it is needed.
 */
package josf.action.web;

import java.util.List;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

import josf.action.TestObject;
import josf.object.strategy.WebObjectStrategy;

/** An element on the page of a browser: the strategy that finds it and the 0-based index among the matches. */
public class WebObject extends TestObject {
    private final WebAUT webAUT;
    private final WebObjectStrategy objectStrategy;
    private final int index;

    public WebObject(WebAUT webAUT, WebObjectStrategy objectStrategy, int index) {
        this.webAUT = webAUT;
        this.objectStrategy = objectStrategy;
        this.index = index;
    }

    public WebAUT getWebAUT() {
        return webAUT;
    }

    public WebObjectStrategy getObjectStrategy() {
        return objectStrategy;
    }

    /** The element at the index among the matches; NoSuchElementException when there is none. */
    public WebElement getWebElement() {
        // Every call searches the page again, so an element replaced since the last call is found
        // in its new form.
        List<WebElement> elements = webAUT.getWebDriver().findElements(objectStrategy.parse());
        // With two matches, index 1 gives the second element and index 2 throws.
        if (elements.size() <= index) {
            throw new NoSuchElementException("Unable to locate element by: " + objectStrategy);
        }
        return elements.get(index);
    }
}
