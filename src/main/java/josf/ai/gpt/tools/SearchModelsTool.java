/*
 * Searches a project's models by keyword through ModelIndex and thins the stored copy of the
 * results. execute turns the optional type filter into a fixed-order set, has ModelIndex read and
 * rank the models, and returns the ranked hits with a count. compressResult drops each hit's
 * description once the encoded result is longer than 500 characters.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import josf.ai.gpt.models.ChatContext;

/**
 * Offers the assistant a keyword search over the models of the current project, so it can find the
 * relevant ones before fetching their full details.
 */
public class SearchModelsTool implements GPTTool {

	/**
	 * Results of 500 characters or fewer are kept verbatim by compressResult.
	 */
	private static final int COMPRESSION_THRESHOLD = 500;

	private final ChatContext context;

	public SearchModelsTool(ChatContext context) {
		this.context = context;
	}

	/** Keeps the ranked hits and drops the descriptions from what survives into the history. */
	@Override
	public String compressResult(String result) {
		if (result == null || result.length() <= COMPRESSION_THRESHOLD) {
			return result;
		}
		try {
			JsonObject json = new JsonObject(result);
			// With no results array the text is returned untouched.
			JsonArray results = json.getJsonArray("results", null);
			if (results == null) {
				return result;
			}
			JsonArray trimmed = new JsonArray();
			// Non-object entries are passed through as they are. Each hit is copied before its
			// description is removed, so the parsed original is left unchanged.
			results.forEach(entry -> {
				if (entry instanceof JsonObject hit) {
					JsonObject slim = hit.copy();
					slim.remove("description");
					trimmed.add(slim);
				} else {
					trimmed.add(entry);
				}
			});
			// count keeps its original value, which still matches because no entries are dropped.
			return json.copy().put("results", trimmed).encode();
		} catch (Exception e) {
			// Text that does not parse as JSON stays as it was.
			return result;
		}
	}

	@Override
	public String getName() {
		return "search_models";
	}

	@Override
	public String getDescription() {
		return "Search for available JOSF models by keyword. Returns a list with id, type, title and description, best match first; "
			+ "a page action also says its page object, what kinds of steps it holds (UI, API, DB) and its input parameters. "
			+ "Keywords are found in titles, descriptions and the steps of a model. "
			+ "Omit or leave 'query' empty to retrieve all models of the requested type(s). "
			+ "Use this to discover which models are relevant before fetching full details with get_model_detail.";
	}

	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
		{
		  "type": "object",
		  "properties": {
		    "query": {
		      "type": "string",
		      "description": "Keywords (space separated) to search in model titles, descriptions and steps; a model matching more of them comes first. Omit or leave empty to return all models."
		    },
		    "types": {
		      "type": "array",
		      "items": {"type": "string", "enum": ["page_action", "test_case", "api_request", "query"]},
		      "description": "Filter by model type (optional, defaults to all types)"
		    }
		  },
		  "required": []
		}
		""");
	}

	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		// A missing query becomes the empty string before it is passed to ModelIndex.rank.
		String query = input.getString("query", "");
		JsonArray filterTypes = input.getJsonArray("types", null);
		Set<String> types = new LinkedHashSet<>();
		// Walking this fixed list keeps the type order stable and ignores unknown names in the
		// filter. For example, types ["test_case","foo"] gives {test_case}, and an empty types
		// array gives an empty set.
		for (String type : List.of("page_action", "test_case", "api_request", "query")) {
			if (filterTypes != null && !filterTypes.contains(type)) continue;
			types.add(type);
		}

		JsonArray results = new JsonArray();
		// Hits are added in the order rank returns them.
		ModelIndex.rank(ModelIndex.read(projectId, types), query)
				.forEach(entry -> results.add(entry.hit()));
		return new JsonObject().put("results", results).put("count", results.size());
	}

}
