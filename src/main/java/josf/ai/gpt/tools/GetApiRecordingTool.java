/*
 * Declares a tool whose work happens in the frontend: isFrontendTool returns true, so execute only
 * answers with an error object, while the server side supplies the name, description, one-field
 * input schema and the history compression of the returned recording.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

/**
 * Frontend tool that retrieves an API recording from sessionStorage.
 * Expects the frontend to return the value of 'recording_{hostId}' from sessionStorage.
 */
public class GetApiRecordingTool implements GPTTool {

    /**
     * Results up to this many characters stay in the stored history as they are; longer ones are
     * swapped for a short note.
     */
    private static final int COMPRESSION_THRESHOLD = 500;

    public static final String TOOL_NAME = "get_api_recording";

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public boolean isFrontendTool() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Retrieves an API recording for a specific host from the frontend's sessionStorage. " +
                "Returns the value of 'recording_{hostId}' from sessionStorage. " +
                "Use this to access recorded API traffic for a host when generating or validating mock steps.";
    }

    @Override
    public JsonObject getInputSchema() {
        // host_id is the only field and additionalProperties is false, so the model may send
        // nothing else; getEnrichedInputSchema adds subject to a copy of this schema.
        return new JsonObject("{\n" +
                "  \"type\": \"object\",\n" +
                "  \"additionalProperties\": false,\n" +
                "  \"required\": [\"host_id\"],\n" +
                "  \"properties\": {\n" +
                "    \"host_id\": {\n" +
                "      \"type\": \"string\",\n" +
                "      \"description\": \"The ID of the API host whose recording should be retrieved.\",\n" +
                "      \"minLength\": 1,\n" +
                "      \"maxLength\": 200\n" +
                "    }\n" +
                "  }\n" +
                "}\n");
    }

    @Override
    public String compressResult(String result) {
        // A null result or one of at most 500 characters is kept; a 501-character recording
        // becomes a bracketed note giving its length, 501, and telling the model to fetch it again
        // with the same host_id.
        if (result == null || result.length() <= COMPRESSION_THRESHOLD) return result;
        return GPTTool.omittedFromHistory("API recording", result.length(),
                "Call get_api_recording with the same host_id to retrieve it again.");
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // This should not be called for frontend tools
        return new JsonObject().put("error", "This tool must be executed by the frontend");
    }
}
