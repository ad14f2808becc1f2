/*
 * Lets an LLM search for a recipe that fetches one ticket. find builds a Search, binds the
 * call_tool, submit_recipe and give_up tools to it, sends the prompt, and waits for the chat to
 * finish. Afterwards it reads the outcome from the fields those tools set on the Search. Each
 * call_tool request goes through Search.call, which records it under a callId. submit_recipe names
 * one of those ids, and Search.submit keeps the recipe only when TicketRecipe.reproduces that
 * call's arguments from the key. Without a recipe, refused() decides whether REFUSED replaces the
 * reason from give_up.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.RoundUsageListener;
import josf.ai.gpt.ToolResultMasker;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ChatTask;
import josf.ai.gpt.models.ReasoningEffort;
import josf.ai.gpt.tools.GPTTool;
import josf.mcp.McpHttpClient;
import josf.storage.workspace.AISettingsInterface;
import josf.util.Logger;

import nl.sellavik.receivePorts.AIRoutes;

/** Finds how a connection's tools fetch one ticket: the LLM gets the allowed tools
 *  and one key, may call them to see what comes back, and submits a recipe (a key
 *  pattern and the arguments of a call that returned the ticket) or stops with a
 *  reason. Bounded: at most MAX_CALLS, TIMEOUT_SECONDS. */
final class TicketRecipeFinder {

	private static final Logger LOG = Logger.getLogger(TicketRecipeFinder.class);
	/**
	 * Counts every recorded call, failed ones included; the description of call_tool states the
	 * same number as text, so both change together.
	 */
	static final int MAX_CALLS = 10;
	/**
	 * Caps only the result sent back to the model; the recorded call keeps the full masked text,
	 * so the content of an accepted recipe is not cut.
	 */
	static final int MAX_RESULT_CHARS = 4000;
	static final long TIMEOUT_SECONDS = 180;
	/** The reason given when every call failed on authorization. */
	static final String REFUSED = "the server refused the token for every tool (401/403): "
			+ "give the token the rights (scopes) to read tickets, or ask an admin of the ticket system";
	/**
	 * Searched with find, so a match anywhere in the text counts. The word boundaries keep 401
	 * from matching inside a longer number such as 14012.
	 */
	private static final Pattern AUTHORIZATION =
			Pattern.compile("\\b(401|403)\\b|unauthori[sz]ed|forbidden|permission|scope", Pattern.CASE_INSENSITIVE);

	/** The state of one search: the calls made and the recipe or reason given. */
	static final class Search {
		final McpHttpClient client;
		final JsonArray allowedTools;
		final String key;
		/**
		 * Each entry holds callId, tool and a copy of the arguments, and gets ok and text once the
		 * call returns or throws.
		 */
		final List<JsonObject> calls = new ArrayList<JsonObject>();
		/**
		 * Set only by submit when a recipe is accepted, together with content; find reads both
		 * after the chat ends.
		 */
		JsonObject recipe;
		String content;
		/**
		 * Set by give_up; find uses it only when there is no recipe and refused() is false.
		 */
		String reason;

		Search(McpHttpClient client, JsonArray allowedTools, String key) {
			this.client = client;
			this.allowedTools = allowedTools;
			this.key = key;
		}

		/**
		 * Returns null for a name not among the allowed tools; submit passes the result as the
		 * schema, so placeholders get the types of this tool.
		 */
		JsonObject tool(String name) {
			for (Object each : allowedTools) {
				if (each instanceof JsonObject tool && name.equals(tool.getString("name"))) return tool;
			}
			return null;
		}

		JsonObject call(String name, JsonObject arguments) {
			// The name is checked before the budget, so a disallowed tool is neither recorded nor
			// counted against MAX_CALLS.
			if (tool(name) == null) {
				return new JsonObject().put("error", "Tool '" + name + "' is not allowed. Use one of: " + String.join(", ",
						allowedTools.stream().map(tool -> ((JsonObject) tool).getString("name")).toList()));
			} else if (calls.size() >= MAX_CALLS) {
				return new JsonObject().put("error", "No calls left (" + MAX_CALLS + "). Submit a recipe or give up.");
			}
			// Taken from the size before adding, so the first call is c1. Rejected requests are
			// never added, so the ids stay consecutive.
			String callId = "c" + (calls.size() + 1);
			// The arguments are stored as a copy, so the example that submit compares against
			// stays as it was sent.
			JsonObject call = new JsonObject().put("callId", callId).put("tool", name).put("arguments", arguments.copy());
			// Recorded before the server is called, so a call that throws still uses up the budget
			// and is seen by refused().
			calls.add(call);
			try {
				JsonObject result = client.callTool(name, arguments);
				String text = ToolResultMasker.mask(McpHttpClient.text(result)).strip();
				// An empty text counts as a failure even without isError, so submit cannot accept
				// a call that returned nothing.
				boolean failed = result.getBoolean("isError", false) || text.isEmpty();
				call.put("ok", !failed).put("text", text);
				LOG.info("Ticket recipe for " + key + ": " + callId + " " + name + " " + arguments.encode()
						+ " -> " + (failed ? "error: " : "ok: ") + cut(text, 500));
				// Example: a 4500-character text reaches the model as its first 4000 characters
				// plus an ellipsis.
				return new JsonObject().put("callId", callId).put("isError", failed)
						.put("result", text.length() > MAX_RESULT_CHARS ? text.substring(0, MAX_RESULT_CHARS) + "…" : text);
			} catch (McpHttpClient.McpException fehler) {
				// The exception message becomes the recorded text, which refused() scans for
				// authorization words.
				call.put("ok", false).put("text", fehler.getMessage());
				LOG.info("Ticket recipe for " + key + ": " + callId + " " + name + " "
						+ arguments.encode() + " -> failed: " + fehler.getMessage());
				return new JsonObject().put("callId", callId).put("isError", true)
						.put("result", fehler.getMessage());
			}
		}

		/** Every call failed, and each on authorization: no recipe can work with
		 *  this token. */
		boolean refused() {
			// With no calls this is false, so giving up without trying keeps the model's reason.
			// Example: c1 fails with 401 and c2 with "Forbidden", so the result is true. If c3
			// succeeds, it is false.
			return !calls.isEmpty() && calls.stream().allMatch(call -> !call.getBoolean("ok", false)
					&& AUTHORIZATION.matcher(call.getString("text", "")).find());
		}

		JsonObject submit(String callId, String keyPattern, JsonObject arguments) {
			// An unknown callId gives null and ends in the error branch, the same as a call that
			// failed.
			JsonObject call = calls.stream().filter(each -> each.getString("callId").equals(callId)).findFirst().orElse(null);
			if (call != null && call.getBoolean("ok", false)) {
				// The tool comes from the recorded call, not from the model, and a missing or
				// blank pattern falls back to DEFAULT_PATTERN.
				JsonObject recipe = new JsonObject().put("tool", call.getString("tool"))
						.put("keyPattern", keyPattern == null || keyPattern.isBlank() ? TicketRecipe.DEFAULT_PATTERN : keyPattern)
						.put("arguments", arguments);
				// Example: key "#42", keyPattern "^#(?<number>\\d+)$", arguments
				// {"id":"{number}"}, and an integer id in the schema. These give {"id":42}, which
				// matches a recorded {"id":42}.
				if (!TicketRecipe.reproduces(recipe, key, call.getString("tool"),
						call.getJsonObject("arguments"), tool(call.getString("tool")))) {
					JsonObject got;
					try {
						// Recomputed only to show the model what its recipe produced; this throws
						// when the pattern is invalid or the key does not fit it.
						got = TicketRecipe.arguments(recipe, key, tool(call.getString("tool")));
					} catch (IllegalArgumentException notTheKey) {
						return new JsonObject().put("error", "The recipe does not fit the key: " + notTheKey.getMessage());
					}
					// Errors go back to the model as the tool result and recipe stays null, so it
					// can fix the recipe and submit again.
					return new JsonObject().put("error", "Applied to " + key + " the recipe gives " + got.encode()
							+ ", not the arguments of " + callId + ": " + call.getJsonObject("arguments").encode());
				}
				// The accepted recipe also carries the key it was proven on and the time it was
				// found.
				this.recipe = recipe.put("example", key).put("foundAt", Instant.now().toString());
				this.content = call.getString("text");
				LOG.info("Ticket recipe for " + key + ": accepted " + recipe.encode());
				return new JsonObject().put("accepted", true);
			} else {
				return new JsonObject().put("error", "Call " + callId + " did not return the ticket; name a call that did.");
			}
		}
	}

	/** content is the masked text of the call that gave the ticket. */
	record Result(JsonObject recipe, String content, String reason) {
		boolean found() { return recipe != null; }
	}

	/** Lets the AI search a recipe for the key, with the project's AI settings. */
	static Result find(String projectId, JsonObject connection, McpHttpClient client,
			JsonArray allowedTools, String key, JsonObject oldRecipe, String failure,
			AISettingsInterface ai, RoundUsageListener usage) {
		Search search = new Search(client, allowedTools, key);
		LOG.info("Ticket recipe for " + key + ": searching with connection " + connection.getString("name")
				+ " (" + connection.getString("url", connection.getString("preset")) + "), allowed tools "
				+ allowedTools.stream().map(tool -> ((JsonObject) tool).getString("name")).toList()
				+ (oldRecipe == null ? "" : ", the recipe that failed " + oldRecipe.encode() + ": " + failure));
		ChatContext context = new ChatContext();
		context.setProjectId(projectId);
		context.setAiSettingsId(ai.getId());
		context.setCanUseTools(true); //The search loop is the call_tool loop
		context.setTask(ChatTask.TICKET_RECIPE);
		context.setReasoningEffort(ReasoningEffort.LOW);
		GPTInterface gpt = AIRoutes.createGPT(ai, usage);
		// The tools share the search created above, which is how the outcome reaches this method
		// after the chat.
		gpt.start(context, tools(search));
		CompletableFuture<Void> run = new CompletableFuture<Void>();
		ChatMessage message = new ChatMessage();
		message.setOwner("user");
		message.setText(prompt(connection, allowedTools, key, oldRecipe, failure));
		// Streamed chunks are ignored. Both the error callback and the completion callback settle
		// run, which is what the wait below depends on.
		gpt.ask(message, chunk -> {}, error -> run.completeExceptionally(error != null ? error
				: new IllegalStateException("LLM error")), () -> run.complete(null));
		try {
			// On timeout the chat is cancelled and any recipe already accepted is not returned.
			run.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException timedOut) {
			gpt.cancel();
			return new Result(null, null, "the AI took too long to find how to fetch it");
		} catch (Exception failed) {
			LOG.warn("Finding a ticket recipe failed", failed);
			return new Result(null, null, "the AI could not be reached: " + failed.getMessage());
		}
		// An accepted recipe wins over every reason, including a refused token.
		if (search.recipe != null) return new Result(search.recipe, search.content, null);
		// Order of reasons: all calls refused, then the reason from give_up, then a generic one.
		String reason = search.refused() ? REFUSED
				: search.reason != null ? search.reason : "the AI found no way to fetch it";
		LOG.info("Ticket recipe for " + key + ": none found after " + search.calls.size() + " calls: " + reason);
		return new Result(null, null, reason);
	}

	/** The user message: the key, the connection, the allowed tools and the recipe
	 *  that failed, if any. */
	static String prompt(JsonObject connection, JsonArray allowedTools, String key,
			JsonObject oldRecipe, String failure) {
		// Builds Markdown sections. Optional lines such as site, repository and context appear
		// only when their value is not blank.
		StringBuilder text = new StringBuilder()
				.append("Find how to fetch ticket ").append(key).append(".\n\n## The connection\n")
				.append("Name: ").append(connection.getString("name", "")).append("\n")
				.append("Kind: ").append(connection.getString("preset", "custom")).append("\n");
		if (!connection.getString("site", "").isBlank()) {
			String site = connection.getString("site");
			text.append("Site: ").append(site);
			// Only for the jira-cloud preset is the site also given as a cloudId URL.
			if ("jira-cloud".equals(connection.getString("preset"))) {
				text.append(" (Atlassian's tools take it as cloudId: https://").append(site).append(")");
			}
			text.append("\n");
		}
		if (!connection.getString("repository", "").isBlank()) {
			text.append("Repository: ").append(connection.getString("repository")).append("\n");
		}
		if (!connection.getString("context", "").isBlank()) {
			text.append("Context from the tester: ").append(connection.getString("context").strip()).append("\n");
		}
		text.append("\n## The tools you may call\n");
		for (Object each : allowedTools) {
			JsonObject tool = (JsonObject) each;
			String description = tool.getString("description", "");
			// Descriptions are cut at 300 characters, but the whole input schema is included, so
			// the model can see the argument types.
			text.append("- ").append(tool.getString("name")).append(": ")
					.append(description.length() > 300 ? description.substring(0, 300) + "…" : description)
					.append("\n  input: ").append(tool.getJsonObject("inputSchema", new JsonObject()).encode()).append("\n");
		}
		// Present only when a former recipe is passed; a null failure shows as "(unknown)".
		if (oldRecipe != null) {
			text.append("\n## The recipe that worked before, and failed now\n")
					.append(oldRecipe.encode()).append("\nIt failed: ")
					.append(failure == null ? "(unknown)" : failure).append("\n");
		}
		return text.toString();
	}

	static List<GPTTool> tools(Search search) {
		// All three tools hold the same Search, so one search has one call budget and one outcome.
		return List.of(new CallTool(search), new SubmitRecipe(search), new GiveUp(search));
	}

	static final class CallTool implements GPTTool {
		private final Search search;

		CallTool(Search search) { this.search = search; }

		@Override public String getName() { return "call_tool"; }

		@Override public String getDescription() {
			return "Call one of the allowed tools of the MCP server. Returns a callId and the result. At most 10 calls.";
		}

		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{ "type": "object", "additionalProperties": false, "required": ["name", "arguments"],
				  "properties": {
				    "name": { "type": "string", "description": "An allowed tool." },
				    "arguments": { "type": "object", "description": "The tool's arguments, as its input schema says." }
				  } }
				""");
		}

		@Override public JsonObject execute(JsonObject input, String projectId) {
			// A missing name becomes "", which call answers with the list of allowed tool names.
			return search.call(input.getString("name", ""), input.getJsonObject("arguments", new JsonObject()));
		}
	}

	static final class SubmitRecipe implements GPTTool {
		private final Search search;

		SubmitRecipe(Search search) { this.search = search; }

		@Override public boolean waitsForUser() { return true; }

		@Override public String getName() { return "submit_recipe"; }

		@Override public String getDescription() {
			return "Submit how to fetch a ticket of this connection, after a call returned the ticket. "
					+ "Give that callId, a keyPattern (a regular expression with named groups that reads "
					+ "the key; leave it out when the whole key is used as {key}), and the arguments of "
					+ "that call with {key} or {group} where the key goes and fixed values where they stay. "
					+ "Applied to this key, it must give exactly the arguments of that call. Ends the task.";
		}

		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{ "type": "object", "additionalProperties": false, "required": ["callId", "arguments"],
				  "properties": {
				    "callId": { "type": "string" },
				    "keyPattern": { "type": "string", "description": "Java regular expression with named groups, such as ^#(?<number>\\\\d+)$" },
				    "arguments": { "type": "object" }
				  } }
				""");
		}

		@Override public JsonObject execute(JsonObject input, String projectId) {
			// keyPattern may be null here; submit replaces a null or blank pattern with
			// DEFAULT_PATTERN.
			return search.submit(input.getString("callId", ""), input.getString("keyPattern"),
					input.getJsonObject("arguments", new JsonObject()));
		}
	}

	static final class GiveUp implements GPTTool {
		private final Search search;

		GiveUp(Search search) { this.search = search; }

		@Override public boolean waitsForUser() { return true; }

		@Override public String getName() { return "give_up"; }

		@Override public String getDescription() {
			return "Stop when the ticket cannot be fetched with the allowed tools, with the reason in one short "
					+ "English sentence (for example: the ticket does not exist, or no allowed tool reads tickets). Ends the task.";
		}

		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{ "type": "object", "additionalProperties": false, "required": ["reason"],
				  "properties": { "reason": { "type": "string", "minLength": 1, "maxLength": 300 } } }
				""");
		}

		@Override public JsonObject execute(JsonObject input, String projectId) {
			// A missing reason becomes the empty string, which find still takes as the reason
			// because it is not null.
			search.reason = input.getString("reason", "").strip();
			return new JsonObject().put("stopped", true);
		}
	}

	static Set<String> names(JsonArray tools) {
		// Keeps the order of the tools and drops duplicate names.
		Set<String> names = new LinkedHashSet<String>();
		tools.forEach(tool -> names.add(((JsonObject) tool).getString("name")));
		return names;
	}

	private static String cut(String text, int max) {
		// Newlines become spaces so a logged result stays on one line; null becomes "".
		String value = text == null ? "" : text.replace('\n', ' ');
		return value.length() > max ? value.substring(0, max) + "…" : value;
	}

}
