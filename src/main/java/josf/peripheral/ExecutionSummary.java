/*
 * Builds an execution summary from an input object: "findings" and "notShown" appear only when
 * they hold a non-blank string, while "coverage" is always set, stripped, and empty when missing.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

final class ExecutionSummary {
	private ExecutionSummary() {
	}

	static JsonObject of(JsonObject input) {
		JsonObject summary = new JsonObject();
		JsonArray findings = lines(input.getJsonArray("findings"));
		if (!findings.isEmpty())
			summary.put("findings", findings);
		JsonArray notShown = lines(input.getJsonArray("notShown"));
		if (!notShown.isEmpty())
			summary.put("notShown", notShown);
		return summary.put("coverage", input.getString("coverage", "").strip());
	}

	/** The non-blank strings of the array, stripped. */
	private static JsonArray lines(JsonArray items) {
		JsonArray lines = new JsonArray();
		// A missing array counts as empty, and items that are not strings are dropped.
		for (Object item : items == null ? new JsonArray() : items)
			if (item instanceof String line && !line.isBlank())
				lines.add(line.strip());
		return lines;
	}
}
