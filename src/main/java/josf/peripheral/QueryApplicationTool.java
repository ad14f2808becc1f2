/*
 * Passes an agent's request for one application tool on one connection to a Handler and returns
 * the Handler's JSON answer unchanged. The tool itself does no checking; its read-only,
 * orientation-only rule is stated to the model only in the description.
 */
package josf.peripheral;

import io.vertx.core.json.JsonObject;

import josf.ai.gpt.tools.GPTTool;

/**
 * Lets the agent look at the application under test through one of its application tools, read only.
 */
final class QueryApplicationTool implements GPTTool {

	/** Queries one application tool of one connection. */
	@FunctionalInterface
	interface Handler {
		/**
		 * Called once per execute with the raw connection id, tool name and arguments; its result
		 * is the tool's answer.
		 */
		JsonObject query(String connectionId, String tool, JsonObject arguments);
	}

	private final Handler handler;

	QueryApplicationTool(Handler handler) {
		this.handler = handler;
	}

	@Override public String getName() { return "query_application"; }

	@Override
	public String getDescription() {
		return "Look at the state or data of the application under test with one of the application tools "
				+ "listed in your prompt, by its connection and tool. Read only, for orientation: it is "
				+ "never a step of the test case and never verifies anything; verify in the application "
				+ "itself. Never type a value you only got from here into a step: such a step is refused.";
	}

	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
				{ "type": "object", "additionalProperties": false, "required": ["connection", "tool", "arguments"],
				  "properties": {
				    "connection": { "type": "string", "description": "The connection id, as listed under Application tools." },
				    "tool": { "type": "string" },
				    "arguments": { "type": "object", "description": "As the tool's arguments under Application tools say." }
				  } }
				""");
	}

	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		// A missing connection or tool becomes "", and missing arguments an empty object, so the
		// Handler never receives null here.
		return handler.query(input.getString("connection", ""), input.getString("tool", ""),
				input.getJsonObject("arguments", new JsonObject()));
	}
}
