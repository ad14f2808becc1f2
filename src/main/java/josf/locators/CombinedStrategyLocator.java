package josf.locators;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.support.pagefactory.ByAll;

import josf.object.strategy.WebObjectStrategy;

/** The locators of a page object together: an element found by any of them matches. */
public class CombinedStrategyLocator extends WebObjectStrategy {
    private final List<By> bys;

    public CombinedStrategyLocator(List<By> bys) {
        this.bys = bys;
    }

    @Override
    public By parse() {
        return new ByAll(bys.toArray(new By[0]));
    }

    @Override
    public String toString() {
        return parse().toString();
    }
}
