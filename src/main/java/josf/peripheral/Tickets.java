package josf.peripheral;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.ai.gpt.RoundUsageListener;
import josf.ai.gpt.ToolResultMasker;
import josf.ai.settings.ProjectAiSettings;
import josf.mcp.McpHttpClient;
import josf.storage.workspace.AISettingsInterface;
import josf.util.Logger;

import nl.sellavik.receivePorts.AIRoutes;

/**
 * Fetching the tickets a test case references from the MCP connection of the ticket system. Tickets are
 * fetched with the recipe saved on the connection; when there is none or it fails, the small AI — the ticket
 * recipe finder — searches a recipe, at most once per connection in one fetch.
 */
final class Tickets {
    private static final Logger LOG = Logger.getLogger(Tickets.class);

    /** How long a ticket stays cached in memory. */
    static final Duration CACHE = Duration.ofMinutes(5);

    /** A fetched ticket. {@code error} is set when the ticket could not be fetched; title and text are then null. */
    record Ticket(String connectionId, String key, String title, String text, String error) {
        boolean ok() {
            return error == null;
        }

        JsonObject toJson() {
            return new JsonObject()
                    .put("connectionId", connectionId)
                    .put("key", key)
                    .put("title", title)
                    .put("ok", ok())
                    .put("error", error);
        }
    }

    /** The small AI that finds recipes, with its usage reporter. A null {@code ai} disables the recipe search. */
    record Finder(AISettingsInterface ai, RoundUsageListener usage) {
    }

    /** Searches a recipe for a ticket with the small AI. */
    @FunctionalInterface
    interface RecipeSearch {
        TicketRecipeFinder.Result find(JsonObject connection, McpHttpClient client, JsonArray tools,
                                       String key, JsonObject failedRecipe, String failure);
    }

    private record Cached(Ticket ticket, Instant at) {
    }

    /** projectId|connectionId|key → cached ticket, in memory only. */
    private static final Map<String, Cached> CACHE_BY_KEY = new ConcurrentHashMap<>();

    private Tickets() {
    }

    /**
     * Fetches the tickets of the references. Tickets of one connection share one MCP session. With
     * {@code cached}, tickets fetched recently are not fetched again. A ticket that cannot be fetched keeps an
     * error in its result; other tickets are unaffected. When the small AI finds a fresh recipe, it is saved on
     * the connection of {@code projectId} and reported into {@code notices}.
     */
    static List<Ticket> fetchAll(String projectId, List<PeripheralTestCase.TicketRef> refs, boolean cached,
                                 Finder finder, List<String> notices) {
        // A null reference list is treated as empty, so the result is then empty too.
        List<PeripheralTestCase.TicketRef> all = refs == null ? List.of() : refs;
        Map<String, List<String>> byConnection = new LinkedHashMap<>();
        for (PeripheralTestCase.TicketRef ref : all) {
            // References with a null or blank key are never fetched and get no entry in the
            // result. A null connection id is grouped under "".
            if (ref.getKey() != null && !ref.getKey().isBlank()) {
                byConnection.computeIfAbsent(Objects.toString(ref.getConnectionId(), ""), c -> new ArrayList<>())
                        .add(ref.getKey().strip());
            }
        }
        // Keyed by connectionId|key, so references naming the same ticket twice share one result.
        Map<String, Ticket> fetched = new LinkedHashMap<>();
        byConnection.forEach((connectionId, keys) ->
                fetchGroup(projectId, connectionId, keys, cached, finder, notices)
                        .forEach(t -> fetched.put(connectionId + "|" + t.key(), t)));

        // Each reference gets its result, in the order of the references.
        List<Ticket> result = new ArrayList<>();
        // The key is stripped and a null connection id becomes "", exactly as in the grouping
        // above; otherwise the lookup would miss. A reference without a result (blank key) is left
        // out, so the list can be shorter than the references.
        for (PeripheralTestCase.TicketRef ref : all) {
            Ticket ticket = fetched.get(Objects.toString(ref.getConnectionId(), "") + "|"
                    + Objects.toString(ref.getKey(), "").strip());
            if (ticket != null) {
                result.add(ticket);
            }
        }
        return result;
    }

    /**
     * Resolves the subagent AI of the project as the ticket recipe finder and passes it to {@code work};
     * {@code work} gets {@code null} when none is configured or it cannot be resolved. Its usage is reported
     * to {@code sessionToken}.
     */
    static <T> T withFinder(String projectId, String sessionToken, Function<Finder, T> work) throws IOException {
        // A null id means no recipe finder, and work runs with null.
        String aiSettingsId = ProjectAiSettings.roleOrDefault(projectId,
                PeripheralStorage.readSettings(projectId).getSubagentAiSettingsId());
        if (aiSettingsId == null) {
            return work.apply(null);
        }
        AISettingsInterface ai;
        try {
            ai = ProjectAiSettings.resolve(projectId, aiSettingsId);
        } catch (IllegalArgumentException e) {
            return work.apply(null);
        }
        return work.apply(new Finder(ai, AIRoutes.usageReporter(sessionToken, ai)));
    }

    /** Fetches the tickets of the keys on one connection, using the cache. */
    static List<Ticket> fetch(String projectId, String connectionId, List<String> keys, Finder finder) {
        List<PeripheralTestCase.TicketRef> refs = new ArrayList<>();
        for (String key : keys) {
            PeripheralTestCase.TicketRef ref = new PeripheralTestCase.TicketRef();
            ref.setConnectionId(connectionId);
            ref.setKey(key);
            refs.add(ref);
        }
        // Always reads the cache. Notices go to a list nobody reads, but a found recipe is still
        // saved on the connection.
        return fetchAll(projectId, refs, true, finder, new ArrayList<>());
    }

    private static List<Ticket> fetchGroup(String projectId, String connectionId, List<String> keys,
                                           boolean cached, Finder finder, List<String> notices) {
        List<Ticket> result = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            // Without cached, the cache is not read, but successful fetches below still refresh
            // it.
            Cached hit = cached ? CACHE_BY_KEY.get(cacheKey(projectId, connectionId, key)) : null;
            // Entries older than CACHE count as missing. They are not removed, only replaced by
            // the next successful fetch.
            if (hit != null && hit.at().plus(CACHE).isAfter(Instant.now())) {
                result.add(hit.ticket());
            } else {
                missing.add(key);
            }
        }
        if (missing.isEmpty()) {
            return result;
        }
        // Connection, session and tool list are resolved once for all tickets of the group.
        JsonObject connection;
        try {
            connection = McpConnections.get(projectId, connectionId);
        } catch (Exception e) {
            missing.forEach(k -> result.add(
                    failed(connectionId, k, "its MCP connection no longer exists")));
            return result;
        }
        // Without a finder or its AI there is no search, and a failing recipe is final.
        RecipeSearch search = finder == null || finder.ai() == null
                ? null
                : (conn, client, tools, key, oldRecipe, failure) ->
                        TicketRecipeFinder.find(projectId, conn, client, tools, key, oldRecipe, failure,
                                finder.ai(), finder.usage());
        // The session is closed after all keys of the group, including when a call throws.
        try (McpHttpClient client = McpConnections.open(projectId, connection)) {
            Group group = new Group(connection, client, client.listTools(), search);
            for (String key : missing) {
                Ticket ticket = group.fetch(key);
                // Only successful tickets are cached, so failed ones are tried again on the next
                // call.
                if (ticket.ok()) {
                    CACHE_BY_KEY.put(cacheKey(projectId, connectionId, key), new Cached(ticket, Instant.now()));
                }
                result.add(ticket);
            }
            // The recipe renews once per group even when several keys hit the same obstacle, and is only
            // saved and reported when the fetch itself succeeded.
            if (group.renewed != null) {
                McpConnections.saveRecipe(projectId, connectionId, group.renewed);
                notices.add("The recipe of MCP connection '" + connection.getString("name") + "' was "
                        + (group.hadRecipe ? "renewed" : "found") + " by the AI: "
                        + group.renewed.getString("tool") + " "
                        + group.renewed.getJsonObject("arguments", new JsonObject()).encode() + ".");
            }
        } catch (McpHttpClient.McpException | IOException e) {
            missing.forEach(k -> result.add(failed(connectionId, k, e.getMessage())));
        }
        return result;
    }

    /** Fetches the tickets of one MCP connection, with at most one AI recipe search per group. */
    static final class Group {
        private final JsonObject connection;
        private final McpHttpClient client;
        private final JsonArray serverTools;
        private final JsonArray allowed;
        private final RecipeSearch search;
        /**
         * Replaced by a recipe the search finds, so later keys of the group use it directly.
         */
        private JsonObject recipe;
        /**
         * Set on the first search attempt, whether or not it finds anything.
         */
        private boolean searched;
        /**
         * Taken before any renewal, so the notice can tell "renewed" from "found".
         */
        final boolean hadRecipe;
        JsonObject renewed;

        Group(JsonObject connection, McpHttpClient client, JsonArray serverTools, RecipeSearch search) {
            this.connection = connection;
            this.client = client;
            this.serverTools = serverTools;
            this.allowed = McpConnections.allowed(connection, serverTools);
            this.search = search;
            this.recipe = connection.getJsonObject("recipe");
            this.hadRecipe = recipe != null;
        }

        Ticket fetch(String key) {
            String connectionId = connection.getString("id");
            // Stays the failure handed to the search when there is no recipe; each branch below
            // overwrites it.
            String failure = recipe == null ? "there is no recipe yet to fetch tickets of this connection" : null;
            if (recipe != null) {
                try {
                    String tool = recipe.getString("tool", "");
                    // The tool must be in the allowed list; a miss is told apart as gone from the
                    // server or not allowed.
                    JsonObject schema = tool(allowed, tool);
                    if (schema == null) {
                        failure = tool(serverTools, tool) == null
                                ? "the server no longer offers " + tool
                                : tool + " is not allowed";
                    } else {
                        // An IllegalArgumentException here, or an McpException from the call, is
                        // caught below and becomes the failure.
                        JsonObject arguments = TicketRecipe.arguments(recipe, key, schema);
                        JsonObject result = client.callTool(tool, arguments);
                        // Masked before it is logged or returned as ticket text.
                        String text = ToolResultMasker.mask(McpHttpClient.text(result)).strip();
                        // Newlines flattened and cut to 500 characters so the log stays one line.
                        LOG.info("Ticket " + key + " with the recipe of " + connection.getString("name")
                                + ": " + tool + " " + arguments.encode() + " -> "
                                + (result.getBoolean("isError", false) || text.isEmpty() ? "error: " : "ok: ")
                                + cut(text.replace('\n', ' '), 500));
                        if (result.getBoolean("isError", false)) {
                            failure = text.isEmpty()
                                    ? "the server could not fetch it"
                                    : serverError(text);
                        } else if (!text.isEmpty()) {
                            String content = condense(text);
                            return new Ticket(connectionId, key, title(content), content, null);
                        } else {
                            failure = "the server returned nothing";
                        }
                    }
                } catch (IllegalArgumentException | McpHttpClient.McpException e) {
                    failure = e.getMessage();
                    LOG.info("Ticket " + key + " with the recipe of " + connection.getString("name")
                            + " failed: " + failure);
                }
            }
            // The recipe's failure is returned as is.
            if (search == null) {
                return failed(connectionId, key, failure);
            }
            // One search per group: later failing keys report their own failure plus this note
            // instead of searching again.
            if (searched) {
                return failed(connectionId, key, failure + "; the AI already searched once in this fetch"
                        + allowHint());
            }
            // Set before the checks below, so an empty allowed list or a failed search also uses
            // up the one search.
            searched = true;
            // The search is only offered allowed tools; with none there is nothing to search with.
            if (allowed.isEmpty()) {
                return failed(connectionId, key, "no tools of this MCP connection are allowed"
                        + allowHint());
            }
            TicketRecipeFinder.Result found = search.find(connection, client, allowed, key, recipe, failure);
            if (!found.found()) {
                return failed(connectionId, key, found.reason() + allowHint());
            }
            recipe = found.recipe();
            // Only a found recipe reaches renewed, which is what gets saved and reported.
            renewed = found.recipe();
            String content = condense(found.content());
            return new Ticket(connectionId, key, title(content), content, null);
        }

        /** A hint naming the server tools that are not allowed and not marked as writing; empty when none. */
        private String allowHint() {
            List<String> notAllowed = new ArrayList<>();
            for (Object item : serverTools) {
                JsonObject tool = (JsonObject) item;
                String name = tool.getString("name");
                // Only an explicit readOnlyHint of false counts as writing; a tool without
                // annotations is still suggested.
                boolean writes = Boolean.FALSE.equals(tool.getJsonObject("annotations", new JsonObject())
                        .getBoolean("readOnlyHint"));
                if (tool(allowed, name) == null && !writes) {
                    notAllowed.add(name);
                }
            }
            if (notAllowed.isEmpty()) {
                return "";
            }
            return ". Tools of the server that are not allowed: "
                    + String.join(", ", notAllowed.subList(0, Math.min(10, notAllowed.size())))
                    + (notAllowed.size() > 10 ? ", …" : "")
                    + "; if one of them reads tickets, allow it in the Peripheral settings, MCP connections";
        }
    }

    /** The server's message of a failed result, the status code noted; long bodies are cut. */
    static String serverError(String text) {
        String strip = text.strip();
        if (strip.startsWith("{")) {
            try {
                JsonObject json = new JsonObject(strip);
                // Falls back to error_description. ClassCastException (caught below) covers a
                // non-string message or non-numeric statusCode.
                String message = json.getString("message", json.getString("error_description"));
                if (message != null && !message.isBlank()) {
                    Integer status = json.getInteger("statusCode");
                    // The status is added only if the message does not already contain it:
                    // {"message":"Not found","statusCode":404} gives "Not found (404)".
                    return cut(message.strip()
                                    + (status != null && !message.contains(String.valueOf(status))
                                    ? " (" + status + ")" : ""),
                            300);
                }
            } catch (DecodeException | ClassCastException ignored) {
                // Not JSON after all.
            }
        }
        // Not JSON, or JSON without a usable message: the raw text, cut to 300.
        return cut(strip, 300);
    }

    private static final Pattern JIRA_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]*-\\d+");
    /**
     * Matches "owner/repo#12", "#12" and "12"; group 1 is the repository when named, group 2 the
     * number.
     */
    private static final Pattern GITHUB_KEY = Pattern.compile("(?:([\\w.-]+/[\\w.-]+))?#?(\\d+)");
    private static final Pattern WEB_URL = Pattern.compile("https?://[^\\s\"'<>)\\]]+");

    /**
     * The web address of a fetched ticket: derived from the preset and the connection where the shape makes
     * that safe (Jira: site + key; GitHub: a reference naming its own repository, or the repository the
     * connection was set up for), otherwise the link the server returned, when it has one. No link → null.
     */
    static String link(JsonObject connection, String key, String text) {
        if (connection == null || key == null) {
            return null;
        }
        String preset = connection.getString("preset", "");
        if ("jira-cloud".equals(preset) && !connection.getString("site", "").isBlank()
                && JIRA_KEY.matcher(key).matches()) {
            return "https://" + connection.getString("site") + "/browse/" + key.toUpperCase(Locale.ROOT);
        }
        if ("github".equals(preset)) {
            Matcher m = GITHUB_KEY.matcher(key.strip());
            // A repository named in the key wins over the one set on the connection.
            String repo = m.matches() && m.group(1) != null ? m.group(1)
                    : connection.getString("repository", "");
            // A key of another shape, or no repository known, falls through to the content link.
            if (m.matches() && !repo.isBlank()) {
                return "https://github.com/" + repo + "/issues/" + m.group(2);
            }
        }
        return contentLink(key, text);
    }

    /** A link the fetched content itself points at. */
    private static String contentLink(String key, String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String strip = text.strip();
        if (strip.startsWith("{")) {
            try {
                JsonObject json = new JsonObject(strip);
                // Checked in this order; the first string value starting with "http" wins.
                for (String field : List.of("html_url", "webUrl", "browseUrl", "web_url")) {
                    Object value = json.getValue(field);
                    if (value instanceof String s && s.startsWith("http")) {
                        return s;
                    }
                }
                // The HAL-style _links.html.href is used when none of the fields above has a link.
                JsonObject links = json.getJsonObject("_links", new JsonObject())
                        .getJsonObject("html", new JsonObject());
                if (links.getString("href", "").startsWith("http")) {
                    return links.getString("href");
                }
            } catch (DecodeException | ClassCastException ignored) {
                // Text, not JSON: fall through to a plain scan.
            }
        }
        // Otherwise the first web address in the text that names the key and is not an API address.
        Matcher m = WEB_URL.matcher(strip);
        while (m.find()) {
            String url = m.group();
            // Only addresses naming the key, so links to other tickets in the text are not picked;
            // REST API addresses are skipped.
            if (url.contains(key) && !url.contains("/rest/api/") && !url.contains("api.github.com")) {
                return url;
            }
        }
        return null;
    }

    /**
     * The ticket text the subagent actually reads: tracker JSON blow-ups vanish — the display names of custom
     * fields replace their ids, expansion links (self, avatarUrl, schema, operations, renderedFields, …) are
     * dropped, Atlassian documents are flattened to their text. Anything that is not JSON comes back untouched.
     */
    static String condense(String text) {
        String strip = text == null ? "" : text.strip();
        // Only text that opens like a JSON object or array is condensed; other text is returned
        // stripped.
        if (!strip.startsWith("{") && !strip.startsWith("[")) {
            return strip;
        }
        try {
            // Custom fields are renamed only on a top-level object; arrays are condensed as they
            // are.
            Object value = strip.startsWith("{") ? named(new JsonObject(strip)) : new JsonArray(strip);
            Object condensed = condensed(value);
            // If condensing leaves nothing, or only a string, the stripped text is returned
            // unchanged.
            return condensed instanceof JsonObject o ? o.encode()
                    : condensed instanceof JsonArray a ? a.encode()
                    : strip;
        } catch (DecodeException | ClassCastException e) {
            return strip;
        }
    }

    /** Custom-field ids are renamed to their display name, as given by the tracker's own name map. */
    private static JsonObject named(JsonObject issue) {
        // Both the names map and the fields object are needed; without either the issue is left as
        // it is.
        JsonObject names = issue.getValue("names") instanceof JsonObject n ? n : null;
        JsonObject fields = issue.getValue("fields") instanceof JsonObject f ? f : null;
        if (names == null || fields == null) {
            return issue;
        }
        JsonObject renamed = new JsonObject();
        fields.forEach(field -> {
            // A custom field without an entry in the names map keeps its id.
            String name = field.getKey().startsWith("customfield_")
                    ? names.getString(field.getKey(), field.getKey()) : field.getKey();
            // Two renamed fields sharing a display name must not overwrite each other.
            renamed.put(renamed.containsKey(name) ? field.getKey() : name, field.getValue());
        });
        // A copy, so the parsed issue passed in is not altered.
        return issue.copy().put("fields", renamed);
    }

    /** Fields that carry pointers instead of information. */
    private static final Set<String> NOISE = Set.of(
            "self", "expand", "avatarUrls", "avatarUrl", "iconUrl", "schema", "names",
            "editmeta", "operations", "versionedRepresentations", "changelog", "transitions",
            "_links", "_expandable", "renderedFields", "watches", "votes", "statusCategory");

    /** Strips noise fields recursively, flattens Atlassian documents; empty containers vanish. */
    private static Object condensed(Object value) {
        if (value instanceof JsonObject object) {
            // An Atlassian document becomes plain text; an empty one is dropped like other empty
            // values.
            if ("doc".equals(object.getString("type"))
                    && object.getValue("content") instanceof JsonArray) {
                StringBuilder text = new StringBuilder();
                documentText(object, text);
                String plain = text.toString().strip();
                return plain.isEmpty() ? null : plain;
            }
            JsonObject result = new JsonObject();
            object.forEach(entry -> {
                // Returning null drops the entry: noise keys, blank strings, empty containers and
                // JSON nulls.
                Object kept = NOISE.contains(entry.getKey()) ? null : condensed(entry.getValue());
                if (kept != null) {
                    result.put(entry.getKey(), kept);
                }
            });
            return result.isEmpty() ? null : result;
        } else if (value instanceof JsonArray array) {
            JsonArray result = new JsonArray();
            array.forEach(item -> {
                Object kept = condensed(item);
                if (kept != null) {
                    result.add(kept);
                }
            });
            return result.isEmpty() ? null : result;
        } else if (value instanceof String text) {
            return text.isBlank() ? null : text;
        } else {
            // Numbers and booleans are kept as they are.
            return value;
        }
    }

    /** The text of an Atlassian document node and all of its children, one paragraph per line. */
    private static void documentText(JsonObject node, StringBuilder text) {
        if (node.getValue("text") instanceof String part) {
            // Text nodes are joined with no separator; only the block types below add a line
            // break.
            text.append(part);
        }
        if (node.getValue("content") instanceof JsonArray children) {
            children.forEach(child -> {
                if (child instanceof JsonObject childNode) {
                    documentText(childNode, text);
                }
            });
        }
        // The newline comes after the children, so it ends the block's text.
        if (Set.of("paragraph", "heading", "listItem", "codeBlock", "blockquote")
                .contains(node.getString("type", ""))) {
            text.append("\n");
        }
    }

    /** The title of a fetched ticket: the summary field of a JSON body, or the first line of the text. */
    static String title(String text) {
        String strip = text.strip();
        if (strip.startsWith("{")) {
            try {
                JsonObject json = new JsonObject(strip);
                JsonObject fields = json.getJsonObject("fields");
                // The Jira summary field comes first, then a top-level summary, then title.
                String title = fields != null && fields.getString("summary") != null
                        ? fields.getString("summary")
                        : json.getString("summary", json.getString("title"));
                if (title != null && !title.isBlank()) {
                    return cut(title.strip(), 120);
                }
            } catch (DecodeException | ClassCastException ignored) {
                // Text, not JSON: fall through to the first line.
            }
        }
        // Markdown heading marks are removed: "## Login fails" gives "Login fails". Empty text
        // gives "".
        return cut(strip.lines().filter(l -> !l.isBlank()).findFirst().orElse("")
                .replaceFirst("^#+\\s*", ""), 120);
    }

    /** The tool with {@code name} inside a list of MCP tool JSON objects, or null. */
    static JsonObject tool(JsonArray tools, String name) {
        for (Object item : tools) {
            // name must not be null; a null name throws here.
            if (item instanceof JsonObject tool && name.equals(tool.getString("name"))) {
                return tool;
            }
        }
        return null;
    }

    private static Ticket failed(String connectionId, String key, String error) {
        return new Ticket(connectionId, key, null, null, error);
    }

    private static String cacheKey(String projectId, String connectionId, String key) {
        return projectId + "|" + connectionId + "|" + key;
    }

    private static String cut(String text, int max) {
        // The result is at most max characters, ellipsis included: cut("abcdef", 4) gives "abc…".
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    /** Drops all cached tickets. */
    static void clearCache() {
        CACHE_BY_KEY.clear();
    }
}
