package josf.object.strategy;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.packs.ActionPack;

/**
 * Class that's parsing input to get strategy.
 */
public class ObjectStrategyParser {

    private final List<Class<ObjectStrategy>> strategyClasses;

    public ObjectStrategyParser() {
        // With no list, the classes are asked of ActionPack anew on every call rather than fixed
        // here.
        this(null);
    }

    ObjectStrategyParser(List<Class<ObjectStrategy>> strategyClasses) {
        this.strategyClasses = strategyClasses;
    }

    /**
     * Method made for converting given string into provided location strategy object.
     *
     * @param strategyLocation given string to be converted in strategy locator
     * @return strategy object
     */
    public ObjectStrategy parse(String strategyLocation) {

        // The strategy name is the text before the first '='. Without '=' the whole locator is
        // taken as the name. For example, "id=login" gives "id".
        String strategy = strategyLocation.split("=")[0];
        for (Class<ObjectStrategy> objectStrategyClass : classes()) {
            JosfObjectStrategy annotation = objectStrategyClass.getAnnotation(JosfObjectStrategy.class);
            // Names match without regard to case, against by and every alias.
            if (names(annotation).anyMatch(name -> name.equalsIgnoreCase(strategy))) {
                ObjectStrategy objectStrategy;
                try {
                    objectStrategy = objectStrategyClass.getConstructor().newInstance();
                    // The matched name is replaced by the canonical by, and the rest is kept from
                    // the '=' on. With by "name" and alias "n", "N=user" becomes "name=user".
                    objectStrategy.setStrategyLocation(annotation.by() + strategyLocation.substring(strategy.length()));
                    return objectStrategy;
                } catch (
                    NoSuchMethodException |
                    InstantiationException |
                    IllegalAccessException |
                    InvocationTargetException constructionException
                ) {
                    throw new IllegalArgumentException(String.format("Inaccessible class `%s`", objectStrategyClass.getName()));
                }
            }
        }

        throw new IllegalArgumentException(String.format(
            "Strategy `%s` not found. Known strategies: %s", strategy, String.join(", ", strategyNames())
        ));
    }

    /**
     * The remark added to the error a missing element produces: either nothing, when the
     * strategy is a known one, or the names of the known strategies and the way out this
     * locator fell into.
     *
     * @param strategyLocation the locator of the error
     * @return the remark, possibly empty
     */
    public String unknownStrategyHint(String strategyLocation) {
        String strategy = strategyLocation.split("=")[0];
        // This uses the same rule as parse: the text before the first '=', by or any alias, any
        // case.
        boolean known = annotations().flatMap(ObjectStrategyParser::names).anyMatch(name -> name.equalsIgnoreCase(strategy));
        if (known) {
            return "";
        }
        return String.format(
            ". The locator `%s` does not start with a known location strategy, so it was tried as an XPath. " +
                "Write it as strategy=value with one of: %s, or xpath=. If it is a CSS selector: cssSelector=%s",
            strategyLocation, String.join(", ", strategyNames()), strategyLocation
        );
    }

    private List<String> strategyNames() {
        // Only the canonical names are listed, not the aliases.
        return annotations().map(JosfObjectStrategy::by).collect(Collectors.toList());
    }

    private Stream<JosfObjectStrategy> annotations() {
        return classes().stream()
            .map(c -> c.getAnnotation(JosfObjectStrategy.class))
            .filter(Objects::nonNull);
    }

    private static Stream<String> names(JosfObjectStrategy annotation) {
        return Stream.concat(Stream.of(annotation.by()), Arrays.stream(annotation.aliases()));
    }

    private List<Class<ObjectStrategy>> classes() {
        return strategyClasses != null ? strategyClasses : ActionPack.getObjectStrategyClasses();
    }
}
