package josf.peripheral;

import io.vertx.core.json.JsonObject;

import java.util.regex.Pattern;

import josf.ai.gpt.ToolResultMasker;
import josf.ai.gpt.tools.GPTTool;

/**
 * Keeps a note on how an application connection has to be used.
 *
 * <p>The note replaces the earlier note of the connection. A note that holds a value, such as
 * a token, a key or an id, is refused.</p>
 */
final class NoteApplicationUsageTool implements GPTTool {

    /** The longest note that is kept. */
    static final int MAX_CHARS = 1000;

    /**
     * Something that looks like a token, a key or an id: 16 or more non-space characters
     * with at least one letter and one digit.
     */
    private static final Pattern VALUE = Pattern.compile("(?=\\S*[A-Za-z])(?=\\S*\\d)\\S{16,}");

    private final Listener listener;

    NoteApplicationUsageTool() {
        // Without a listener, changes are still saved, but nobody is told.
        this(null);
    }

    /**
     * @param listener is told when a note was changed; may be null
     */
    NoteApplicationUsageTool(Listener listener) {
        this.listener = listener;
    }

    /**
     * Is told that a note changed, with the previous note and the new one.
     */
    @FunctionalInterface
    interface Listener {
        void noted(String connectionId, String connection, String previous, String note);
    }

    @Override
    public String getName() {
        return "note_application_usage";
    }

    @Override
    public String getDescription() {
        return "Note how an application connection has to be used, once you saw it work: "
                + "for example which call has to come first and what to pass on from its result. "
                + "In English, one to five sentences. It replaces the earlier note of that "
                + "connection, so write the whole note: what was noted and still holds, and what "
                + "you learned. How, never with which values: no tokens, ids or data.";
    }

    @Override
    public JsonObject getInputSchema() {
        // maxLength matches MAX_CHARS; change them together.
        return new JsonObject("""
                { "type": "object", "additionalProperties": false, "required": ["connection", "note"],
                  "properties": {
                    "connection": { "type": "string", "description": "The connection id, as listed under Application tools." },
                    "note": { "type": "string", "minLength": 1, "maxLength": 1000 }
                  } }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        String connectionId = input.getString("connection", "");
        // The note is stripped before the checks, so a note of only spaces counts as empty, and so
        // does a missing note.
        String note = input.getString("note", "").strip();

        // Checked before the connection is read, so a refused note is never saved.
        String problem = problem(note);
        if (problem != null) return new JsonObject().put("error", problem);

        try {
            JsonObject connection = McpConnections.get(projectId, connectionId);
            if (!"application".equals(connection.getString("purpose")))
                return new JsonObject().put("error", "Not an application connection: " + connectionId + ".");

            // previous is null when nothing was noted before.
            String previous = connection.getString("learned");
            McpConnections.saveLearned(projectId, connectionId, note);
            // The note is saved even when unchanged, but the listener hears only of real changes.
            // If the listener throws, the note stays saved while the answer is an error.
            if (listener != null && !note.equals(previous))
                listener.noted(connectionId, connection.getString("name", connectionId), previous, note);
            return new JsonObject().put("noted", true);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the lookup or the save is answered with a pointer
            // to the listed connections.
            return new JsonObject().put("error", e.getMessage() + ". Use a connection listed under Application tools.");
        } catch (Exception e) {
            return new JsonObject().put("error", "The note could not be kept: " + e.getMessage());
        }
    }

    /**
     * @return why the note cannot be kept, or null when it can
     */
    static String problem(String note) {
        if (note.isEmpty()) return "The note is empty.";
        // Length is counted after stripping, so a note of exactly 1000 characters is kept.
        if (note.length() > MAX_CHARS) return "Keep the note under " + MAX_CHARS + " characters.";
        // A note is refused when it holds a VALUE match, such as "a1b2c3d4e5f6g7h8", or when the
        // masker would change any of it.
        if (VALUE.matcher(note).find() || !ToolResultMasker.mask(note).equals(note))
            return "The note holds a value (a token, a key or an id). Say how to use the connection, not with which values.";
        return null;
    }

}
