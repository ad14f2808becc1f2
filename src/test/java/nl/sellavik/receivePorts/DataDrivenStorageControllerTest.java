/*
 * Runs data-sheet steps through PUT /api/v2/action against one sheet with rows admin and guest
 * active and old inactive. It checks which row each selection type picks and that the row's values
 * become context buffers. Each run builds a fresh context, sends the step with the row selection
 * and filter options, checks the status, and returns the body with that context's buffers
 * attached. The error cases show that inactive rows are treated as missing, whether chosen by
 * name, by filter or at random.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import josf.test.TestContext;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** Data-sheet steps through PUT /api/v2/action: which row is chosen, and its values set as buffers. */
public class DataDrivenStorageControllerTest {

    static RouteHarness http;
    static String project;
    static String sheet;

    @BeforeClass
    public static void start() throws Exception {
        // Empty global configuration, replacing whatever Starter.config held before.
        Starter.config = new JsonObject();
        project = TestProject.create("sheets").id();
        // Only the action route is needed, so the harness registers nothing else.
        http = new RouteHarness(RouteHarness::actionRoute);
        // Stored directly through the store rather than a route. The rows are admin (ann, 40),
        // guest (bob, 9) and old (cid, 90, inactive).
        sheet = DataDrivenStorageController.STORE.create(project, new JsonObject().put("title", "Users").put("variableRunDataList", new JsonArray()
                .add(row("admin", true, "user", "ann", "age", "40"))
                .add(row("guest", true, "user", "bob", "age", "9"))
                .add(row("old", false, "user", "cid", "age", "90")))).getString("id");
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    /**
     * pairs alternates key and value, so it must hold an even number of items. An odd count would
     * index past its end.
     */
    static JsonObject row(String name, boolean active, String... pairs) {
        JsonArray data = new JsonArray();
        for (int i = 0; i < pairs.length; i += 2) data.add(new JsonObject().put("key", pairs[i]).put("value", pairs[i + 1]));
        return new JsonObject().put("name", name).put("active", active).put("data", data);
    }

    /** Runs a data-sheet step in a fresh context; answers the response body with the context's buffers under "buffers". */
    static JsonObject run(String sheetId, String selection, JsonObject filterOptions, int expectedStatus) throws Exception {
        // A fresh context per run keeps buffers set by earlier runs out of the check.
        TestContext ctx = TestProject.context(project);
        JsonObject step = new JsonObject().put("contextId", ctx.getId()).put("dataSheetReference", new JsonObject()
                .put("dataSheetReferenceID", sheetId).put("rowSelectionType", selection).put("filterOptions", filterOptions));
        HttpResponse<String> response = http.send("PUT", "/api/v2/action", step.encode(), "project-id", project);
        assertEquals(response.body(), expectedStatus, response.statusCode());
        return new JsonObject(response.body()).put("buffers", new JsonObject(ctx.getBuffers()));
    }

    static JsonObject filter(String column, String type, String value) {
        return new JsonObject().put("condition", new JsonObject().put("first", column).put("comparatorType", type).put("second", value));
    }

    @Test
    public void rowByNameSetsItsValuesAsBuffers() throws Exception {
        // ROW_BY_NAME with data guest picks bob's row, setting user=bob and age=9.
        JsonObject answer = run(sheet, "ROW_BY_NAME", new JsonObject().put("data", "guest"), 200);
        assertEquals("INFO", answer.getString("result"));
        assertEquals("bob", answer.getJsonObject("buffers").getString("user"));
        assertEquals("9", answer.getJsonObject("buffers").getString("age"));
        // usedVariables keeps the row's column order, so age is second, after user.
        assertEquals("age", answer.getJsonObject("dataSheetReference").getJsonArray("usedVariables").getJsonObject(1).getString("key"));
        assertTrue(answer.getString("message"), answer.getString("message").contains("${user} set to `bob`"));
    }

    @Test
    public void filteredRowSetsTheMatchingRow() throws Exception {
        // age greater than 10 matches admin (40) and old (90). Only admin is active, so user
        // becomes ann.
        JsonObject answer = run(sheet, "FILTERED_ROW", filter("age", "GREATER_THAN", "10"), 200);
        // "old" (age 90) matches too, but is deactivated
        assertEquals("ann", answer.getJsonObject("buffers").getString("user"));
    }

    @Test
    public void rowSelectionRules() throws Exception {
        // An inactive row named directly gets the same message as a row that does not exist.
        assertEquals("The data row 'old' is not existing or has been deactivated",
                run(sheet, "ROW_BY_NAME", new JsonObject().put("data", "old"), 500).getString("errorMessage"));
        assertEquals("The data row 'nobody' is not existing or has been deactivated",
                run(sheet, "ROW_BY_NAME", new JsonObject().put("data", "nobody"), 500).getString("errorMessage"));
        // user EQUALS cid matches only the inactive row, so the filter step fails.
        assertEquals("These filters do not result to any row or contain disabled rows",
                run(sheet, "FILTERED_ROW", filter("user", "EQUALS", "cid"), 500).getString("errorMessage"));
        // filterOptions is null for RANDOM_ROW. A missing sheet gives 500, and read answers null
        // for its id.
        assertEquals("The data sheet is no longer present", run("gone", "RANDOM_ROW", null, 500).getString("errorMessage"));
        assertNull(DataDrivenStorageController.read(project, "gone"));
        // A sheet whose only row is inactive counts as having no rows.
        String empty = DataDrivenStorageController.STORE.create(project, new JsonObject().put("title", "Empty")
                .put("variableRunDataList", new JsonArray().add(row("off", false, "user", "x")))).getString("id");
        assertEquals("There are no rows in this data sheet", run(empty, "RANDOM_ROW", null, 500).getString("errorMessage"));
        // A random pick only ever lands on an active row, so the user is ann or bob.
        String user = run(sheet, "RANDOM_ROW", null, 200).getJsonObject("buffers").getString("user");
        assertTrue(user, user.equals("ann") || user.equals("bob"));
    }
}
