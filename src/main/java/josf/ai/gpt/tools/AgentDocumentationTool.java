/*
 * Keeps one Markdown notes file per project and lets the agent work on it through a single
 * action-dispatching tool. execute resolves the file path from the project's workspace location,
 * then routes by the action string to one handler per action. Each handler reads the file fresh
 * and, for edits, rewrites it whole, so no state is kept between calls. Line-based edits split
 * with readAllLines and re-join with \n, so afterwards the file has no trailing newline and every
 * line ends in \n. Validation and I/O failures come back as {"error": ...} objects, and
 * compressResult swaps the text of large results for a placeholder built by
 * GPTTool.omittedFromHistory.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import josf.util.Logger;

import webApp.Starter;

/**
 * Provides persistent, project-level Markdown documentation that the agent
 * writes to and reads from. The file lives at
 *
 * <code>{projectLocation}/documentation/memory/agent-documentation.md</code>
 *
 * Supported actions:
 * <ul>
 *   <li>{@code read} – return the file content, optionally limited to a line range.</li>
 *   <li>{@code write} – overwrite the file completely with the provided markdown.</li>
 *   <li>{@code append} – insert content at a given line number (1-based), or at the end.</li>
 *   <li>{@code delete} – remove a range of lines.</li>
 *   <li>{@code replace} – replace a range of lines with the provided content.</li>
 *   <li>{@code search} – return the line numbers matching each keyword.</li>
 * </ul>
 */
public class AgentDocumentationTool implements GPTTool {
    /**
     * Length in characters of an encoded result at or below which compressResult returns it
     * unchanged; a result of 501 characters or more can be shortened.
     */
    private static final int COMPRESSION_THRESHOLD = 500;

    /**
     * Returned by getName; the hint in compressResult spells the same name as a literal, so
     * renaming one means updating both.
     */
    public static final String TOOL_NAME = "agent_documentation";
    private static final String FILE_NAME = "agent-documentation.md";
    private static final String PARAM_CONTENT = "content";
    private static final String KEY_RESULT = "result";
    /**
     * Shared by read and search: a missing file is reported under the result key with this text,
     * not as an error; read pairs it with empty content and search with an empty matches object.
     */
    private static final String NO_DOC_YET = "No flow documentation found yet.";

    private final Logger LOG = Logger.getLogger(AgentDocumentationTool.class.getName());

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        // The action list here mirrors the switch in execute and the enum in the input schema; a
        // new action must be added in all three places.
        return "Read, write or search the project-level flow documentation file (Markdown). "
                + "Use this tool to persist learned lessons about page flows, page structures "
                + "and specific object interactions so they can be reused in future sessions "
                + "without trial-and-error. "
                + "Actions: "
                + "'read' – retrieve the documentation; supply fromLine/toLine (1-based, inclusive) to limit the result and save tokens; "
                + "'write' – replace the entire documentation with the full updated content; "
                + "'append' – insert content at the given lineNumber (1-based); omit lineNumber to append at the end; "
                + "'delete' – remove lines fromLine through toLine (1-based, inclusive); "
                + "'replace' – replace lines fromLine through toLine with the provided content; "
                + "'search' – find keywords and get back the matching line numbers so you can do a targeted 'read'.";
    }

    @Override
    public JsonObject getInputSchema() {
        // Parsed from the text block on each call, so every caller gets its own JsonObject. Limits
        // such as minimum 1 are only declared here; the handlers check required parameters
        // themselves and clamp line bounds.
        return new JsonObject("""
            {
              "type": "object",
              "additionalProperties": false,
              "required": ["action"],
              "properties": {
                "action": {
                  "type": "string",
                  "enum": ["read", "write", "append", "delete", "replace", "search"],
                  "description": "The operation to perform on the flow documentation file."
                },
                "content": {
                  "type": "string",
                  "description": "Markdown content. Required for 'write', 'append' and 'replace'.",
                  "maxLength": 100000
                },
                "lineNumber": {
                  "type": "integer",
                  "minimum": 1,
                  "description": "Line number (1-based) at which to insert content. Used for action 'append'. Omit to append at the end."
                },
                "fromLine": {
                  "type": "integer",
                  "minimum": 1,
                  "description": "First line (1-based, inclusive). Used for 'read', 'delete' and 'replace'."
                },
                "toLine": {
                  "type": "integer",
                  "minimum": 1,
                  "description": "Last line (1-based, inclusive). Used for 'read', 'delete' and 'replace'."
                },
                "keywords": {
                  "type": "array",
                  "items": { "type": "string", "minLength": 1 },
                  "minItems": 1,
                  "description": "One or more search terms. Required when action is 'search'. Case-insensitive substring match."
                }
              }
            }
            """);
    }

    @Override
    public String compressResult(String result) {
        // Null and short results pass through untouched, so a 300-character error or write
        // acknowledgement is kept as is.
        if (result == null || result.length() <= COMPRESSION_THRESHOLD) {
            return result;
        }
        try {
            JsonObject json = new JsonObject(result);
            // Only results with a string content field, such as successful reads, are shortened;
            // write, append, search and error results have no content and return unchanged.
            String content = json.getString("content", null);
            if (content == null) {
                return result;
            }
            // Works on a copy and keeps every other field, including fromLine, toLine and
            // totalLines from a read, so the placeholder's hint about the line range above still
            // has those numbers beside it.
            return json.copy()
                    .put("content", GPTTool.omittedFromHistory("Documentation text",
                            content.length(),
                            "Call agent_documentation with action 'read' and the line range above to read it again."))
                    .encode();
        } catch (Exception e) {
            // Any parse or type failure falls back to the original text, so compression never
            // loses a result.
            return result;
        }
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // The action is checked before the path is resolved, so a call with no action never
        // touches the workspace.
        String action = input.getString("action");
        if (action == null || action.isBlank()) {
            return error("Missing required parameter: action.");
        }

        Path docFile;
        try {
            // Any exception while looking up the project's location is logged and turned into an
            // error result instead of propagating.
            docFile = resolveDocumentationPath(projectId);
        } catch (Exception e) {
            LOG.error("Could not resolve agent-documentation path for project " + projectId, e);
            return error("Could not resolve project path: " + e.getMessage());
        }

        // Each handler receives only the parameters it uses; absent integers arrive as null, and
        // each handler decides whether null means a default or an error.
        return switch (action) {
            case "read" -> executeRead(docFile, input.getInteger("fromLine"), input.getInteger("toLine"));
            case "write" -> executeWrite(docFile, input.getString(PARAM_CONTENT));
            case "append" -> executeAppend(docFile, input.getString(PARAM_CONTENT), input.getInteger("lineNumber"));
            case "delete" -> executeDelete(docFile, input.getInteger("fromLine"), input.getInteger("toLine"));
            case "replace" -> executeReplace(docFile, input.getInteger("fromLine"), input.getInteger("toLine"), input.getString(PARAM_CONTENT));
            case "search" -> executeSearch(docFile, input.getJsonArray("keywords"));
            default -> error("Unknown action '" + action + "'. Use 'read', 'write', 'append', 'delete', 'replace' or 'search'.");
        };
    }

    private JsonObject executeRead(Path docFile, Integer fromLine, Integer toLine) {
        // A missing file is not an error for read: the caller gets the no-documentation message
        // with empty content.
        if (!Files.exists(docFile)) {
            return new JsonObject()
                    .put(KEY_RESULT, NO_DOC_YET)
                    .put("content", "");
        }
        try {
            // readAllLines strips line terminators, so the returned content is rebuilt with \n
            // separators and has no trailing newline.
            List<String> lines = Files.readAllLines(docFile);
            int totalLines = lines.size();

            // Bounds are clamped rather than rejected: in a 10-line file, fromLine 8 and toLine 20
            // become 8 and 10, and omitted bounds mean the whole file.
            int from = fromLine != null ? Math.max(1, fromLine) : 1;
            int to   = toLine   != null ? Math.min(totalLines, toLine) : totalLines;

            // An empty file has 0 lines, so even the default from of 1 fails this check and read
            // returns an error.
            if (from > totalLines) {
                return error("fromLine (" + from + ") exceeds total line count (" + totalLines + ").");
            }

            String content = String.join("\n", lines.subList(from - 1, to));
            return new JsonObject()
                    .put(KEY_RESULT, "Flow documentation read successfully (lines " + from + "-" + to + " of " + totalLines + ").")
                    .put("fromLine", from)
                    .put("toLine", to)
                    .put("totalLines", totalLines)
                    .put("content", content);
        } catch (IOException e) {
            LOG.error("Failed to read flow documentation", e);
            return error("Failed to read file: " + e.getMessage());
        }
    }

    private JsonObject executeWrite(Path docFile, String content) {
        // Blank content is refused, so write cannot empty the file; lines are removed with delete.
        if (content == null || content.isBlank()) {
            return error("Parameter 'content' is required for action 'write'.");
        }
        try {
            ensureParentExists(docFile);
            // CREATE with TRUNCATE_EXISTING replaces any previous text in full; the content is
            // stored exactly as given, with no trailing newline added.
            Files.writeString(docFile, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return new JsonObject().put(KEY_RESULT, "Flow documentation written successfully.");
        } catch (IOException e) {
            LOG.error("Failed to write flow documentation", e);
            return error("Failed to write file: " + e.getMessage());
        }
    }

    private JsonObject executeAppend(Path docFile, String content, Integer lineNumber) {
        if (content == null || content.isBlank()) {
            return error("Parameter 'content' is required for action 'append'.");
        }
        try {
            ensureParentExists(docFile);

            // Without a file or a lineNumber the content goes after the existing text; a
            // lineNumber given while no file exists is ignored.
            if (!Files.exists(docFile) || lineNumber == null) {
                // No file yet or no line number → append at end
                String existing = Files.exists(docFile) ? Files.readString(docFile) : "";
                // Adds a newline only when the existing text lacks one, so existing "a\nb" plus
                // content "c" becomes "a\nb\nc" rather than "a\nbc".
                String separator = (!existing.isEmpty() && !existing.endsWith("\n")) ? "\n" : "";
                Files.writeString(docFile, existing + separator + content,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                return new JsonObject().put(KEY_RESULT, "Content appended at end of documentation.");
            }

            // Line number supplied → insert at that position
            List<String> lines = new java.util.ArrayList<>(Files.readAllLines(docFile));
            // lineNumber is 1-based and the new text goes before that line: 1 inserts at the top,
            // and a value past the end, such as 50 in a 10-line file, is clamped to after the last
            // line.
            int insertAt = Math.min(lineNumber - 1, lines.size());
            // The -1 limit keeps trailing empty strings, so content ending in \n adds an empty
            // line after it.
            List<String> newLines = java.util.List.of(content.split("\n", -1));
            lines.addAll(insertAt, newLines);

            // The whole file is rewritten from the list, joined with \n and without a trailing
            // newline.
            Files.writeString(docFile, String.join("\n", lines),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // The message echoes the requested lineNumber, not the clamped insertion point.
            return new JsonObject().put(KEY_RESULT, "Content inserted at line " + lineNumber + " of documentation.");
        } catch (IOException e) {
            LOG.error("Failed to append to flow documentation", e);
            return error("Failed to append to file: " + e.getMessage());
        }
    }

    private JsonObject executeDelete(Path docFile, Integer fromLine, Integer toLine) {
        // Both bounds are mandatory here, unlike read, so a delete cannot default to the whole
        // file.
        if (fromLine == null || toLine == null) {
            return error("Parameters 'fromLine' and 'toLine' are required for action 'delete'.");
        }
        if (!Files.exists(docFile)) {
            return error("No documentation file found to delete from.");
        }
        try {
            List<String> lines = new java.util.ArrayList<>(Files.readAllLines(docFile));
            int from = Math.max(1, fromLine);
            int to   = Math.min(lines.size(), toLine);

            if (from > lines.size()) {
                return error("fromLine (" + from + ") exceeds total line count (" + lines.size() + ").");
            }

            lines.subList(from - 1, to).clear();

            Files.writeString(docFile, String.join("\n", lines),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return new JsonObject().put(KEY_RESULT, "Lines " + from + " through " + to + " deleted from documentation.");
        } catch (IOException e) {
            LOG.error("Failed to delete from flow documentation", e);
            return error("Failed to delete from file: " + e.getMessage());
        }
    }

    private JsonObject executeReplace(Path docFile, Integer fromLine, Integer toLine, String content) {
        if (fromLine == null || toLine == null) {
            return error("Parameters 'fromLine' and 'toLine' are required for action 'replace'.");
        }
        if (content == null || content.isBlank()) {
            return error("Parameter 'content' is required for action 'replace'.");
        }
        if (!Files.exists(docFile)) {
            return error("No documentation file found to replace in.");
        }
        try {
            List<String> lines = new java.util.ArrayList<>(Files.readAllLines(docFile));
            // Bounds are clamped and checked the same way as in delete.
            int from = Math.max(1, fromLine);
            int to   = Math.min(lines.size(), toLine);

            if (from > lines.size()) {
                return error("fromLine (" + from + ") exceeds total line count (" + lines.size() + ").");
            }

            // Remove the lines from the range, then insert new content at that position
            lines.subList(from - 1, to).clear();
            java.util.List<String> inserted = new java.util.ArrayList<>(
                    java.util.List.of(content.split("\n", -1)));
            lines.addAll(from - 1, inserted);

            Files.writeString(docFile, String.join("\n", lines),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return new JsonObject().put(KEY_RESULT, "Lines " + from + " through " + to + " replaced in documentation.");
        } catch (IOException e) {
            LOG.error("Failed to replace in flow documentation", e);
            return error("Failed to replace in file: " + e.getMessage());
        }
    }

    private JsonObject executeSearch(Path docFile, JsonArray keywords) {
        // An empty keyword list is rejected, but a missing file is not: it yields the
        // no-documentation message and an empty matches object.
        if (keywords == null || keywords.isEmpty()) {
            return error("Parameter 'keywords' is required for action 'search'.");
        }
        if (!Files.exists(docFile)) {
            return new JsonObject()
                    .put(KEY_RESULT, NO_DOC_YET)
                    .put("matches", new JsonObject());
        }
        try {
            List<String> lines = Files.readAllLines(docFile);
            JsonObject matches = new JsonObject();

            for (Object kw : keywords) {
                // Matching is case-insensitive because both keyword and line are lowercased, so
                // LOGIN matches lines containing Login or login.
                String keyword = kw.toString().toLowerCase();
                List<Integer> lineNumbers = new java.util.ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    // A line is listed once per keyword however often the keyword occurs in it,
                    // and the numbers match read's fromLine and toLine.
                    if (lines.get(i).toLowerCase().contains(keyword)) {
                        lineNumbers.add(i + 1); // 1-based
                    }
                }
                JsonArray lineArray = new JsonArray();
                lineNumbers.forEach(lineArray::add);
                // Keys keep the keyword as the caller wrote it, and a keyword with no hits still
                // gets an empty array; a repeated keyword writes the same key twice with the same
                // lines.
                matches.put(kw.toString(), lineArray);
            }

            // totalLines lets the caller bound a follow-up read without fetching the file.
            return new JsonObject()
                    .put(KEY_RESULT, "Search completed. Use 'read' with fromLine/toLine to retrieve relevant sections.")
                    .put("totalLines", lines.size())
                    .put("matches", matches);
        } catch (IOException e) {
            LOG.error("Failed to search flow documentation", e);
            return error("Failed to search file: " + e.getMessage());
        }
    }

    private Path resolveDocumentationPath(String projectId) {
        // The project's workspace location is the only input; the file sits under
        // documentation/memory there, so each project has its own notes.
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
        return Paths.get(projectLocation, "documentation", "memory", FILE_NAME);
    }

    private void ensureParentExists(Path file) throws IOException {
        Path parent = file.getParent();
        // Creates the whole missing directory chain; write and append call this before writing,
        // while delete and replace require an existing file.
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }
    }

    /**
     * Every failure result uses this single error key, so callers can test for that key instead of
     * parsing messages.
     */
    private JsonObject error(String message) {
        return new JsonObject().put("error", message);
    }
}
