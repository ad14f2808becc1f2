/*
 * Exposes a read-only tool to the chat model that reports the locator strategies from
 * WebElementRoutes, with a note on the XPath fallback.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

import nl.sellavik.receivePorts.WebElementRoutes;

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
        // An object schema with no properties, so the tool takes no arguments.
        return new JsonObject().put("type", "object").put("properties", new JsonObject());
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // input and projectId are not used, so every call gives the same answer.
        return new JsonObject().put("strategies", WebElementRoutes.locators())
            .put("fallback", "A locator starting with // or xpath= is used as an XPath.");
    }
}
