package josf.peripheral;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.ai.gpt.ToolResultMasker;
import josf.mcp.McpHttpClient;

/**
 * The application under test, as the peripheral agent sees it: the allowed tools of the
 * project's application MCP connections, with one session per connection kept open while a test
 * case runs. Whatever the application answers reaches the model, so it is masked
 * ({@link ToolResultMasker}).
 */
final class ApplicationTools implements AutoCloseable {
	/** The most characters of an answer passed on. */
	static final int MAX_RESULT_CHARS = 4_000;
	/** The connection purpose marking tools of the application under test. */
	static final String APPLICATION = "application";

	/** One allowed application tool, with the connection it lives on. */
	record Tool(String connectionId, String connectionName, JsonObject tool) {
		String name() {
			return tool.getString("name");
		}
	}

	/** A cap on the application-tool calls of one run. */
	static final class Budget {
		private final int max;
		private int used;

		Budget(int max) {
			this.max = max;
		}

		/**
		 * Synchronized so that parallel queries cannot overspend; once used reaches max every
		 * later call returns false, and a budget of 0 refuses every call.
		 */
		synchronized boolean take() {
			if (used >= max)
				return false;
			used++;
			return true;
		}

		int max() {
			return max;
		}
	}

	private final String projectId;
	private final List<Tool> tools;
	private final Map<String, JsonObject> connections;
	/** The open sessions, one per connection, reused until the test case ends. */
	private final Map<String, McpHttpClient> sessions = new HashMap<>();

	ApplicationTools(String projectId, List<Tool> tools, Map<String, JsonObject> connections) {
		this.projectId = projectId;
		this.tools = List.copyOf(tools);
		this.connections = connections;
	}

	/** No application tools at all. */
	static ApplicationTools none(String projectId) {
		return new ApplicationTools(projectId, List.of(), Map.of());
	}

	/**
	 * The selected application tools, resolved against the allow lists: a selected tool no longer
	 * offered, or by now on no allow list, drops out with a notice.
	 *
	 * @param selection connection id -> tool names chosen for the run
	 */
	static ApplicationTools resolve(String projectId, Map<String, List<String>> selection, List<String> notices) {
		List<Tool> tools = new ArrayList<>();
		Map<String, JsonObject> connections = new LinkedHashMap<>();
		if (selection == null || selection.isEmpty())
			return new ApplicationTools(projectId, tools, connections);
		selection.forEach((connectionId, chosen) -> {
			if (chosen == null || chosen.isEmpty())
				return;
			JsonObject connection;
			try {
				// Any failure to read the connection counts as the connection being gone.
				connection = McpConnections.get(projectId, connectionId);
			} catch (Exception e) {
				notices.add("Application connection '" + connectionId + "' no longer exists; its tools are left out.");
				return;
			}
			// The selection may name any connection of the project, so the purpose is checked
			// again here.
			if (!APPLICATION.equals(connection.getString("purpose"))) {
				notices.add("MCP connection '" + connection.getString("name")
						+ "' is not an application connection; its tools are left out.");
				return;
			}
			// This client only lists the tools and is closed at once; query opens its own session
			// later.
			try (McpHttpClient client = McpConnections.open(projectId, connection)) {
				JsonArray allowed = McpConnections.allowed(connection, client.listTools());
				for (String name : chosen) {
					JsonObject tool = Tickets.tool(allowed, name);
					if (tool == null)
						notices.add("Application tool '" + name + "' of '" + connection.getString("name")
								+ "' is not allowed or no longer offered; left out.");
					else
						tools.add(new Tool(connectionId, connection.getString("name"), tool));
				}
				// Recorded even when every chosen name dropped out; only connections recorded here
				// can be opened by query.
				connections.put(connectionId, connection);
			} catch (McpHttpClient.McpException e) {
				notices.add("Application connection '" + connection.getString("name") + "' cannot be reached ("
						+ e.getMessage() + "); its tools are left out.");
			}
		});
		return new ApplicationTools(projectId, tools, connections);
	}

	/** Every tool the application connections allow. */
	static ApplicationTools allowed(String projectId, JsonArray all, List<String> notices) {
		List<Tool> tools = new ArrayList<>();
		Map<String, JsonObject> connections = new LinkedHashMap<>();
		for (Object item : all) {
			JsonObject connection = (JsonObject) item;
			// Connections with another purpose are skipped without a notice.
			if (!APPLICATION.equals(connection.getString("purpose")))
				continue;
			try (McpHttpClient client = McpConnections.open(projectId, connection)) {
				for (Object tool : McpConnections.allowed(connection, client.listTools()))
					tools.add(new Tool(connection.getString("id"), connection.getString("name"), (JsonObject) tool));
				connections.put(connection.getString("id"), connection);
			} catch (McpHttpClient.McpException e) {
				notices.add("Application connection '" + connection.getString("name") + "' cannot be reached ("
						+ e.getMessage() + "); its tools are left out.");
			}
		}
		return new ApplicationTools(projectId, tools, connections);
	}

	/** The connections among all whose purpose is the application. */
	static List<JsonObject> applicationConnections(JsonArray all) {
		return all.stream().map(JsonObject.class::cast).filter(c -> APPLICATION.equals(c.getString("purpose")))
				.toList();
	}

	boolean isEmpty() {
		return tools.isEmpty();
	}

	List<Tool> tools() {
		return tools;
	}

	/**
	 * The arguments of an input schema on one line; {@code described} holds the descriptions
	 * written out before, so that a repeat stands as "(as above)".
	 */
	static String arguments(JsonObject schema, Set<String> described) {
		// With named properties, the fields plus any extra notation. Otherwise "none" when only
		// plain keywords remain, else the whole schema as JSON: {"type":"object"} gives "none",
		// {"type":"string","pattern":"x"} gives the full schema.
		String fields = fields(schema, described);
		if (!fields.isEmpty())
			return fields + extra(schema);
		JsonObject rest = schema.copy();
		// This list is shorter than NOTATION, so a schema holding for example only "items" is
		// still written out whole.
		for (String notation : List.of("type", "properties", "required", "additionalProperties", "title", "$schema"))
			rest.remove(notation);
		return rest.isEmpty() ? "none" : schema.encode();
	}

	/** The object's own named arguments, "name*: type — description" joined by ", " (or ""). */
	private static String fields(JsonObject schema, Set<String> described) {
		Object given = schema.getValue("properties");
		if (!(given instanceof JsonObject properties) || properties.isEmpty())
			return "";
		// A missing or non-array "required" marks no argument with "*".
		JsonArray required = schema.getValue("required") instanceof JsonArray list ? list : new JsonArray();
		List<String> parts = new ArrayList<>();
		for (String name : properties.fieldNames()) {
			Object property = properties.getValue(name);
			// A property that is not an object is shown as its raw value.
			parts.add(name + (required.contains(name) ? "*" : "") + ": "
					+ (property instanceof JsonObject object ? value(name, object, described)
							: String.valueOf(property)));
		}
		return String.join(", ", parts);
	}

	/** One argument: its type, enumeration, default, further notation, and description. */
	private static String value(String name, JsonObject property, Set<String> described) {
		StringBuilder text = new StringBuilder(type(name, property, described));
		if (property.getValue("enum") instanceof JsonArray values)
			text.append(" one of ").append(values.encode());
		if (property.getValue("default") != null)
			text.append(" (default ").append(Json.encode(property.getValue("default"))).append(")");
		text.append(extra(property));
		if (property.getValue("description") instanceof String description && !description.isBlank())
			text.append(described.add(name + "\n" + description.strip())
					? " — " + description.strip() : " (as above)");
		return text.toString();
	}

	/** The type of a property: an object spells out its fields, a choice ties its options with "|". */
	private static String type(String name, JsonObject property, Set<String> described) {
		// anyOf is tried before oneOf and the first non-empty one wins; each option is rendered as
		// a full value, with its own enumeration and description.
		for (String alternatives : List.of("anyOf", "oneOf")) {
			if (property.getValue(alternatives) instanceof JsonArray options && !options.isEmpty())
				return String.join(" | ", options.stream()
						.map(option -> option instanceof JsonObject object ? value(name, object, described)
								: String.valueOf(option))
						.toList());
		}
		Object type = property.getValue("type");
		String fields = fields(property, described);
		// An object with properties is shown as {…}, with "|null" appended only when its type
		// array allows null.
		if (!fields.isEmpty())
			return "{" + fields + "}" + (type instanceof JsonArray types
					&& types.contains("null") ? "|null" : "");
		// A type array such as ["string","null"] becomes "string|null"; a missing type becomes
		// "any".
		String text = type instanceof JsonArray types ? String.join("|", types.stream().map(String::valueOf).toList())
				: type == null ? "any" : String.valueOf(type);
		// items wins over additionalProperties when a property has both.
		if (property.getValue("items") instanceof JsonObject items)
			text += " of " + value(name, items, described);
		else if (property.getValue("additionalProperties") instanceof JsonObject values)
			text += " of " + value(name, values, described);
		return text;
	}

	/** The schema keywords the plain notation above already spells out. */
	private static final Set<String> NOTATION = Set.of("type", "properties", "required", "items", "enum", "default",
			"description", "anyOf", "oneOf", "additionalProperties", "title", "$schema");

	/** The notation beyond the plain vocabulary of a schema, as JSON (or ""). */
	private static String extra(JsonObject schema) {
		JsonObject rest = new JsonObject();
		schema.forEach(entry -> {
			// Extension keys starting with "x-" are dropped; other keywords stay, so
			// {"type":"string","minLength":3} adds " {"minLength":3}".
			if (!NOTATION.contains(entry.getKey()) && !entry.getKey().startsWith("x-"))
				rest.put(entry.getKey(), entry.getValue());
		});
		return rest.isEmpty() ? "" : " " + rest.encode();
	}

	/** The section of the peripheral prompt; empty when there are no tools. */
	String section(String limit) {
		if (tools.isEmpty())
			return "";
		StringBuilder text = new StringBuilder("## Application tools (the application under test, through MCP; "
				+ "read only, for orientation)\n" + "Call them with query_application. " + limit + "\n");
		String notes = notes();
		if (!notes.isEmpty())
			text.append(notes);
		text.append("The arguments of a tool: name: type — description; * marks a required one, {…} holds "
				+ "the fields of an object, and \"(as above)\" an argument described before under the same "
				+ "name.\n");
		// Shared by all tools of the section, so "(as above)" can point to an argument of an
		// earlier tool.
		Set<String> described = new HashSet<>();
		for (Tool tool : tools) {
			String description = tool.tool().getString("description", "");
			text.append("- connection ").append(tool.connectionId()).append(" (").append(tool.connectionName())
					.append("), tool ").append(tool.name()).append(": ")
					.append(description.length() > 300 ? description.substring(0, 300) + "…" : description)
					.append("\n  arguments: ")
					.append(arguments(tool.tool().getJsonObject("inputSchema", new JsonObject()), described))
					.append("\n");
		}
		return text.append("\n").toString();
	}

	/**
	 * The usage notes of the tools' connections: what the tester wrote, and what earlier
	 * conversations noted with {@code note_application_usage}, followed by the rule to note such
	 * lessons.
	 */
	private String notes() {
		StringBuilder text = new StringBuilder();
		Set<String> listed = new LinkedHashSet<>();
		for (Tool tool : tools) {
			JsonObject connection = connections.get(tool.connectionId());
			// Notes appear once per connection, in the order its first tool is listed; listed.add
			// returns false on a repeat.
			if (connection == null || !listed.add(tool.connectionId()))
				continue;
			String label = "- connection " + tool.connectionId() + " (" + tool.connectionName() + ")";
			String context = connection.getString("context");
			if (context != null && !context.isBlank())
				text.append(label).append(", from the tester: ").append(context.strip()).append("\n");
			String learned = connection.getString("learned");
			if (learned != null && !learned.isBlank())
				text.append(label).append(", learned in earlier conversations: ").append(learned.strip())
						.append("\n");
		}
		String rule = "When a call is refused and you find out how this connection has to be used "
				+ "(another call first, an argument it needs), note it with note_application_usage once "
				+ "it worked, so the next conversation knows.\n";
		// The rule is always included; the heading is added only when some connection has notes.
		return text.isEmpty() ? rule : "How to use them; follow this:\n" + text + rule;
	}

	/**
	 * Calls one application tool. The session of its connection is opened lazily and kept until
	 * the test case ends. A tool outside the allowed ones is refused; a transport error is
	 * returned as the result, not thrown, and closes the session.
	 *
	 * @param values where the values the answer brought are collected; may be {@code null}
	 */
	synchronized JsonObject query(String connectionId, String toolName, JsonObject arguments, Budget budget,
			Set<String> values) {
		// Matched on connection and name together, so a tool name allowed on another connection is
		// refused.
		Tool tool = tools.stream()
				.filter(t -> t.connectionId().equals(connectionId) && t.name().equals(toolName))
				.findFirst().orElse(null);
		// Refused before the budget is taken, so unknown tools use up no calls.
		if (tool == null)
			return new JsonObject().put("error", "Not an allowed application tool: " + connectionId + " "
					+ toolName + ". Use one listed under Application tools.");
		// Taken before the session opens, so a call that then fails on transport still counts.
		if (!budget.take())
			return new JsonObject().put("error",
					"No application tool calls left (" + budget.max() + "). Go on with what you know.");
		try {
			// The method is synchronized, so the session map is only touched by one call at a
			// time.
			McpHttpClient client = sessions.get(connectionId);
			if (client == null) {
				client = McpConnections.open(projectId, connections.get(connectionId));
				sessions.put(connectionId, client);
			}
			JsonObject result = client.callTool(toolName, arguments);
			// Masked before the values are collected and before anything is returned. Values come
			// from the full masked text, not the cut one.
			String text = ToolResultMasker.mask(McpHttpClient.text(result)).strip();
			if (values != null)
				values.addAll(dataValues(text));
			return new JsonObject()
					.put("isError", result.getBoolean("isError", false))
					.put("result", text.length() > MAX_RESULT_CHARS
							? text.substring(0, MAX_RESULT_CHARS) + "…" : text);
		} catch (McpHttpClient.McpException e) {
			// The session is dropped, so the next call to this connection opens a fresh one.
			McpHttpClient broken = sessions.remove(connectionId);
			if (broken != null)
				broken.close();
			return new JsonObject().put("isError", true).put("result", e.getMessage());
		}
	}

	/** Closes the open sessions; the next call opens a fresh one. */
	synchronized void endTestCase() {
		sessions.values().forEach(McpHttpClient::close);
		sessions.clear();
	}

	@Override
	public void close() {
		endTestCase();
	}

	/**
	 * The concrete values of an answer of at least five characters: every leaf of a JSON answer,
	 * otherwise e-mail addresses, long numbers and words with a digit.
	 */
	static Set<String> dataValues(String text) {
		Set<String> values = new LinkedHashSet<>();
		String strip = text.strip();
		// Only text starting with { or [ is tried as JSON; a parse failure falls back to the
		// patterns.
		if (strip.startsWith("{") || strip.startsWith("[")) {
			try {
				leaves(strip.startsWith("{") ? new JsonObject(strip) : new JsonArray(strip), values);
				return values;
			} catch (DecodeException ignored) { // not JSON after all
			}
		}
		for (Pattern pattern : List.of(EMAIL, NUMBER, WORD_WITH_DIGIT)) {
			Matcher matcher = pattern.matcher(strip);
			while (matcher.find())
				if (matcher.group().length() >= 5)
					values.add(matcher.group());
		}
		return values;
	}

	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern NUMBER = Pattern.compile("\\d{5,}");
	/**
	 * Matches for example "order-42" or "v2"; the latter is then dropped as shorter than five.
	 */
	private static final Pattern WORD_WITH_DIGIT = Pattern.compile("[A-Za-z_-]*\\d[\\w-]*");

	private static void leaves(Object value, Set<String> values) {
		if (value instanceof JsonObject object)
			object.forEach(e -> leaves(e.getValue(), values));
		else if (value instanceof JsonArray array)
			array.forEach(item -> leaves(item, values));
		else if (value instanceof String || value instanceof Number) {
			String text = String.valueOf(value).strip();
			if (text.length() >= 5)
				values.add(text);
		}
	}
}
