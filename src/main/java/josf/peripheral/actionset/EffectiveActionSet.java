package josf.peripheral.actionset;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Machine-controleerbare lijst van de acties en sub-acties die gebruikt mogen worden, en van de
 * object-modellen die er expliciet bij horen.
 */
public class EffectiveActionSet {

    public static final String MODELS = "Models";

    public static final String PAGE_ACTION = "page-action";
    public static final String API_REQUEST = "api-request";
    public static final String QUERY = "query";

    /** category → actionId → toegestane sub-action-ids (leeg betekent: de hele actie is toegestaan). */
    private final Map<String, Map<String, Set<String>>> actions = new LinkedHashMap<>();
    private final Set<String> models = new LinkedHashSet<>();
    private final List<String> warnings = new ArrayList<>();
    private final JsonObject origin;

    EffectiveActionSet(JsonObject origin) {
        this.origin = origin;
    }

    // --- Opbouw -----------------------------------------------------------------------------

    void allow(String category, String actionId, Set<String> subActionIds) {
        // An empty set means the whole action is allowed. Sub-ids added later to the same action
        // fill that set, which narrows a whole-action grant to those sub-ids only.
        actions.computeIfAbsent(category, c -> new LinkedHashMap<>())
                .computeIfAbsent(actionId, a -> new LinkedHashSet<>()).addAll(subActionIds);
    }

    void allowModel(String type) {
        models.add(type);
    }

    void warn(String warning) {
        warnings.add(warning);
    }

    // --- Doorzoekbaarheid -------------------------------------------------------------------

    /**
     * Mag action/subActionId in een willekeurige categorie voorkomen?
     *
     * @param subActionId {@code null} wordt behandeld als een leeg sub-action-id
     */
    public boolean allows(String actionId, String subActionId) {
        // The category plays no part here. The first category that has the action and permits the
        // sub-id decides the result.
        for (Map<String, Set<String>> category : actions.values()) {
            Set<String> subs = category.get(actionId);
            // An empty set permits every sub-id, including a null or empty one.
            if (subs != null && (subs.isEmpty()
                    || subs.contains(subActionId == null ? "" : subActionId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Weigeringstekst voor de LLM, of {@code null} als het paar is toegestaan. Geeft, indien de
     * LLM een sub-actie-id in het verkeerde veld zette, een correctie-hint mee.
     */
    public String refusal(String actionId, String subActionId) {
        String sub = subActionId == null ? "" : subActionId;
        if (allows(actionId, sub)) {
            return null;
        }
        // Checks whether either field holds a known sub-action. For example, action-id "login"
        // with an empty sub-id where "login" is a sub-action of "auth" gives the hint to use
        // "auth" with "login".
        String misplaced = actionOf(sub) != null ? sub : actionId;
        String action = actionOf(misplaced);
        if (action != null) {
            return "Rejected, not executed: " + misplaced + " is a sub-action of " + action
                    + ". Use action-id " + action + " with sub-action-id " + misplaced + ".";
        }
        return "Rejected, not executed: " + actionId + (sub.isEmpty() ? "" : " / " + sub)
                + " is not in the action set of this Peripheral test case. Use only the actions"
                + " in your instructions.";
    }

    /**
     * De veld-correctie voor een misplaatst sub-actie-id: {@code [correct actionId, correct subActionId]}.
     * {@code null} als het paar is toegestaan of niet te corrigeren valt.
     */
    public String[] correction(String actionId, String subActionId) {
        String sub = subActionId == null ? "" : subActionId;
        if (allows(actionId, sub)) {
            return null;
        }
        // This must resolve the misplaced id the same way refusal() does, so the hint text and the
        // correction agree.
        String misplaced = actionOf(sub) != null ? sub : actionId;
        String action = actionOf(misplaced);
        return action == null ? null : new String[]{action, misplaced};
    }

    /**
     * De bovenliggende actie, of {@code null} als het id in geen enkele actie als sub-actie voorkomt
     * of in meerdere acties voorkomt.
     */
    public String actionOf(String subActionId) {
        if (subActionId == null || subActionId.isEmpty()) {
            return null;
        }
        String found = null;
        // The same action-id in several categories counts as one parent, because parents are
        // compared by id.
        for (Map<String, Set<String>> category : actions.values()) {
            for (Map.Entry<String, Set<String>> action : category.entrySet()) {
                if (action.getValue().contains(subActionId)) {
                    if (found != null && !found.equals(action.getKey())) {
                        // Returning null means no correction or hint is offered for this id.
                        return null; // komt in meerdere acties voor: ambiguous
                    }
                    found = action.getKey();
                }
            }
        }
        return found;
    }

    public boolean allowsModel(String type) {
        return models.contains(type);
    }

    public boolean isEmpty() {
        // Warnings do not make the set non-empty.
        return actions.isEmpty() && models.isEmpty();
    }

    // --- Uitlezen ---------------------------------------------------------------------------

    public Map<String, Map<String, Set<String>>> actions() {
        // Only the outer map is read-only. The nested maps and sets are the live internal ones.
        return Collections.unmodifiableMap(actions);
    }

    public Set<String> models() {
        return Collections.unmodifiableSet(models);
    }

    public List<String> warnings() {
        return Collections.unmodifiableList(warnings);
    }

    public JsonObject origin() {
        // Returns a copy so callers cannot change the stored origin.
        return origin.copy();
    }

    public JsonObject toJson() {
        JsonArray list = new JsonArray();
        actions.forEach((category, byAction) -> byAction.forEach((actionId, subs) ->
                list.add(new JsonObject()
                        .put("category", category)
                        .put("actionId", actionId)
                        .put("subActionIds", new JsonArray(new ArrayList<>(subs))))));
        return new JsonObject()
                .put("origin", origin.copy())
                .put("actions", list)
                .put("models", new JsonArray(new ArrayList<>(models)))
                .put("warnings", new JsonArray(new ArrayList<>(warnings)));
    }
}
