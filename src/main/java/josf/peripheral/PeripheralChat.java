/*
 * Builds the Peripheral part of a project chat: the tool list for a message and the system-prompt
 * section on application tools. Both return nothing while Peripheral is off, and both read the
 * project's MCP connections. The query and note tools and the section listing the tools with their
 * call cap appear only when at least one application connection exists. Each query resolves its
 * one tool afresh and is charged to a budget created once per tools() call, so all queries from
 * one tool list share one cap.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.tools.GPTTool;
import josf.util.Logger;

/**
 * The Peripheral tools and context of a project's chat: the offer of a test case, and with an
 * application connection the query and note tools. While Peripheral is off, the chat gets none of
 * them.
 */

public final class PeripheralChat {

	private static final Logger LOG = Logger.getLogger(PeripheralChat.class);

	private PeripheralChat() {
	}

	/** The Peripheral tools for a chat message: none while Peripheral is off. */
	public static List<GPTTool> tools(ChatContext context) {
		if(!context.isPeripheralEnabled()) return List.of();
		// The offer tool is added whenever Peripheral is on, even with no connection; the list is
		// mutable because application tools may be appended below.
		final List<GPTTool> tools = new ArrayList<>(List.of(new OfferPeripheralTestCase()));
		final JsonArray connections = connections(context.getProjectId());
		if(!ApplicationTools.applicationConnections(connections).isEmpty()) {
			// One budget per call of tools(): the lambda captures it, so every query made through
			// this list counts against the same limit, read from the settings here.
			final ApplicationTools.Budget budget = new ApplicationTools.Budget(applicationLimit(context));
			tools.add(new QueryApplicationTool((id, tool, arguments) ->
					query(context.getProjectId(), id, tool, arguments, budget)));
			tools.add(new NoteApplicationUsageTool());
		}
		return tools;
	}

	/**
	 * The project's application tools and the notices on them, as a section of the system prompt.
	 * Empty while Peripheral is off. When the tools could not all be made available, the context
	 * records that the set of application tools is incomplete.
	 */
	public static String contextSection(ChatContext context) {
		if(!context.isPeripheralEnabled()) return "";
		return contextSection(context, connections(context.getProjectId()));
	}

	static String contextSection(ChatContext context, JsonArray connections) {
		final String projectId = context.getProjectId();
		// Reset first so a context reused across messages does not keep an earlier flag; it turns
		// true below only when resolving the tools produced notices.
		context.setApplicationToolsIncomplete(false);
		if(ApplicationTools.applicationConnections(connections).isEmpty()) {
			return section(ApplicationTools.none(projectId), List.of(), 0, false);
		}
		final List<String> notices = new ArrayList<>();
		// allowed collects its problems in notices; try-with-resources closes the tools once the
		// section text is built, since only the text is returned.
		try(ApplicationTools application = ApplicationTools.allowed(projectId, connections, notices)) {
			context.setApplicationToolsIncomplete(!notices.isEmpty());
			return section(application, notices, applicationLimit(context), true);
		}
	}

	/** The configured cap on application calls, or the default when the settings cannot be read. */
	static int applicationLimit(ChatContext context) {
		// Any exception while reading the settings falls back to the value of a fresh
		// PeripheralSettings, so the chat always gets a cap.
		try { return PeripheralStorage.readSettings(context.getProjectId()).getMaxApplicationCallsPerSubgoal(); }
		catch(Exception e) { return new PeripheralSettings().getMaxApplicationCallsPerSubgoal(); }
	}

	/**
	 * Three outcomes: no connection gives a fixed notice; a connection gives the tools' own
	 * section with the cap line, plus a "None can be used now" note when no tool resolved. Each
	 * notice then follows as a "- " line, so two notices add two lines.
	 */
	static String section(ApplicationTools application, List<String> notices, int limit, boolean connected) {
		if(!connected) {
			return "## Application tools\nNone: the project has no application connection. Answer a question about the application"
					+ " from the project, and say once that an application connection (Peripheral settings, Application connections"
					+ " (MCP)) lets you look in the application itself.\n";
		}
		final StringBuilder text = new StringBuilder(application.section("At most " + limit + " calls in this conversation."));
		// connected, yet no tool could be made available
		if(application.isEmpty()) {
			text.append("## Application tools\nNone can be used now. Say why when the user asks about the application,"
					+ " and answer from the project.\n");
		}
		notices.forEach(notice -> text.append("- ").append(notice).append("\n"));
		return text.toString();
	}

	/** One call of one application tool, counted against the budget. */
	static JsonObject query(String projectId, String connectionId, String toolId, JsonObject arguments, ApplicationTools.Budget budget) {
		final List<String> notices = new ArrayList<>();
		// Resolves only the one requested tool for this call and closes it again when the call
		// returns.
		try(ApplicationTools application = ApplicationTools.resolve(projectId, Map.of(connectionId, List.of(toolId)), notices)) {
			// An error goes back only when nothing resolved and a reason is known, and the first
			// notice becomes its text; with no tool and no notice the call still reaches
			// application.query.
			if(application.isEmpty() && !notices.isEmpty()) {
				return new JsonObject().put("error", notices.get(0));
			}
			return application.query(connectionId, toolId, arguments, budget, null);
		}
	}

	private static JsonArray connections(String projectId) {
		// A failed read is logged and treated as no connections, so the chat runs on without
		// application tools instead of failing.
		try { return McpConnections.read(projectId); }
		catch(Exception e) {
			LOG.warn("The chat could not read the MCP connections; it has no application tools", e);
			return new JsonArray();
		}
	}

	/**
	 * Offers the user a draft of a Peripheral test case. The tool only checks the draft; it waits
	 * for the user and ends the turn.
	 */
	static final class OfferPeripheralTestCase implements GPTTool {

		@Override
		public boolean waitsForUser() {
			return true;
		}

		@Override
		public String getName() {
			return "offer_peripheral_test_case";
		}

		@Override
		public String getDescription() {
			return "Offer to make a Peripheral test case of a flow of the application under test you just described. The user"
					+ " sees your draft and chooses: a new Peripheral test case from the draft, or grill-me first, which"
					+ " questions the draft before it becomes one. Either lands in the Peripheral editor, unsaved. Write the"
					+ " draft in the user's language. Ends your turn.";
		}

		@Override
		public JsonObject getInputSchema() {
			// The schema carries the lengths, item counts and required fields for the model;
			// additionalProperties false rejects keys not listed.
			return new JsonObject("""
					{
					  "type": "object", "additionalProperties": false, "required": ["title", "goal", "findings"],
					  "properties": {
					    "title": { "type": "string", "minLength": 1, "maxLength": 120,
					      "description": "The flow in a few words, such as Add a training." },
					    "goal": { "type": "string", "minLength": 1, "maxLength": 2000,
					      "description": "The test goal: what the test has to prove, not how. No steps, no locators." },
					    "baseSteps": { "type": "array", "maxItems": 10,
					      "items": { "type": "string", "minLength": 1, "maxLength": 500 },
					      "description": "Preconditions every planned test case starts with, such as logging in: one logical step each. Leave out when there are none." },
					    "plannedTestCases": { "type": "array", "maxItems": 5,
					      "description": "The test plan: each planned test case with its logical test steps.",
					      "items": {
					        "type": "object", "additionalProperties": false, "required": ["title", "purpose", "steps"],
					        "properties": {
					          "title": { "type": "string", "minLength": 1, "maxLength": 200 },
					          "purpose": { "type": "string", "minLength": 1, "maxLength": 1000,
					            "description": "What this planned test case proves." },
					          "steps": { "type": "array", "minItems": 1, "maxItems": 30,
					            "items": { "type": "string", "minLength": 1, "maxLength": 500 },
					            "description": "Logical test steps: one action or one check each, in the words of the application. No locators." }
					        }
					      }
					    },
					    "findings": { "type": "string", "minLength": 1, "maxLength": 4000,
					      "description": "What the draft rests on: the screens, fields, roles and data you found, and where (an application tool, a test case, the project knowledge). Grill-me starts from it." }
					  }
					}
					""");
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// blank counts null, non-string and whitespace-only values as missing, so a title of
			// 42 or "  " both fail.
			if(blank(input.getValue("title")) || blank(input.getValue("goal")) || blank(input.getValue("findings"))) {
				return new JsonObject().put("error", "Not shown to the user: a draft needs a title, a goal and findings.");
			}
			// This type check must come before the loop, because getJsonArray throws a
			// ClassCastException on a value that is not an array; an absent list passes.
			for(final String list : List.of("baseSteps", "plannedTestCases")) {
				if(input.getValue(list) != null && !(input.getValue(list) instanceof JsonArray)) {
					return new JsonObject().put("error", "Not shown to the user: " + list + " is a list.");
				}
			}
			// Example: [{"title":"Login","purpose":"Proves access","steps":[]}] fails on its empty
			// steps, and a bare string item fails the JsonObject test.
			for(final Object candidate : input.getJsonArray("plannedTestCases", new JsonArray())) {
				if(!(candidate instanceof JsonObject planned) || blank(planned.getValue("title"))
						|| blank(planned.getValue("purpose"))
						|| !(planned.getValue("steps") instanceof JsonArray steps) || steps.isEmpty()) {
					return new JsonObject().put("error",
							"Not shown to the user: every planned test case needs a title, a purpose and at least one step.");
				}
			}
			// The reply carries only the flag, no copy of the draft.
			return new JsonObject().put("shown", true);
		}

		private static boolean blank(Object value) {
			return !(value instanceof String text) || text.isBlank();
		}
	}
}
