/*
 * Filters the project's Peripheral test cases, minus the current one, for an agent tool, then
 * answers a keyword search or a full read of one case. Both actions reload the list through the
 * injected source on every call and drop the case whose id is currentId. Search builds one
 * lowercased text per case from its fields and rendered steps, counts which keywords occur, and
 * ranks cases by hit count. Read renders a single case as labelled text. A failing source and bad
 * input become an "error" field in the returned JSON, never an exception.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.ProjectKnowledgeTool;

/**
 * Lets the agent search or read the other Peripheral test cases of the project, the one in question left out.
 */
final class PeripheralTestCasesTool implements GPTTool {

	/**
	 * Caps the entries a search returns; "total" still counts every hit.
	 */
	static final int MAX_RESULTS = 10;
	/**
	 * Character cap on the text a read returns; cut may add one ellipsis character past it.
	 */
	static final int MAX_TEXT = 6_000;

	/**
	 * Id of the test case left out of every answer; null leaves nothing out.
	 */
	private final String currentId;
	/**
	 * Maps a project id to all its test cases; applied anew on each execute, so no list is cached
	 * here.
	 */
	private final Function<String, List<PeripheralTestCase>> testCases;

	PeripheralTestCasesTool(String currentId) {
		// Default source reads the stored test cases of the project.
		this(currentId, projectId -> {
			try {
				return PeripheralStorage.readAllTestCases(projectId);
			} catch (IOException e) {
				// The Function cannot throw a checked exception, so the IOException is wrapped;
				// execute catches it and answers its message as an error.
				throw new IllegalStateException(
						"The Peripheral test cases could not be read: " + e.getMessage(), e);
			}
		});
	}

	/**
	 * Takes any source, so a caller can supply the test cases without storage.
	 */
	PeripheralTestCasesTool(String currentId, Function<String, List<PeripheralTestCase>> testCases) {
		this.currentId = currentId;
		this.testCases = testCases;
	}

	@Override public String getName() { return "peripheral_test_cases"; }

	@Override
	public String getDescription() {
		return "Search or read the other Peripheral test cases of this project, to find where the one you "
				+ "question contradicts them (a different rule, role or expected behaviour for the same "
				+ "feature). Actions: 'search' – test cases whose title, tags, goal, guardrails or test plan "
				+ "(with its logical test steps) contain any of the keywords; 'read' – one test case by its "
				+ "id.";
	}

	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
				{
				  "type": "object", "additionalProperties": false, "required": ["action"],
				  "properties": {
				    "action": { "type": "string", "enum": ["search", "read"] },
				    "keywords": { "type": "array", "minItems": 1, "items": { "type": "string", "minLength": 1 },
				      "description": "For search: words of the feature, roles, pages or rules. Case-insensitive." },
				    "id": { "type": "string", "description": "For read: the id of the test case, from search." }
				  }
				}
				""");
	}

	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		List<PeripheralTestCase> others;
		try {
			// Done before the action is checked, so even an unknown action still loads the test
			// cases.
			others = testCases.apply(projectId).stream()
					.filter(t -> currentId == null || !currentId.equals(t.getId())).toList();
		} catch (RuntimeException e) {
			// Any runtime failure of the source, wrapped or not, becomes {"error": message}.
			return new JsonObject().put("error", e.getMessage());
		}
		// A missing action reads as "", which lands in the default error branch.
		return switch (input.getString("action", "")) {
			case "search" -> search(others, ProjectKnowledgeTool.keywords(input.getValue("keywords")),
					StepTemplates.byId(projectId));
			case "read" -> read(others, input.getString("id", ""), StepTemplates.byId(projectId));
			default -> new JsonObject().put("error", "Use action 'search' or 'read'.");
		};
	}

	private static JsonObject search(List<PeripheralTestCase> others, JsonArray keywords,
			Map<String, JsonObject> templates) {
		// Keywords are stripped and lowercased, and blank ones are dropped; [" Admin ", ""]
		// becomes ["admin"], and if nothing is left the search fails.
		List<String> words = keywords.stream().map(String::valueOf)
				.map(w -> w.strip().toLowerCase(Locale.ROOT)).filter(w -> !w.isEmpty()).toList();
		if (words.isEmpty()) {
			return new JsonObject().put("error", "Search needs keywords.");
		}
		JsonArray found = new JsonArray();
		for (PeripheralTestCase testCase : others) {
			String text = searchable(testCase, templates).toLowerCase(Locale.ROOT);
			// A plain substring test, so "role" also matches "roles"; a keyword given twice counts
			// twice.
			List<String> hits = words.stream().filter(text::contains).toList();
			if (!hits.isEmpty()) {
				found.add(new JsonObject().put("id", testCase.getId()).put("title", testCase.getTitle())
						.put("goal", cut(testCase.getGoal(), 300)).put("matches", new JsonArray(hits)));
			}
		}
		// Sorted on a copy by hit count, most first; List.sort is stable, so equal counts keep
		// storage order.
		List<Object> sorted = new ArrayList<>(found.getList());
		sorted.sort((a, b) -> Integer.compare(((JsonObject) b).getJsonArray("matches").size(),
				((JsonObject) a).getJsonArray("matches").size()));
		// Keeps at most MAX_RESULTS entries, while total is the size before that limit, so 14 hits
		// give 10 entries and total 14.
		return new JsonObject()
				.put("testCases", new JsonArray(sorted.subList(0, Math.min(MAX_RESULTS, sorted.size()))))
				.put("total", sorted.size());
	}

	private static JsonObject read(List<PeripheralTestCase> others, String id, Map<String, JsonObject> templates) {
		// Looks only among the other cases, so the current case's id gets the not-found error as
		// well.
		PeripheralTestCase testCase = others.stream().filter(t -> id.equals(t.getId())).findFirst().orElse(null);
		if (testCase == null) {
			return new JsonObject().put("error", "No other Peripheral test case with id '" + id + "'. Search first.");
		}
		StringBuilder text = new StringBuilder();
		text.append("Title: ").append(value(testCase.getTitle())).append("\n\n")
				.append("Goal:\n").append(value(testCase.getGoal())).append("\n\n")
				.append("Guardrails:\n").append(value(testCase.getGuardrails()));
		String base = LogicalSteps.render(
				LogicalSteps.lines(testCase.getBaseSteps(), templates, new ArrayList<>(), "B"));
		// The base-steps section is omitted entirely when it renders blank.
		if (!base.isBlank()) {
			text.append("\n\nBase steps / preconditions:\n").append(base.indent(4).stripTrailing());
		}
		text.append("\n\nTest plan:\n");
		// An empty plan still gets its heading, followed by "(empty)".
		if (testCase.getTestPlan().isEmpty()) { text.append("(empty)\n"); }
		for (PeripheralTestCase.PlannedTestCase planned : testCase.getTestPlan()) {
			text.append("- ").append(planned.getTitle()).append(" — ").append(planned.getPurpose())
					.append(planned.isWithoutBaseSteps() ? " (without the base steps)" : "").append("\n");
			String steps = LogicalSteps.render(
					LogicalSteps.lines(planned.getSteps(), templates, new ArrayList<>()));
			if (!steps.isBlank()) { text.append(steps.indent(4)); }
		}
		// The whole rendered text is capped at MAX_TEXT, so long plans lose their tail.
		return new JsonObject().put("id", testCase.getId()).put("testCase", cut(text.toString(), MAX_TEXT));
	}

	/**
	 * Title, tags, goal, guardrails, base steps, then each planned case's title, purpose and
	 * steps, joined by spaces so words from adjacent fields do not run together.
	 */
	private static String searchable(PeripheralTestCase testCase, Map<String, JsonObject> templates) {
		StringBuilder text = new StringBuilder();
		text.append(testCase.getTitle()).append(' ')
				.append(String.join(" ", testCase.getTags())).append(' ')
				.append(testCase.getGoal()).append(' ')
				.append(testCase.getGuardrails()).append(' ')
				.append(LogicalSteps.render(LogicalSteps.lines(testCase.getBaseSteps(), templates, new ArrayList<>())));
		testCase.getTestPlan().forEach(p -> text.append(' ').append(p.getTitle()).append(' ')
				.append(p.getPurpose()).append(' ')
				.append(LogicalSteps.render(LogicalSteps.lines(p.getSteps(), templates, new ArrayList<>()))));
		return text.toString();
	}

	private static String value(String text) {
		// Null or blank fields show as "(empty)"; anything else is stripped.
		return text != null && !text.isBlank() ? text.strip() : "(empty)";
	}

	private static String cut(String text, int max) {
		String value = text == null ? "" : text.strip();
		// Null becomes ""; a stripped text of 310 characters with max 300 gives its first 300 plus
		// "…", 301 in all.
		return value.length() > max ? value.substring(0, max) + "…" : value;
	}
}
