/*
 * Adds one duty to ObjectStrategy: turning the locator into a Selenium By.
 */
package josf.object.strategy;

import org.openqa.selenium.By;

/** A strategy that locates elements on a web page. */
public abstract class WebObjectStrategy extends ObjectStrategy {

    public abstract By parse();
}
