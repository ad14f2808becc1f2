package josf.peripheral.actionset;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns whatever a test case or an API call points to into one concrete
 * {@link EffectiveActionSet}.
 *
 * <p>Nothing here is stored: a test case always follows the current content
 * of what it points to.
 */
public final class ActionSetResolver {

    private ActionSetResolver() {
    }

    /**
     * Resolve one test case's {@code actionSet} choice. A {@code null} or empty
     * choice means "follow the project preferences", which for a project without
     * any configuration is the built-in default.
     *
     * <p>A pointed-to template was deleted? The resolution falls back to the
     * preferences with a warning, via the same path as an unset choice — so
     * there is exactly one fallback mechanism.
     */
    public static EffectiveActionSet resolve(String projectId, JsonObject choice, ActionCatalog catalog)
            throws IOException {
        // A templateRef wins over a selection when a choice has both.
        if (choice != null && choice.getString("templateRef") != null) {
            String ref = choice.getString("templateRef");
            JsonObject template = ActionSetStore.template(projectId, ref);
            if (template != null) {
                return expand(template.getJsonObject("selection"), catalog,
                        origin("template", template, false));
            }
            // The preferences may fall back to the default themselves; their warning comes first
            // and this one after it.
            EffectiveActionSet viaPreferences = resolvePreferences(projectId, catalog);
            viaPreferences.warn("Action set template '" + ref + "' no longer exists; the preferences are used.");
            return viaPreferences;
        }
        if (choice != null && choice.getJsonObject("selection") != null) {
            return expand(choice.getJsonObject("selection"), catalog,
                    new JsonObject().put("type", "own"));
        }
        return resolvePreferences(projectId, catalog);
    }

    /**
     * Resolve the project preferences. An unset preferences file means the
     * built-in default.
     */
    private static EffectiveActionSet resolvePreferences(String projectId, ActionCatalog catalog)
            throws IOException {
        JsonObject preferences = ActionSetStore.readPreferences(projectId);
        String warning = null;
        // Unlike a test case's choice, here a selection is checked before a templateRef, so
        // preferences with both use the selection.
        if (preferences != null && preferences.getJsonObject("selection") != null) {
            return expand(preferences.getJsonObject("selection"), catalog,
                    new JsonObject().put("type", "preferences").put("viaPreferences", true));
        }
        if (preferences != null && preferences.getString("templateRef") != null) {
            JsonObject template = ActionSetStore.template(projectId, preferences.getString("templateRef"));
            if (template != null) {
                return expand(template.getJsonObject("selection"), catalog,
                        origin("template", template, true));
            }
            warning = "The preferences refer to action set template '" + preferences.getString("templateRef")
                    + "', which no longer exists; the built-in default is used.";
        } else {
            warning = "The project has no action set preferences; the built-in default is used.";
        }
        // The default id carries the built-in prefix, so it is read from the loaded classpath
        // templates, never from the project folder.
        JsonObject fallback = ActionSetStore.template(projectId, ActionSetStore.DEFAULT_TEMPLATE_ID);
        EffectiveActionSet set = expand(fallback.getJsonObject("selection"), catalog,
                origin("template", fallback, true));
        // Added after expansion, so this warning follows any skipped-item warnings.
        set.warn(warning);
        return set;
    }

    /**
     * A template without a builtIn flag is reported as not built in.
     */
    private static JsonObject origin(String type, JsonObject template, boolean viaPreferences) {
        return new JsonObject()
                .put("type", type)
                .put("templateId", template.getString("id"))
                .put("templateName", template.getString("name"))
                .put("builtIn", template.getBoolean("builtIn", false))
                .put("viaPreferences", viaPreferences);
    }

    /**
     * Expand one stored {@code selection} tree against the installed catalogue.
     *
     * <p>Expansion is forgiving but never silent: every category, action,
     * sub-action or model type the selection names that is no longer installed
     * is skipped and noted in the warnings. It never fails, not even for a
     * structurally odd selection.
     */
    static EffectiveActionSet expand(JsonObject selection, ActionCatalog catalog, JsonObject origin) {
        EffectiveActionSet set = new EffectiveActionSet(origin);
        // No selection gives an empty set with no warnings.
        if (selection == null) {
            return set;
        }
        Map<String, Map<String, Set<String>>> tree = catalog.tree();
        for (String category : selection.fieldNames()) {
            Object value = selection.getValue(category);
            // "Models" is synthetic and absent from the tree, so it must be handled before the
            // tree lookup or it would be warned as a missing category.
            if ("Models".equals(category)) {
                expandModels(value, set);
                continue;
            }
            Map<String, Set<String>> installed = tree.get(category);
            if (installed == null) {
                set.warn("Category '" + category + "' no longer exists; skipped.");
                continue;
            }
            // "all" is resolved now, so actions installed later join automatically; an explicit
            // action map never grows by itself.
            if ("all".equals(value)) {
                // Pick up everything installed now, including new actions.
                installed.forEach((actionId, subs) -> set.allow(category, actionId, subs));
                continue;
            }
            if (!(value instanceof JsonObject byAction)) {
                continue;
            }
            for (String actionId : byAction.fieldNames()) {
                Set<String> subs = installed.get(actionId);
                if (subs == null) {
                    set.warn("Action '" + actionId + "' no longer exists; skipped.");
                    continue;
                }
                Object chosen = byAction.getValue(actionId);
                if ("all".equals(chosen)) {
                    set.allow(category, actionId, subs);
                } else if (chosen instanceof JsonArray list) {
                    Set<String> kept = new LinkedHashSet<>();
                    for (Object sub : list) {
                        // Entries are compared by their text, so a number 3 matches an installed
                        // sub-action "3".
                        if (subs.contains(String.valueOf(sub))) {
                            kept.add(String.valueOf(sub));
                        } else {
                            set.warn("Sub-action '" + sub + "' of '" + actionId + "' no longer exists; skipped.");
                        }
                    }
                    // Example: installed {a, b} and list ["c"] warns about c and drops the action;
                    // list [] drops it without a warning. With no installed sub-actions the action
                    // is kept with an empty set.
                    if (kept.isEmpty() && !subs.isEmpty()) {
                        // All named sub-actions are gone — the action itself is no longer
                        // part of the set.
                        continue;
                    }
                    set.allow(category, actionId, kept);
                }
            }
        }
        return set;
    }

    private static void expandModels(Object value, EffectiveActionSet set) {
        // "all" takes every model type, including any added to modelTypes later.
        if ("all".equals(value)) {
            ActionCatalog.modelTypes().forEach(set::allowModel);
        } else if (value instanceof JsonObject chosen) {
            for (String type : chosen.fieldNames()) {
                if (ActionCatalog.modelTypes().contains(type)) {
                    set.allowModel(type);
                } else {
                    set.warn("Model type '" + type + "' does not exist; skipped.");
                }
            }
        }
    }
}
