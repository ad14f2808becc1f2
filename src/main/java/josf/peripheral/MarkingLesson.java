package josf.peripheral;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.ProjectKnowledgeTool;

/**
 * Lessons for {@code memory.md} drawn from a marking: the context section and the tools of
 * the chat that proposes them. {@code propose_lesson} waits for the user: the tester edits and
 * confirms the proposed lesson.
 */
public final class MarkingLesson {

    /** Maximum length of a lesson. */
    static final int MAX_LESSON = 1000;

    private MarkingLesson() {}

    public static List<GPTTool> tools() {
        return List.of(new ProjectKnowledgeTool(true), new ProposeLesson());
    }

    /** The context section: the marking and, when given, the title and test goal of the
     *  Peripheral test case. */
    public static String contextSection(ChatContext context) {
        Map<String, Object> marking = context.getMarking();
        // Without a marking the text is fixed, and the Peripheral test case is not included.
        if (marking == null) return "## The marking\nNo marking was given.";
        StringBuilder text = new StringBuilder("## The marking\n")
                .append(Markings.describe(new JsonObject(marking))).append("\n");
        Map<String, Object> peripheral = context.getPeripheral();
        // A missing title or goal is rendered as empty.
        if (peripheral != null) {
            text.append("\n## The Peripheral test case\nTitle: ")
                    .append(peripheral.getOrDefault("title", ""))
                    .append("\nTest goal: ").append(peripheral.getOrDefault("goal", ""))
                    .append("\n");
        }
        return text.toString();
    }

    /** The tool that proposes a lesson for the tester to confirm. */
    static final class ProposeLesson implements GPTTool {

        /**
         * The chat pauses after this call so the tester can edit and confirm the lesson.
         */
        @Override public boolean waitsForUser() {
            return true;
        }

        @Override public String getName() {
            return "propose_lesson";
        }

        @Override public String getDescription() {
            return "Propose the lesson for memory.md. The tester edits and confirms it; JOSF then writes it."
                    + " When memory.md already has a lesson on the same subject, give its exact text as"
                    + " replaces: the new lesson takes its place. Ends your turn.";
        }

        @Override public JsonObject getInputSchema() {
            return new JsonObject("""
                    {
                      "type": "object", "additionalProperties": false, "required": ["text"],
                      "properties": {
                        "text": { "type": "string", "minLength": 1, "maxLength": 1000,
                          "description": "The lesson, in English: proactive guidance, without test data or run results." },
                        "replaces": { "type": "string",
                          "description": "The exact text of an existing lesson in memory.md on the same subject, copied from the file." }
                      }
                    }
                    """);
        }

        @Override public JsonObject execute(JsonObject input, String projectId) {
            String text = input.getString("text", "");
            // Checked here as well as through the schema's maxLength. Length is counted in UTF-16
            // characters.
            if (text.isBlank() || text.length() > MAX_LESSON) {
                return new JsonObject().put("error", "A lesson is 1 to "
                        + MAX_LESSON + " characters.");
            }
            String replaces = input.getString("replaces");
            // A blank replaces is treated as absent.
            if (replaces != null && !replaces.isBlank()) {
                // The replaced text must occur exactly once in the current memory.md.
                String memory = ProjectKnowledgeTool.read(projectId, "memory.md");
                int first = memory.indexOf(replaces);
                // Overlapping occurrences count too: "aa" occurs twice in "aaa" and is rejected.
                if (first < 0 || memory.indexOf(replaces, first + 1) >= 0) {
                    return new JsonObject().put("error", "The text in replaces must occur exactly"
                            + " once in memory.md. Read it again and copy the lesson exactly, or leave"
                            + " replaces out.");
                }
            }
            // Nothing is written here. The result only reports that the proposal was shown.
            return new JsonObject().put("shown", true);
        }
    }
}
