package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Interface for GPT tools that can be called by the AI assistant.
 */
public interface GPTTool {

    String getName();

    String getDescription();

    JsonObject getInputSchema();

    /**
     * Executes the tool with the given input parameters.
     *
     * @param input The input parameters from the AI
     * @param projectId The project the tool runs in
     * @return A JsonObject containing the tool execution result
     */
    JsonObject execute(JsonObject input, String projectId);

    /**
     * Returns true when the tool must be forwarded to the frontend instead of being
     * executed server-side (e.g. browser session data).
     */
    default boolean isFrontendTool() {
        return false;
    }

    /**
     * Returns true when, after the agent calls this tool, it needs the user before it
     * can continue.
     */
    default boolean waitsForUser() {
        return false;
    }

    /**
     * Returns true when the result is an image taken from the running application.
     */
    default boolean returnsImages() {
        return false;
    }

    /**
     * Returns the content to save into the persisted conversation history.
     * By default, returns the result unchanged.
     *
     * Override this to provide a compact summary that gets saved into the history,
     * preventing large tool results from persisting in the conversation database.
     *
     * @param result The formatted result string
     * @return The content to store in the persisted history
     */
    default String compressResult(String result) {
        return result;
    }

    /**
     * Returns true for a tool whose result is replaced in the stored conversation as
     * soon as the same tool is called again: only the latest result has any value.
     */
    default boolean supersededByNewerCall() {
        return false;
    }

    /**
     * The text left in history in place of a compressed result.
     */
    static String omittedFromHistory(String label, int chars, String recovery) {
        // Example: ("HTML", 1200, "Call it again.") gives "[HTML omitted from history — 1200
        // chars. Call it again.]".
        return "[" + label + " omitted from history — " + chars + " chars. " + recovery + "]";
    }

    /**
     * Gets the input schema with the universal 'subject' parameter added.
     * All tools automatically include this parameter in their schema.
     *
     * @return The enriched input schema with 'subject' field
     */
    default JsonObject getEnrichedInputSchema() {
        // Work on a copy so that adding 'subject' never changes the object returned by
        // getInputSchema.
        JsonObject schema = getInputSchema().copy();
        JsonObject properties = schema.getJsonObject("properties", new JsonObject());
        
        // Add subject parameter to all tools
        properties.put("subject", new JsonObject()
            .put("type", "string")
            .put("description", "A brief, user-friendly explanation in the user's own language of what this action does and why. " +
                "Shown in the chat interface instead of the technical tool name.")
            .put("minLength", 1)
            .put("maxLength", 300));
        
        // Needed when the schema had no 'properties': the default object is not attached to the
        // schema until it is put here.
        schema.put("properties", properties);
        
        // Add subject to required fields
        JsonArray required = schema.getJsonArray("required", new JsonArray()).copy();
        // Every enriched schema requires 'subject', also for tools whose own schema has no
        // 'required' list.
        required.add("subject");
        // As with 'properties' above, the default array is only part of the schema once it is put back.
        schema.put("required", required);
        
        return schema;
    }
}
