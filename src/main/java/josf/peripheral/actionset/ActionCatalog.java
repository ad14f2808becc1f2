package josf.peripheral.actionset;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.sellavik.test.action.ExposableJosfAction;
import nl.sellavik.test.action.TestActionTranslator;

/**
 * The installed action-set catalogue: the category → action → sub-action tree.
 *
 * <p>The catalogue is always <em>derived</em> from the installed
 * {@link ExposableJosfAction} collection — it is never a file on disk.
 */
public class ActionCatalog {

    /** Category → actionId → sub-action ids. */
    private final Map<String, Map<String, Set<String>>> tree;

    private final JsonArray described;

    /**
     * @param described the catalogue for the UI: one object per category with
     *                  the actions and their names.
     */
    public ActionCatalog(Map<String, Map<String, Set<String>>> tree, JsonArray described) {
        this.tree = tree;
        this.described = described;
    }

    /** Build the catalogue from the currently installed action collection. */
    public static ActionCatalog installed() {
        Map<String, Map<String, Set<String>>> tree = new LinkedHashMap<>();
        // Category order is the iteration order of the installed collection.
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        TestActionTranslator.getActionCollection().forEach((category, actions) -> {
            // The tree and the UI list are filled in one pass, so both keep the same category
            // order.
            Map<String, Set<String>> byAction = tree.computeIfAbsent(category, c -> new LinkedHashMap<>());
            JsonObject describedCategory = categories.computeIfAbsent(category,
                    c -> new JsonObject().put("category", c).put("actions", new JsonArray()));
            for (ExposableJosfAction action : actions) {
                // Two actions with the same id in one category share one sub-action set here, but
                // each still gets its own entry in the UI list.
                Set<String> subs = byAction.computeIfAbsent(action.actionId, a -> new LinkedHashSet<>());
                JsonArray describedSubs = new JsonArray();
                // An action without sub-actions keeps an empty set, which expand still allows as a
                // whole action.
                if (action.subActions != null) {
                    action.subActions.forEach(sub -> {
                        subs.add(sub.subActionId);
                        describedSubs.add(new JsonObject()
                                .put("subActionId", sub.subActionId)
                                .put("name", sub.name));
                    });
                }
                describedCategory.getJsonArray("actions").add(new JsonObject()
                        .put("actionId", action.actionId)
                        .put("name", action.name)
                        .put("subActions", describedSubs));
            }
        });
        // Installed categories come first in collection order; "Models" is appended after them, so
        // it is always last.
        JsonArray described = new JsonArray(new ArrayList<>(categories.values()));
        // The model types form the synthetic "Models" category and always come
        // last. Everything else is listed as installed.
        JsonArray modelActions = new JsonArray();
        for (String type : modelTypes()) {
            modelActions.add(new JsonObject()
                    .put("actionId", type)
                    .put("name", type.equals("page-action") ? "Page actions"
                            : type.equals("api-request") ? "API requests" : "Database queries")
                    .put("subActions", new JsonArray()));
        }
        described.add(new JsonObject()
                .put("category", "Models")
                .put("actions", modelActions));
        return new ActionCatalog(tree, described);
    }

    /** The structural category → action → sub-action tree. */
    public Map<String, Map<String, Set<String>>> tree() {
        // This is the live map, not a copy; changing it changes what every later expand sees.
        return tree;
    }

    /** The catalogue as JSON for the UI: a list of categories with names. */
    public JsonArray describe() {
        // A copy, so a caller editing the result cannot change the catalogue.
        return described.copy();
    }

    /** The model types offered in the "Models" category. */
    public static List<String> modelTypes() {
        return List.of("page-action", "api-request", "query");
    }
}
