package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import josf.model.KeyValuePair;
import josf.model.datadriven.DataDrivenStorage;
import josf.model.datadriven.VariableRunData;

import nl.sellavik.receivePorts.DataDrivenStorageController;

/**
 * The data sources of a peripheral test case: data-driven storages, each with the rows that may
 * be used and the variables those rows carry. Only names leave this class; the row values never
 * reach a prompt.
 */
final class DataSources {
	/**
	 * One data source as resolved for a run. A source with a single row is set to that row
	 * automatically at the start of every test case.
	 */
	record Source(String storageId, String title, List<String> rows, List<String> variables) {
		/**
		 * A source never has zero rows here, since resolve drops it.
		 */
		boolean automatic() {
			return rows.size() == 1;
		}
	}

	private final List<Source> sources;

	DataSources(List<Source> sources) {
		this.sources = List.copyOf(sources);
	}

	List<Source> all() {
		return sources;
	}

	boolean isEmpty() {
		return sources.isEmpty();
	}

	/**
	 * Resolves the chosen data sources against the stored rows. Unknown storages, and rows that
	 * are deactivated or gone, drop out with a notice; a source left without rows drops out too.
	 */
	static DataSources resolve(String projectId, List<PeripheralTestCase.DataSource> configured,
			List<String> notices) {
		List<Source> sources = new ArrayList<>();
		for (PeripheralTestCase.DataSource source : configured == null ? List.<PeripheralTestCase.DataSource>of()
				: configured) {
			if (source == null || source.getDataDrivenStorageId() == null
					|| source.getDataDrivenStorageId().isBlank())
				continue;
			DataDrivenStorage storage;
			try {
				// Any read failure is treated as the storage no longer existing.
				storage = DataDrivenStorageController.read(projectId, source.getDataDrivenStorageId());
			} catch (Exception e) {
				storage = null;
			}
			if (storage == null || storage.getVariableRunDataList() == null) {
				notices.add("Data source '" + source.getDataDrivenStorageId() + "' no longer exists; skipped.");
				continue;
			}
			Map<String, VariableRunData> active = new LinkedHashMap<>();
			Set<String> inactive = new LinkedHashSet<>();
			for (VariableRunData row : storage.getVariableRunDataList())
				if (row.isActive())
					active.putIfAbsent(row.getName(), row);
				else
					inactive.add(row.getName());
			List<String> rows = new ArrayList<>();
			Set<String> variables = new LinkedHashSet<>();
			// Rows keep the configured order, and a row named twice is listed twice.
			for (String name : source.getRows() == null ? List.<String>of() : source.getRows()) {
				VariableRunData row = active.get(name);
				if (row == null) {
					notices.add("Row '" + name + "' of data source '" + storage.getTitle() + "' "
							+ (inactive.contains(name) ? "is deactivated" : "no longer exists") + "; skipped.");
					continue;
				}
				rows.add(name);
				// Variables are the union over the chosen rows only, in first-seen order.
				for (KeyValuePair pair : row.getData() == null ? new KeyValuePair[0] : row.getData())
					variables.add(pair.key);
			}
			if (rows.isEmpty()) {
				notices.add("Data source '" + storage.getTitle() + "' has no usable rows; skipped.");
				continue;
			}
			sources.add(new Source(source.getDataDrivenStorageId(), storage.getTitle(), rows,
					new ArrayList<>(variables)));
		}
		return new DataSources(sources);
	}

	/** The source with this id or (stripped, case-insensitive) title, or {@code null}. */
	Source find(String idOrTitle) {
		if (idOrTitle == null)
			return null;
		// The input is stripped but the id is not; both compare without case.
		String wanted = idOrTitle.strip().toLowerCase(Locale.ROOT);
		for (Source source : sources)
			if (source.storageId().toLowerCase(Locale.ROOT).equals(wanted)
					|| source.title() != null && source.title().strip().toLowerCase(Locale.ROOT).equals(wanted))
				return source;
		return null;
	}

	/** All variables the sources provide. */
	Set<String> variables() {
		Set<String> names = new LinkedHashSet<>();
		sources.forEach(s -> names.addAll(s.variables()));
		return names;
	}

	/**
	 * For every variable of a source with more rows, keyed by name, a hint that a row has to be
	 * chosen first; sources with a single row are set automatically and get no hint.
	 */
	Map<String, String> hints() {
		Map<String, String> hints = new LinkedHashMap<>();
		for (Source source : sources) {
			if (source.automatic())
				continue;
			for (String variable : source.variables())
				hints.putIfAbsent(variable, "${" + variable + "} comes from data source '" + source.title()
						+ "': choose a row first with a data-sheet step (rows: "
						+ String.join(", ", source.rows()) + ")");
		}
		return hints;
	}

	/** Why this row of this source may not be chosen, or {@code null} when it may. */
	String refusal(String sourceName, String row) {
		Source source = find(sourceName);
		if (source == null)
			return "Rejected, not executed: unknown data source '" + sourceName + "'. Data sources: "
					+ String.join(", ", sources.stream().map(s -> "'" + s.title() + "'").toList()) + ".";
		// Rows are compared exactly, with case, unlike the source name.
		if (row == null || !source.rows().contains(row))
			return "Rejected, not executed: row '" + row + "' is not allowed in data source '"
					+ source.title() + "'. Allowed rows: " + String.join(", ", source.rows()) + ".";
		return null;
	}

	/** A data-sheet step that selects this row of the source by name. */
	static JsonObject step(Source source, String row, String description) {
		JsonObject reference = new JsonObject()
				.put("dataSheetReferenceID", source.storageId())
				.put("rowSelectionType", "ROW_BY_NAME")
				.put("filterOptions", new JsonObject().put("data", row));
		return GeneratedTestCase.emptyStep()
				.put("dataSheetReference", reference)
				.put("userDescription", description == null || description.isBlank()
						? "Use row '" + row + "' of '" + source.title() + "'" : description);
	}

	/** The acknowledgement of a chosen row, naming the variables it set. */
	static String setMessage(Source source, String row) {
		return "Variables " + String.join(", ", source.variables().stream()
				.map(v -> "${" + v + "}").toList())
				+ " set from row '" + row + "' of data source '" + source.title() + "'.";
	}

	/**
	 * The section of a prompt: names only, never values.
	 *
	 * @param forOrchestrator the orchestrator names the row in a subgoal instead of setting it with
	 *                        a step
	 */
	String section(boolean forOrchestrator) {
		if (sources.isEmpty())
			return "";
		StringBuilder text = new StringBuilder("## Data\n")
				.append("The test data comes from these data sources, only as variables: use them as ${name}; you never see or type their values.\n");
		for (Source source : sources) {
			text.append("- '").append(source.title()).append("': variables ")
					.append(String.join(", ", source.variables().stream().map(v -> "${" + v + "}").toList()));
			if (source.automatic())
				text.append(". Set to row '").append(source.rows().get(0))
						.append("' at the start of every test case.\n");
			else
				text.append(". Rows: ").append(String.join(", ", source.rows())).append(".\n");
		}
		// The instructions on choosing rows are added only when some source has more than one row.
		if (sources.stream().anyMatch(s -> !s.automatic()))
			text.append(forOrchestrator
					? "Where a source has more rows, say in the subgoal which row to use (for example: use row '<row>' of '<data source>', then use its variables). The subagent sets it.\n"
					: "Where a source has more rows, choose the row that fits the test case with a data-sheet step before you use its variables: {\"step-type\": \"data-sheet\", \"data-source\": \"<source>\", \"row\": \"<row>\", \"description\": \"…\"}. You may switch rows later; each switch is a step.\n");
		return text.append("\n").toString();
	}

	JsonArray toJson() {
		JsonArray list = new JsonArray();
		sources.forEach(s -> list.add(new JsonObject()
				.put("dataDrivenStorageId", s.storageId()).put("title", s.title())
				.put("rows", new JsonArray(s.rows())).put("variables", new JsonArray(s.variables()))));
		return list;
	}
}
