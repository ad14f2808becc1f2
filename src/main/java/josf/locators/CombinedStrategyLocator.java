/*
 * Merges several locators into one By: ByAll runs each of them in turn and joins their matches,
 * and the override drops repeats.
 */
package josf.locators;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.pagefactory.ByAll;

import josf.object.strategy.WebObjectStrategy;

/** The locators of a page object together: an element found by any of them matches, once, in the order first found. */
public class CombinedStrategyLocator extends WebObjectStrategy {
    private final List<By> bys;

    public CombinedStrategyLocator(List<By> bys) {
        this.bys = bys;
    }

    @Override
    public By parse() {
        return new ByAll(bys.toArray(new By[0])) {
            @Override
            public List<WebElement> findElements(SearchContext context) {
                // If the first By finds [A] and the second finds [A, B], the result is [A, B]; the
                // returned list is unmodifiable.
                return super.findElements(context).stream().distinct().toList();
            }
        };
    }

    @Override
    public String toString() {
        // Builds a fresh By on every call, only to describe it.
        return parse().toString();
    }
}
