package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.ObjectStrategy;
import josf.packs.ActionPack;

/**
 * Lists the location strategies a web step's object can use, written as <code>by=value</code>.
 */
public class GetLocationStrategiesTool implements GPTTool {

    @Override
    public String getName() {
        return "get_location_strategies";
    }

    @Override
    public String getDescription() {
        return "List the location strategies a web step can use to find an element. A locator is written as "
            + "strategy=value (for example id=username), using the strategy name or one of its aliases. "
            + "A locator starting with // or xpath= is an XPath.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject().put("type", "object").put("properties", new JsonObject());
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        JsonArray strategies = new JsonArray();
        for (Class<ObjectStrategy> strategyClass : ActionPack.getObjectStrategyClasses()) {
            JosfObjectStrategy annotation = strategyClass.getAnnotation(JosfObjectStrategy.class);
            if (annotation != null) {
                strategies.add(new JsonObject().put("by", annotation.by())
                    .put("aliases", new JsonArray(java.util.List.of(annotation.aliases()))));
            }
        }
        return new JsonObject().put("strategies", strategies)
            .put("fallback", "A locator starting with // or xpath= is used as an XPath.");
    }
}
