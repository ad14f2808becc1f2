package josf.ai.gpt.tools;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import josf.ai.gpt.models.ChatContext;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.StringUtils;

import webApp.Starter;

public class GetTestContextTool implements GPTTool {

    /**
     * Read on every execute call: it supplies the test context id, and its peripheral role decides
     * how query responses are shown.
     */
    private final ChatContext context;

    public GetTestContextTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "get_test_context";
    }

    @Override
    public String getDescription() {
        return """
    Get the full test context.
    Use get_test_context when you need to access to the current active variables, sent request/response pairs, active browser titles, accessibility reports, and downloaded files in the current test session. This is useful for debugging and for making decisions based on the full test context."
    IMPORTANT:
        - API validations, actions, and data extractions operate ONLY on the LAST item in apiResponses.
        - Query validations and extractions operate ONLY on the LAST item in queryResponses.
        - Accessibility checks operate ONLY on the LAST item in accessibilityReports.
""";
    }

    @Override
    public JsonObject getInputSchema() {
        // Empty properties, since the tool takes no arguments.
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {}
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        JsonObject result = new JsonObject();
        result.put("testcontext", buildTestContextBlock(context.getTestContextId()));
        return result;
    }

    /** The shape of stored query responses: number of rows and the column names, no values. */
    public static String shapes(String queryResponses) {
        JsonArray shapes = new JsonArray();
        try {
            for (Object entry : new JsonArray(queryResponses)) {
                // A response may be a JSON array of rows or a non-blank string holding one.
                // Anything else counts as zero rows. For example, "[{\"a\":1},{\"a\":2,\"b\":3}]"
                // gives {"rows":2,"columns":["a","b"]}.
                Object response = entry instanceof JsonObject entryJson ? entryJson.getValue("response") : null;
                JsonArray rows = response instanceof JsonArray r
                        ? r
                        : (response instanceof String s && !s.isBlank() ? new JsonArray(s) : new JsonArray());
                // The set keeps first-seen column order and drops names repeated across rows. Rows
                // that are not objects add no columns.
                Set<String> columns = new LinkedHashSet<>();
                rows.forEach(row -> {
                    if (row instanceof JsonObject jsonRow) {
                        columns.addAll(jsonRow.fieldNames());
                    }
                });
                shapes.add(new JsonObject()
                        .put("rows", rows.size())
                        .put("columns", new JsonArray(new ArrayList<>(columns))));
            }
            return shapes.encode();
        } catch (RuntimeException unreadable) {
            // A parse failure in the outer array or in any string response hides every shape, not
            // only the bad entry.
            return "(query results are not shown)";
        }
    }

    private JsonObject buildTestContextBlock(String testContextId) {
        StringBuilder sb = new StringBuilder();
        // An unknown id gives a null lookup, which is turned into an error object instead of a
        // context.
        TestContext ctx = Starter.contextMap.get(testContextId);

        if (ctx == null) {
            sb.append("Test context id: ").append(testContextId).append(" (not found)");

            // This error object still lands under "testcontext" in execute's result.
            return new JsonObject().put("error", sb.toString().trim());
        }

        // The accessibility and download values go in as encoded JSON text, not as nested objects.
        JsonObject json = new JsonObject();

        // TestContext buffers (variable/value map)
        json.put("variables", StringUtils.obfuscateJsonStringSecret(
                Json.encode(ctx.getBuffers()), Logger.getSecrets()));

        // API responses
        json.put("apiResponses", StringUtils.obfuscateJsonStringSecret(
                Json.encode(ctx.getApiResponses()), Logger.getSecrets()));

        // Query results
        final String queryResponses = Json.encode(ctx.getQueryResponses());
        // A peripheral role sees only the shape of the query results.
        json.put("queryResponses", this.context.getPeripheralRole() != null
                ? GetTestContextTool.shapes(queryResponses)
                : StringUtils.obfuscateJsonStringSecret(queryResponses, Logger.getSecrets()));

        // Accessibility
        json.put("accessibilityReports", Json.encode(ctx.getAccessibilityReports()));

        // Downloads
        json.put("downloadedFiles", Json.encode(ctx.getDownloadedFiles()));

        return json;
    }
}
