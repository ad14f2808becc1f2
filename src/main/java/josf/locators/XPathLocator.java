/*
 * Turns the stored strategy string into a By.xpath; the prefix check ignores case, so XPATH=//a
 * and xpath=//a both give //a.
 */
package josf.locators;

import org.openqa.selenium.By;

import josf.object.strategy.WebObjectStrategy;

/**
 * An XPath locator, the fallback for anything no named strategy takes. An {@code xpath=} prefix
 * is dropped when parsing. It also carries plain values (URLs, JSON paths, pause lengths) for
 * actions that read {@link #getStrategy()}.
 */
public class XPathLocator extends WebObjectStrategy {

    @Override
    public By parse() {
        String location = getStrategy();
        if (location.toLowerCase().startsWith("xpath=")) {
            location = location.substring("xpath=".length());
        }
        // A plain //a passes through unchanged.
        return By.xpath(location);
    }
}
