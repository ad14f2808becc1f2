/*
 * Exercises the Peripheral's editing routes without a browser or model, each test walking one area
 * through creating, reading, changing and deleting, and checking the status codes of refusals. All
 * tests share the project routes, so folders, settings, preferences and test cases can carry over
 * from one test to the next. list relies on the fixture wrapping array answers under list.
 */
package josf.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.ClassRule;
import org.junit.Test;

/** The Peripheral's editing jobs through their route handlers: test cases, inputs, knowledge, action sets. */
public class PeripheralRoutesTest {

    /**
     * One fixture for the class, with neither the page nor the model.
     */
    @ClassRule
    public static final PeripheralFixture peripheral = new PeripheralFixture("routes", false, false);

    static JsonObject send(String method, String path, Object body, int status) throws Exception {
        return peripheral.send(method, path, body, status);
    }

    static JsonArray list(String path) throws Exception {
        return send("GET", path, null, 200).getJsonArray("list");
    }

    @Test
    public void testCaseIsCreatedListedSavedMovedDuplicatedAndDeleted() throws Exception {
        assertEquals("shop", send("POST", "/folders", new JsonObject().put("folder", "shop"), 201)
                .getString("folder"));
        // The title is trimmed, e.g. " Checkout " becomes Checkout, and the path is folder/id; a
        // blank title is refused with 422.
        JsonObject created = send("POST", "/test-cases",
                new JsonObject().put("folder", "shop").put("title", " Checkout "), 201);
        String id = created.getString("id");
        assertEquals("Checkout", created.getString("title"));
        assertEquals("shop/" + id, created.getString("path"));
        send("POST", "/test-cases", new JsonObject().put("title", " "), 422);

        JsonObject read = send("GET", "/test-cases/" + id, null, 200);
        // A goal sent as an array of lines is stored joined by newlines, e.g. ["Pay by card.","See
        // the receipt."] becomes "Pay by card.\nSee the receipt.", and GET answers that joined
        // text.
        read.put("goal", new JsonArray().add("Pay by card.").add("See the receipt."));
        assertEquals("Pay by card.\nSee the receipt.",
                send("PUT", "/test-cases/" + id, read, 200).getString("goal"));
        assertEquals("Pay by card.\nSee the receipt.",
                send("GET", "/test-cases/" + id, null, 200).getString("goal"));

        // archive was never created with POST /folders; after the move it is still listed among
        // the folders.
        assertEquals("archive/" + id, send("POST", "/test-cases/" + id + "/move",
                new JsonObject().put("folder", "archive"), 200).getString("path"));
        JsonObject copy = send("POST", "/test-cases/" + id + "/duplicate",
                new JsonObject().put("title", "Checkout again"), 201);
        // A duplicate gets a new id and answers 201.
        assertFalse(id.equals(copy.getString("id")));
        JsonArray folders = list("/folders");
        assertTrue(folders.toString(), folders.contains("shop") && folders.contains("archive"));
        JsonArray list = list("/test-cases");
        assertTrue(list.stream().anyMatch(t -> ((JsonObject) t).getString("id").equals(copy.getString("id"))));

        assertEquals(id, send("DELETE", "/test-cases/" + id, null, 200).getString("deleted"));
        // A deleted test case answers 422 here, not 404.
        send("GET", "/test-cases/" + id, null, 422);
        assertFalse(list("/test-cases").stream()
                .anyMatch(t -> ((JsonObject) t).getString("id").equals(id)));
        // The folder to delete is given as a query parameter.
        send("DELETE", "/folders?folder=shop", null, 200);

        // A run of a test case without a goal is refused before anything starts.
        send("POST", "/executions", new JsonObject().put("peripheralId", copy.getString("id"))
                .put("testPreferences", new JsonObject()).put("source", "playbook"), 422);
    }

    @Test
    public void settingsPraAndGuardrailTemplatesAreStored() throws Exception {
        // A fresh project records always.
        assertEquals("ALWAYS", send("GET", "/settings", null, 200).getString("recordingMode"));
        send("PUT", "/settings", new JsonObject().put("recordingMode", "OFF").put("keepRuns", 4), 200);
        JsonObject settings = send("GET", "/settings", null, 200);
        assertEquals("OFF", settings.getString("recordingMode"));
        assertEquals(4, (int) settings.getInteger("keepRuns"));
        send("PUT", "/settings", new JsonObject(), 200);

        JsonObject pra = send("GET", "/pra", null, 200);
        assertTrue(pra.getBoolean("standard"));
        // The invalid level is sent on a copy, so pra keeps its other fields for the valid PUT
        // that follows; the saved answer then lacks the standard flag.
        send("PUT", "/pra", pra.copy().put("defaultLevel", "nope"), 422);
        assertFalse(send("PUT", "/pra", pra.put("defaultLevel", "high"), 200).containsKey("standard"));
        assertEquals("high", send("GET", "/pra", null, 200).getString("defaultLevel"));

        JsonObject template = send("POST", "/guardrail-templates",
                new JsonObject().put("name", "No payments").put("text", "Never pay."), 201);
        String path = "/guardrail-templates/" + template.getString("id");
        send("PUT", path, template.put("text", "Never pay for real."), 200);
        assertEquals("Never pay for real.", send("GET", path, null, 200).getString("text"));
        assertEquals(1, list("/guardrail-templates").size());
        send("DELETE", path, null, 200);
        // A deleted guardrail template answers 404, unlike a deleted test case.
        send("GET", path, null, 404);
    }

    @Test
    public void knowledgeGlossaryAndGettingStarted() throws Exception {
        // AGENTS.md can be written; the answer is compared after strip.
        assertEquals("Use the test shop.", send("PUT", "/knowledge/AGENTS.md",
                new JsonObject().put("content", "Use the test shop."), 200).getString("content").strip());
        // memory.md is refused with 403 and an unknown file answers 404.
        send("PUT", "/knowledge/memory.md", new JsonObject().put("content", "x"), 403);
        send("GET", "/knowledge/secrets.txt", null, 404);

        send("PUT", "/glossary/description", new JsonObject().put("description", "A web shop."), 200);
        assertEquals("added", send("POST", "/glossary-terms", new JsonObject().put("term", "Basket")
                .put("definition", "The products chosen.").put("avoid", new JsonArray().add("cart")), 200).getString("result"));
        JsonObject glossary = send("GET", "/glossary", null, 200);
        assertEquals("A web shop.", glossary.getString("description"));
        assertEquals("Basket", glossary.getJsonArray("terms").getJsonObject(0).getString("term"));
        // Deleting a term answers the remaining terms, none here.
        assertTrue(send("DELETE", "/glossary-terms?term=Basket", null, 200)
                .getJsonArray("terms").isEmpty());
        // glossary.md reflects the glossary description.
        assertTrue(send("GET", "/knowledge/glossary.md", null, 200).getString("content")
                .contains("A web shop."));
        // A blank find text is refused with 422.
        send("POST", "/memory-corrections", new JsonObject().put("find", " "), 422);

        JsonObject started = send("GET", "/getting-started", null, 200);
        String item = started.getJsonArray("items").getJsonObject(0).getString("id");
        // The state set on the first item is what GET shows for it afterwards.
        send("PUT", "/getting-started/" + item, new JsonObject().put("state", "skipped"), 200);
        assertEquals("skipped", send("GET", "/getting-started", null, 200).getJsonArray("items")
                .getJsonObject(0).getString("state"));
    }

    @Test
    public void actionSetTemplatesPreferencesAndResolution() throws Exception {
        JsonArray catalogue = list("/action-catalog");
        // Models is the last category; the first category is used as the selection below.
        assertEquals("Models", catalogue.getJsonObject(catalogue.size() - 1).getString("category"));
        String category = catalogue.getJsonObject(0).getString("category");

        JsonArray templates = list("/action-sets/templates");
        assertEquals("josf:default", templates.getJsonObject(0).getString("id"));
        // The built-in josf:default template comes first and cannot be changed (403).
        send("PUT", "/action-sets/templates/josf:default", templates.getJsonObject(0), 403);
        // The selection names the unknown category Gone, which yields the one warning read below.
        JsonObject own = send("POST", "/action-sets/templates", new JsonObject().put("name", "Web only")
                .put("selection", new JsonObject().put(category, "all").put("Gone", "all")), 201);
        String path = "/action-sets/templates/" + own.getString("id");
        assertEquals(1, send("GET", path, null, 200).getJsonArray("warnings").size());
        // The name differs from Web only just in case, and it is refused with 422.
        send("POST", "/action-sets/templates", new JsonObject().put("name", "web ONLY")
                .put("selection", new JsonObject()), 422);

        send("PUT", "/action-sets/preferences", new JsonObject().put("templateRef", own.getString("id")), 200);
        assertEquals(own.getString("id"), send("GET", "/action-sets/preferences", null, 200)
                .getJsonObject("preferences").getString("templateRef"));
        assertTrue(send("GET", path + "/references", null, 200).getBoolean("preferences"));
        // An empty body follows the preferences, so the origin names the template set there.
        JsonObject followed = send("POST", "/action-sets/resolve", new JsonObject(), 200);
        assertEquals(own.getString("id"), followed.getJsonObject("origin").getString("templateId"));
        assertFalse(followed.getJsonArray("actions").isEmpty());

        // The template is deleted although the preferences still refer to it.
        send("DELETE", path, null, 200);
        // The preferences keep the deleted template's selection inline.
        assertTrue(send("GET", "/action-sets/preferences", null, 200)
                .getJsonObject("preferences").containsKey("selection"));
        // A reference to a template that does not exist is refused with 422.
        send("PUT", "/action-sets/preferences", new JsonObject().put("templateRef", "t-gone"), 422);
        // Selecting only query in Models gives models ["query"] and no actions.
        JsonObject fallback = send("POST", "/action-sets/resolve",
                new JsonObject().put("selection", new JsonObject().put("Models", new JsonObject().put("query", "all"))), 200);
        assertEquals(new JsonArray().add("query"), fallback.getJsonArray("models"));
        assertTrue(fallback.getJsonArray("actions").isEmpty());
    }

    @Test
    public void inputAdviceAndGrillMeInputsOfATestCase() throws Exception {
        String id = send("POST", "/test-cases", new JsonObject().put("title", "Advice"), 201)
                .getString("id");
        // Sent without a body; a new test case gets no advice, so advice is null.
        JsonObject advice = send("POST", "/test-cases/" + id + "/input-advice", null, 200);
        assertTrue(advice.toString(), advice.getValue("advice") == null);
        assertTrue(send("DELETE", "/test-cases/" + id + "/input-advice", null, 200).getBoolean("deleted"));
        // Nothing is available for conversation conv-1 of a new test case.
        assertFalse(send("GET", "/test-cases/" + id + "/grill-me-inputs/conv-1", null, 200)
                .getBoolean("available"));
    }
}
