/*
 * Gives the assistant two actions on the support knowledge base. search sends a GET request to a
 * content search endpoint and reduces each hit to title, category, snippet and url. read fetches
 * an article page with Jsoup and extracts its main text, capped in length. execute dispatches on
 * action, and every failure comes back as an error object instead of an exception. compressResult
 * later swaps the article text in stored results for a short marker. Both endpoint bases come from
 * Starter.config with built-in defaults.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import webApp.Starter;

/**
 * Allows the assistant to search and read the JOSF support documentation
 * via the HubSpot Content Search API.
 */
public class SupportDocumentationTool implements GPTTool {

	private static final int COMPRESSION_THRESHOLD = 500;

	public static final String TOOL_NAME = "support_documentation";

	// HubSpot contentsearch v2 API; requests carry no credentials.
	private static final String SEARCH_API = "https://api.hubapi.com/contentsearch/v2/search";
	/**
	 * PORTAL_ID and GROUP_ID are sent verbatim as the portalId and groupId parameters of every
	 * search.
	 */
	private static final String PORTAL_ID  = "YOUR_PORTAL_ID";
	private static final String GROUP_ID   = "YOUR_GROUP_ID";

	private static final int MAX_ARTICLE_CHARS = 8000;
	/**
	 * TIMEOUT_MS is used only by read's Jsoup connection.
	 */
	private static final int TIMEOUT_MS        = 10_000;

	/**
	 * One shared client serves every search. NORMAL follows redirects except from HTTPS to HTTP.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/**
	 * Replaces the full text of a read article with a marker pointing at its url.
	 */
	@Override
	public String compressResult(String result) {
		if (result == null || result.length() <= COMPRESSION_THRESHOLD) {
			return result;
		}
		try {
			JsonObject json = new JsonObject(result);
			// Only read results carry content. Search results and errors pass through unchanged,
			// while title and url are kept so that the marker can refer to the url.
			String content = json.getString("content", null);
			if (content == null) {
				return result;
			}
			return json.copy()
					.put("content", GPTTool.omittedFromHistory("Article text", content.length(),
							"Call " + TOOL_NAME + " with action 'read' and the url above to read it again."))
					.encode();
		} catch (Exception e) {
			return result;
		}
	}

	@Override
	public String getName() {
		return TOOL_NAME;
	}

	@Override
	public String getDescription() {
		return "Search and read JOSF support documentation at help.docs.example. "
			+ "Use action 'search' to find relevant articles by keyword — returns titles, categories, snippets and URLs. "
			+ "Use action 'read' with an article URL to retrieve the full article text. "
			+ "Always search first to find the right article, then read it for details.";
	}

	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
{
  "type": "object",
  "additionalProperties": false,
  "required": ["action"],
  "properties": {
    "action": {
      "type": "string",
      "enum": ["search", "read"],
      "description": "search: find articles by keyword. read: retrieve full text of a specific article."
    },
    "query": {
      "type": "string",
      "description": "Keywords to search for. Required when action is 'search'.",
      "maxLength": 200
    },
    "url": {
      "type": "string",
      "description": "The full URL of the article to read (as returned by 'search'). Required when action is 'read'.",
      "maxLength": 500
    }
  }
}
""");
	}

	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		// A missing action becomes the empty string and falls to the default branch as "Unknown
		// action: ".
		String action = input.getString("action", "");
		return switch (action) {
			// A missing query arrives as the empty string, and search rejects it through its blank
			// check.
			case "search" -> search(input.getString("query", ""));
			case "read"   -> read(input.getString("url", ""));
			default       -> new JsonObject().put("error", "Unknown action: " + action);
		};
	}

	// action: search

	private JsonObject search(String query) {
		if (query == null || query.isBlank()) {
			return new JsonObject().put("error", "query is required for action 'search'");
		}
		try {
			String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
			// A supportSearchUrl setting replaces the base URL. Because the query string is
			// appended straight after it, the setting must not carry its own query. For example,
			// the query "api docs" becomes term=api+docs.
			String fullUrl = Starter.config.getString("supportSearchUrl", SEARCH_API)
					+ "?term=" + encodedQuery
					+ "&portalId=" + PORTAL_ID
					+ "&groupId=" + GROUP_ID
					+ "&type=KNOWLEDGE_ARTICLE"
					+ "&limit=10";

			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(fullUrl))
					.header("Accept", "application/json")
					.GET()
					.build();

			// send blocks the calling thread until the response arrives.
			HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				return new JsonObject().put("error", "Search API returned status " + response.statusCode());
			}

			JsonObject body      = new JsonObject(response.body());
			// A body with no results array gives an empty list and therefore the "No articles
			// found" message.
			JsonArray  hits      = body.getJsonArray("results", new JsonArray());
			JsonArray  results   = new JsonArray();
			for (int i = 0; i < hits.size(); i++) {
				JsonObject hit = hits.getJsonObject(i);
				results.add(new JsonObject()
						.put("title",   stripHtml(hit.getString("title", "")))
						.put("category", hit.getString("category", ""))
						.put("snippet", stripHtml(hit.getString("description", "")))
						.put("url",     hit.getString("url", "")));
			}

			// No hits is reported as a message rather than an error.
			if (results.isEmpty()) {
				return new JsonObject().put("message", "No articles found for query: " + query);
			}
			return new JsonObject().put("results", results).put("count", results.size());

		} catch (InterruptedException e) {
			// The interrupt flag is restored, because catching InterruptedException clears it.
			Thread.currentThread().interrupt();
			return new JsonObject().put("error", "Search interrupted");
		} catch (Exception e) {
			return new JsonObject().put("error", "Search failed: " + e.getMessage());
		}
	}

	// action: read

	private JsonObject read(String url) {
		if (url == null || url.isBlank()) {
			return new JsonObject().put("error", "url is required for action 'read'");
		}
		// The url must begin with the supportDocsUrl setting, or with the default prefix when that
		// setting is absent.
		if (!url.startsWith(Starter.config.getString("supportDocsUrl", "https://help.docs.example/"))) {
			return new JsonObject().put("error", "Only help.docs.example URLs are supported");
		}
		try {
			Document doc = Jsoup.connect(url).timeout(TIMEOUT_MS).get();
			// Page chrome is removed before the content element is chosen, so navigation nested
			// inside main is dropped as well.
			doc.select("nav, header, footer, script, style, .hs-nav, .navbar").remove();

			// The first element in document order that matches any of the selectors wins; a page
			// with none falls back to body.
			Element content = doc.selectFirst("main, article, .blog-post-body, .hs-blog-post, [role=main]");
			if (content == null) {
				content = doc.body();
			}

			// wholeText keeps line breaks. The replacements collapse runs of spaces and tabs,
			// strip spaces around newlines and cap blank lines at one.
			String text = content.wholeText()
					.replaceAll("[ \\t]+", " ")
					.replaceAll(" *\\n *", "\n")
					.replaceAll("\\n{3,}", "\n\n")
					.trim();

			// For example, a 9000-character text keeps its first 8000 characters and gets the
			// truncation marker.
			if (text.length() > MAX_ARTICLE_CHARS) {
				text = text.substring(0, MAX_ARTICLE_CHARS) + "\n\n[... article truncated]";
			}

			return new JsonObject()
					.put("title",   doc.title())
					.put("url",     url)
					.put("content", text);
		} catch (Exception e) {
			return new JsonObject().put("error", "Read failed: " + e.getMessage());
		}
	}

	private static String stripHtml(String html) {
		// A null snippet or title becomes the empty string.
		if (html == null) return "";
		// Only tags are removed. Entities such as "&amp;" stay as they are.
		return html.replaceAll("<[^>]+>", "");
	}
}
