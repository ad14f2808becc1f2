/*
 * Checks how the object strategy parser, built from two annotated strategy classes, reads a
 * "name=value" string. It splits at the first equals sign and picks the strategy whose declared
 * name or alias matches the part before it, in any case. It also checks the error message for an
 * unknown name and the hint text the parser offers for one.
 */
package josf.object.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;

public class ObjectStrategyParserTest {

    @JosfObjectStrategy(by = "name", aliases = {"n"})
    public static class ByName extends WebObjectStrategy {
        @Override
        public By parse() {
            return By.name(getValue());
        }
    }

    @JosfObjectStrategy(by = "cssSelector", aliases = {"css"})
    public static class ByCss extends WebObjectStrategy {
        @Override
        public By parse() {
            return By.cssSelector(getValue());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private final ObjectStrategyParser parser = new ObjectStrategyParser((List) List.of(ByName.class, ByCss.class));

    @Test
    public void nameOrAliasInAnyCaseChoosesTheStrategy() {
        // Only the first '=' splits the string. "N=user=1" picks the name strategy through its
        // alias "n" and keeps "user=1" as the value, and the strategy is stored under its declared
        // name "name".
        ObjectStrategy byAlias = parser.parse("N=user=1");
        assertTrue(byAlias instanceof ByName);
        assertEquals("name=user=1", byAlias.getStrategy());
        assertEquals(By.name("user=1"), ((WebObjectStrategy) byAlias).parse());
        assertEquals(By.cssSelector("a[href='x']"), ((WebObjectStrategy) parser.parse("CSS=a[href='x']")).parse());
    }

    @Test
    public void unknownStrategyIsRefusedWithTheKnownNames() {
        try {
            parser.parse("label=Buy");
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
            // The message lists the declared names in the order the classes were given, without
            // their aliases.
            assertEquals("Strategy `label` not found. Known strategies: name, cssSelector", expected.getMessage());
        }
        // A known strategy gets an empty hint. For an unknown one, the hint suggests the whole
        // text as the value of a cssSelector strategy.
        assertEquals("", parser.unknownStrategyHint("css=a"));
        assertTrue(parser.unknownStrategyHint("label=Buy").contains("cssSelector=label=Buy"));
    }
}
