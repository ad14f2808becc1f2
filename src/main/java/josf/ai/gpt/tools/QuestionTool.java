/*
 * Lets the assistant put closed questions to the user as answer buttons. getInputSchema describes
 * the payload to the model, and problem re-checks its core shape in code. execute turns a failed
 * check into an error that ends with an example of a correct call; a passing payload gets a bare
 * ok status. problem checks presence, types and option counts only: the length limits and
 * additionalProperties rules appear only in the schema.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Lets the assistant ask the user one or more closed questions as clickable answer buttons.
 */
public class QuestionTool implements GPTTool {

	public static final String TOOL_NAME = "ask_questions";

	/**
	 * Validates the same contract the schema enforces and returns a message describing the first
	 * problem found, or null when the input is valid.
	 */
	static String problem(JsonObject input) {
		// A null input, a missing key and a non-array value all fail the same instanceof test, so
		// each of them returns the first message.
		Object questions = input == null ? null : input.getValue("questions");
		// A single question sent as a bare object rather than a one-element array fails here,
		// which is why the message adds "also for a single question".
		if (!(questions instanceof JsonArray list) || list.isEmpty()) {
			return "Not shown to the user: 'questions' must be a non-empty array, also for a single question.";
		}
		for (Object item : list) {
			// Every item must be an object with non-blank string id and question. isBlank counts
			// non-strings as blank, so an id of 5 fails just as an empty id does.
			if (!(item instanceof JsonObject question)
					|| isBlank(question.getValue("id"))
					|| isBlank(question.getValue("question"))) {
				return "Not shown to the user: every question needs an 'id' and a 'question'.";
			}
			// Only a JSON boolean true counts. A string "true" or a missing key leaves typed
			// false, so the minimum drops from two options to one only for a real true.
			boolean typed = Boolean.TRUE.equals(question.getValue("allowCustomAnswer"));
			// With allowCustomAnswer true, one option passes; with false, one option fails. This
			// two-option rule is kept only here and in the description, since the schema's
			// minItems is 1.
			if (!(question.getValue("options") instanceof JsonArray options)
					|| options.size() < (typed ? 1 : 2)) {
				return "Not shown to the user: question '" + question.getValue("id")
						+ "' needs at least two options, or one with allowCustomAnswer true.";
			}
			// Options are checked in order and the first bad one ends the check. Duplicate
			// question ids or option values are not detected.
			for (Object option : options) {
				if (!(option instanceof JsonObject o)
						|| isBlank(o.getValue("value")) || isBlank(o.getValue("label"))) {
					return "Not shown to the user: every option of question '"
							+ question.getValue("id") + "' needs a 'value' and a 'label'.";
				}
			}
		}
		// A null return is the only signal of a valid payload, and execute tests for exactly that.
		return null;
	}

	private static boolean isBlank(Object value) {
		// True for null, for any non-String value and for a whitespace-only string.
		return !(value instanceof String text) || text.isBlank();
	}

	// Interface

	@Override
	public String getName() {
		return TOOL_NAME;
	}

	@Override
	public String getDescription() {
		// Asks for allowCustomAnswer instead of "Other" options, and for a single call per
		// response. problem checks neither rule.
		return "Ask the user one or more questions with predefined answer options. "
			+ "The frontend renders each question with clickable buttons for each option. "
			+ "Use this tool whenever you need a closed-ended response from the user. "
			+ "Do NOT ask questions as plain text when closed answers are appropriate — use this tool instead. "
			+ "If the predefined options may not cover every possible answer, set allowCustomAnswer to true: "
			+ "the frontend then renders a free-text input inside the same answer block, so the user can type and send "
			+ "their own answer directly. Never add an option like \"Other\" or \"Something else\" that tells the user "
			+ "to type in the chat window — use allowCustomAnswer instead. "
			+ "IMPORTANT: call this tool at most ONCE per response. Bundle all questions into a single call.";
	}

	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
{
  "type": "object",
  "additionalProperties": false,
  "required": ["questions"],
  "properties": {
    "questions": {
      "type": "array",
      "minItems": 1,
      "description": "One or more questions to present to the user.",
      "items": {
        "type": "object",
        "additionalProperties": false,
        "required": ["id", "question", "options"],
        "properties": {
          "id": {
            "type": "string",
            "description": "Unique identifier for this question within the tool call, used to correlate answers.",
            "minLength": 1,
            "maxLength": 100
          },
          "question": {
            "type": "string",
            "description": "The question text shown to the user.",
            "minLength": 1,
            "maxLength": 1000
          },
          "multiSelect": {
            "type": "boolean",
            "description": "When true, the user may select multiple options. Defaults to false.",
            "default": false
          },
          "allowCustomAnswer": {
            "type": "boolean",
            "description": "When true, the frontend renders a free-text input below the options so the user can type and submit their own answer instead of (or, with multiSelect, in addition to) the predefined options. Set this to true whenever the options may not cover every answer. Do NOT create an 'Other' option yourself.",
            "default": false
          },
          "customAnswerLabel": {
            "type": "string",
            "description": "Optional label/placeholder for the free-text input, shown only when allowCustomAnswer is true. Defaults to a generic label. Use the same language as the question.",
            "maxLength": 200
          },
          "options": {
            "type": "array",
            "minItems": 1,
            "description": "The answer options rendered as buttons: at least two, or one when allowCustomAnswer is true and the answer is mostly typed, such as a name.",
            "items": {
              "type": "object",
              "additionalProperties": false,
              "required": ["value", "label"],
              "properties": {
                "value": {
                  "type": "string",
                  "description": "Machine-readable value sent back as the answer.",
                  "minLength": 1,
                  "maxLength": 200
                },
                "label": {
                  "type": "string",
                  "description": "Human-readable button label shown to the user.",
                  "minLength": 1,
                  "maxLength": 200
                },
                "description": {
                  "type": "string",
                  "description": "Optional short explanation shown beneath the button label.",
                  "maxLength": 500
                }
              }
            }
          }
        }
      }
    }
  }
}
""");
	}

	@Override
	public boolean waitsForUser() {
		// execute returns only a status, so the user's answers never come back through this class.
		return true;
	}

	/**
	 * Rejects an invalid payload with an explanation of the expected shape; a valid one is acknowledged.
	 */
	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		// projectId is not used; validation is the only work done here.
		String problem = problem(input);
		if (problem != null) {
			// For input {"questions": {}} the result is the non-empty-array message followed by
			// the example shape, so the model can retry in one step.
			return new JsonObject().put("error", problem
					+ " Call ask_questions again as {\"questions\": [{\"id\": ..., \"question\": ..., \"options\": [{\"value\": ..., \"label\": ...}, ...]}]}.");
		}
		// The ok reply does not echo the questions.
		return new JsonObject().put("status", "ok");
	}
}
