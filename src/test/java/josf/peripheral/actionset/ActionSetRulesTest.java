/*
 * Checks how ActionSetResolver.expand turns a JSON selection of categories, actions and
 * sub-actions into an EffectiveActionSet measured against a small hand-built catalogue. It also
 * checks how that set then answers allows, allowsModel, refusal and correction. Selected entries
 * missing from the catalogue are left out with one warning each, in the order of the selection. A
 * "Models" entry picks model types rather than catalogue actions.
 */
package josf.peripheral.actionset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The action-set guard: a selection expanded against the installed catalogue, and what a step may use. */
public class ActionSetRulesTest {

    /**
     * One category, Web, with three actions: web-open with one sub-action, web-verify with two,
     * and web-wait with none; the linked map and set types keep iteration in insertion order.
     */
    private static ActionCatalog catalog() {
        Map<String, Map<String, Set<String>>> tree = new LinkedHashMap<>();
        Map<String, Set<String>> web = new LinkedHashMap<>();
        web.put("web-open", new LinkedHashSet<>(List.of("open-url")));
        web.put("web-verify", new LinkedHashSet<>(List.of("verify-text", "verify-title")));
        web.put("web-wait", new LinkedHashSet<>());
        tree.put("Web", web);
        return new ActionCatalog(tree, new JsonArray());
    }

    /**
     * A sub-action list keeps only installed names, so verify-title (not listed) and all of
     * web-open (not selected) are refused. "all" on web-wait, which has no sub-actions, allows it
     * with a null sub-action. Under Models, query is allowed, page-action was never selected, and
     * script is unknown and warned of.
     */
    @Test
    public void selectionKeepsOnlyWhatIsInstalledAndWarnsOfTheRest() {
        JsonObject selection = new JsonObject()
                .put("Web", new JsonObject().put("web-verify", new JsonArray().add("verify-text").add("gone"))
                        .put("web-wait", "all").put("web-old", "all"))
                .put("Gone", "all")
                .put("Models", new JsonObject().put("query", "all").put("script", "all"));
        EffectiveActionSet set = ActionSetResolver.expand(selection, catalog(), new JsonObject());
        assertTrue(set.allows("web-verify", "verify-text"));
        assertFalse(set.allows("web-verify", "verify-title"));
        assertFalse(set.allows("web-open", "open-url"));
        assertTrue(set.allows("web-wait", null));
        assertTrue(set.allowsModel("query"));
        assertFalse(set.allowsModel("page-action"));
        assertEquals(List.of("Sub-action 'gone' of 'web-verify' no longer exists; skipped.",
                "Action 'web-old' no longer exists; skipped.", "Category 'Gone' no longer exists; skipped.",
                "Model type 'script' does not exist; skipped."), set.warnings());
    }

    /**
     * With all of Web selected, naming a sub-action as if it were an action draws a refusal that
     * names its parent. correction then gives the pair [parent, sub-action] to use instead. An
     * action the catalogue lacks gets a plain refusal and no correction. A selection whose only
     * entry is missing expands to an empty set.
     */
    @Test
    public void refusalNamesTheParentOfAMisplacedSubAction() {
        EffectiveActionSet set = ActionSetResolver.expand(new JsonObject().put("Web", "all"), catalog(),
                new JsonObject());
        assertNull(set.refusal("web-open", "open-url"));
        assertEquals("Rejected, not executed: verify-title is a sub-action of web-verify. Use action-id "
                + "web-verify with sub-action-id verify-title.", set.refusal("verify-title", ""));
        assertArrayEquals(new String[]{"web-verify", "verify-title"}, set.correction("verify-title", null));
        assertTrue(set.refusal("web-click", "x").contains("is not in the action set"));
        assertNull(set.correction("web-click", "x"));
        assertTrue(ActionSetResolver.expand(new JsonObject().put("Web", new JsonObject()
                .put("web-open", new JsonArray().add("gone"))), catalog(), new JsonObject()).isEmpty());
    }
}
