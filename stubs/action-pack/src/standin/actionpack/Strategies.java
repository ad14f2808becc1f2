/*
 * Stand-in for a separately built action pack (a plug-in jar of location strategies and actions
 * loaded by josf.packs.ActionPack from the packs folder). Only the strategies the program names
 * are here: id=, name= and cssSelector= (alias css=); anything else falls back to XPath in the
 * program itself.
 */
package standin.actionpack;

import org.openqa.selenium.By;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

public class Strategies {

    @JosfObjectStrategy(by = "id")
    public static class Id extends WebObjectStrategy {
        @Override
        public By parse() {
            return By.id(getValue());
        }
    }

    @JosfObjectStrategy(by = "name")
    public static class Name extends WebObjectStrategy {
        @Override
        public By parse() {
            return By.name(getValue());
        }
    }

    @JosfObjectStrategy(by = "cssSelector", aliases = {"css"})
    public static class CssSelector extends WebObjectStrategy {
        @Override
        public By parse() {
            return By.cssSelector(getValue());
        }
    }
}
