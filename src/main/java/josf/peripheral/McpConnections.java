/*
 * Keeps a project's MCP server connections in one JSON file and turns each stored entry into a
 * live client session. Entries are checked and filled in by normalize before they are saved or
 * tested. The file helpers are synchronized on the class, so a read-modify-write in saveRecipe or
 * saveLearned cannot interleave with save. open builds the auth headers from the stored token and
 * performs the handshake. allowed then filters the server's tool list. test chains normalize,
 * open, listTools and allowed into one result for the settings screen.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import josf.mcp.McpHttpClient;

import nl.sellavik.receivePorts.security.SecretStorageRoutes;

/**
 * The project's "MCP connections": the servers from which tickets are fetched, or through which a test case
 * talks to the application.
 *
 * Three presets:
 *
 * * `jira-cloud` — the remote Atlassian MCP server, for a Jira site.
 * * `github` — `api.githubcopilot.com/mcp` with a token.
 * * `custom` — any Model Context Protocol server: the URL plus the headers it needs.
 *
 * Which of its tools a connection may use is a per-connection whitelist; the default is everything the server
 * marks *read-only*.
 *
 * How a ticket is fetched is kept with the connection as its `recipe`.
 */
final class McpConnections {

    /**
     * File name only; file resolves it under the project's settings directory.
     */
    static final String FILE = "mcp-connections.json";

    static final String JIRA_CLOUD = "jira-cloud";
    static final String GITHUB = "github";
    static final String CUSTOM = "custom";

    /**
     * normalize rejects any preset outside this set before looking at anything else, so a typo
     * fails instead of falling through to the custom branch.
     */
    static final Set<String> PRESETS = Set.of(JIRA_CLOUD, GITHUB, CUSTOM);

    static final String JIRA_CLOUD_URL = "https://mcp.atlassian.com/v1/mcp";
    /** A connection that names this endpoint is sent to {@link #JIRA_CLOUD_URL} instead. */
    static final String JIRA_CLOUD_URL_V2 = "https://mcp.atlassian.com/v2/mcp";
    static final String GITHUB_URL = "https://api.githubcopilot.com/mcp/";

    /**
     * Passed to every McpHttpClient built by open; it is the only timeout set here.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Only static helpers; never instantiated.
     */
    private McpConnections() {
    }

    // --- The file -------------------------------------------------------------------------------------------------------

    /** The connections as configured; an empty list when there is no file yet. */
    static synchronized JsonArray read(String projectId) throws IOException {
        // A missing file is not an error; it reads as no connections.
        Path file = file(projectId);
        return Files.exists(file)
                ? new JsonArray(Files.readString(file, StandardCharsets.UTF_8))
                : new JsonArray();
    }

    /** Replace all connections. Returns the saved list (every entry normalized). */
    static synchronized JsonArray save(String projectId, JsonArray connections) throws IOException {
        // Entries are collected here and written only after every one has passed, so one invalid
        // entry leaves the file untouched.
        JsonArray result = new JsonArray();
        Set<String> ids = new HashSet<>();
        for (Object item : connections) {
            if (!(item instanceof JsonObject in)) {
                throw new IllegalArgumentException("Each MCP connection is an object.");
            }
            // normalize mutates its argument, so it gets a copy and the caller's array stays as
            // sent.
            JsonObject connection = normalize(in.copy());
            // The duplicate check runs after normalize, so it also covers generated ids, and two
            // entries sent with the same explicit id are rejected.
            if (!ids.add(connection.getString("id"))) {
                throw new IllegalArgumentException(
                        "Two MCP connections have the id " + connection.getString("id") + ".");
            }
            result.add(connection);
        }
        // The settings directory may not exist for a new project.
        Files.createDirectories(file(projectId).getParent());
        Files.writeString(file(projectId), result.encodePrettily(), StandardCharsets.UTF_8);
        return result;
    }

    /** One connection, or an error naming what is unknown. */
    static JsonObject get(String projectId, String id) throws IOException {
        // Not synchronized itself, but read is, so it sees a whole file. A null id never matches
        // and ends in the exception below.
        for (Object item : read(projectId)) {
            if (id != null && id.equals(((JsonObject) item).getString("id"))) {
                return (JsonObject) item;
            }
        }
        throw new IllegalArgumentException("Unknown MCP connection: " + id);
    }

    /** The alias under which the secret store keeps a connection's token. */
    static String tokenAlias(String id) {
        // Example: id "mcp-1a2b3c4d" gives the alias "__mcp_mcp-1a2b3c4d__"; open reads the token
        // back under this alias.
        return "__mcp_" + id + "__";
    }

    // --- Normalization ------------------------------------------------------------------------------------------------

    static JsonObject normalize(JsonObject connection) {
        // A missing preset means custom.
        String preset = connection.getString("preset", CUSTOM);
        if (!PRESETS.contains(preset)) {
            throw new IllegalArgumentException(
                    "Unknown preset '" + preset + "'; use one of " + PRESETS + ".");
        }
        // A blank id gets "mcp-" plus the first 8 characters of a random UUID, such as
        // "mcp-3f9c0a12"; a non-blank id is kept as given.
        if (connection.getString("id", "").isBlank()) {
            connection.put("id", "mcp-" + UUID.randomUUID().toString().substring(0, 8));
        }
        if (connection.getString("name", "").isBlank()) {
            throw new IllegalArgumentException("An MCP connection needs a name.");
        }

        // The purpose: a `tickets` connection reads tickets, an `application` connection talks to the
        // application under test and is always a custom one.
        String purpose = connection.getString("purpose", "tickets");
        if (!"tickets".equals(purpose) && !"application".equals(purpose)) {
            throw new IllegalArgumentException("The purpose of an MCP connection is tickets or application.");
        }
        // Written back so a defaulted purpose is stored explicitly.
        connection.put("purpose", purpose);
        if ("application".equals(purpose)) {
            // An application connection is forced to custom after the preset check, so it must
            // also carry its own URL in the custom branch.
            preset = CUSTOM;
            connection.put("preset", CUSTOM);
            connection.remove("recipe"); // the recipe is for reading tickets
        }

        // When there is no auth object this is a fresh one, which is stored by the put at the end
        // of the method.
        JsonObject auth = connection.getJsonObject("auth", new JsonObject());

        switch (preset) {
            case JIRA_CLOUD -> {
                // A blank URL becomes the v1 endpoint and a v2 URL is rewritten to v1.
                connection.put("url", jiraCloudUrl(connection.getString("url")));
                // The Jira site, without scheme or trailing slashes.
                String site = connection.getString("site", "").strip()
                        .replaceFirst("^https?://", "").replaceAll("/+$", "");
                if (site.isEmpty()) {
                    throw new IllegalArgumentException("A Jira Cloud connection needs the Jira site "
                            + "(the cloudId), such as clinic.atlassian.net.");
                }
                connection.put("site", site);
                // Bearer without a user; Basic with user and token.
                auth.put("type", auth.getString("user", "").isBlank() ? "bearer" : "basic");
            }
            case GITHUB -> {
                // A blank URL falls back to the GitHub endpoint; a given one is stored stripped.
                connection.put("url", blankTo(connection.getString("url"), GITHUB_URL));
                auth.put("type", "bearer");
                // `defaultRepository` is carried over to `repository`; an empty one stays empty.
                String repository = blankTo(connection.getString("repository"),
                        connection.getString("defaultRepository", ""));
                // Removed so later saves carry only repository.
                connection.remove("defaultRepository");
                connection.put("repository", repository);
            }
            default -> {
                if (connection.getString("url", "").isBlank()) {
                    throw new IllegalArgumentException("A custom MCP connection needs the URL of the MCP server.");
                }
                // Keeps any type already chosen, such as basic or none, and otherwise defaults to
                // bearer.
                auth.put("type", auth.getString("type", "bearer"));
            }
        }
        // `fetchTool` is dropped; the recipe decides how a ticket is fetched.
        connection.remove("fetchTool");

        // Never null here: every branch either set the URL or required it to be non-blank.
        String url = connection.getString("url");
        // For custom, the URL is not stripped, so leading whitespace fails this check.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw new IllegalArgumentException("The URL of an MCP server starts with https:// (or http://).");
        }
        // Stores the auth object with its computed type, including one created above.
        connection.put("auth", auth);
        return connection;
    }

    /** The HTTP headers a connection needs — with the token substituted in. */
    static Map<String, String> headers(JsonObject connection, String token) {
        // Insertion order is kept: configured headers come first, then Authorization.
        Map<String, String> headers = new LinkedHashMap<>();
        // Non-string header values are turned into text with String.valueOf.
        connection.getJsonObject("headers", new JsonObject())
                .forEach(e -> headers.put(e.getKey(), String.valueOf(e.getValue())));

        JsonObject auth = connection.getJsonObject("auth", new JsonObject());
        // Any type other than basic or none, including unknown ones, is sent as a bearer token.
        switch (auth.getString("type", "bearer")) {
            case "basic" -> {
                // Example: user "ann" and token "t" give "Basic " plus the Base64 of "ann:t". A
                // configured Authorization header is overwritten here and in the bearer case.
                String secret = auth.getString("user", "") + ":" + token;
                headers.put("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(secret.getBytes(StandardCharsets.UTF_8)));
            }
            case "none" -> {
                // nothing — not even an Authorization header
            }
            // With an empty token this sends "Bearer " with nothing after it.
            default -> headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    /**
     * A live session with the connection's server, initialized and ready for `listTools` / `callTool`.
     * The caller closes it.
     *
     * @throws McpHttpClient.McpException When the token cannot be read or the server cannot be reached
     */
    static McpHttpClient open(String projectId, JsonObject connection) {
        // For auth type none, the secret store is not consulted at all, so a missing or locked
        // token cannot fail the call.
        String token = "none".equals(connection.getJsonObject("auth", new JsonObject()).getString("type"))
                ? "" : token(projectId, connection.getString("id"));
        // Recomputed at open time so a stored entry that still names the v2 endpoint is sent to
        // v1.
        String url = JIRA_CLOUD.equals(connection.getString("preset"))
                ? jiraCloudUrl(connection.getString("url"))
                : connection.getString("url");
        McpHttpClient client = new McpHttpClient(URI.create(url), headers(connection, token), TIMEOUT);
        try {
            client.initialize(josfVersion());
            return client;
        } catch (RuntimeException e) {
            // Only runtime failures are caught; the client is closed and the same exception is
            // rethrown.
            client.close(); // do not leak the session behind a failed handshake
            throw e;
        }
    }

    /**
     * The tools a connection may use — its whitelist, or, if it has none, the server's read-only tools.
     */
    static JsonArray allowed(JsonObject connection, JsonArray serverTools) {
        // Null means no whitelist was configured. An empty array is a whitelist that allows
        // nothing.
        JsonArray chosen = connection.getJsonArray("allowedTools");
        JsonArray result = new JsonArray();
        // The result keeps the server's order and the server's tool objects; whitelist names the
        // server does not offer are dropped.
        for (Object item : serverTools) {
            JsonObject tool = (JsonObject) item;
            boolean allowed = chosen == null
                    ? readOnly(tool)
                    : chosen.contains(tool.getString("name"));
            if (allowed) {
                result.add(tool);
            }
        }
        return result;
    }

    /** The server's `readOnlyHint` for a tool; false when it gives none. */
    static boolean readOnly(JsonObject tool) {
        // A tool without annotations, or without the hint, counts as not read-only, so by default
        // it is not allowed.
        return tool.getJsonObject("annotations", new JsonObject()).getBoolean("readOnlyHint", false);
    }

    // --- Recipe, learned facts, test -----------------------------------------------------------------------------------

    /** Store how tickets are read with this connection. */
    static synchronized void saveRecipe(String projectId, String id, JsonObject recipe) throws IOException {
        // The recipe is stored as given, without normalize. The file is rewritten even when no
        // entry has this id.
        JsonArray all = read(projectId);
        for (Object item : all) {
            JsonObject connection = (JsonObject) item;
            if (id.equals(connection.getString("id"))) {
                connection.put("recipe", recipe);
            }
        }
        Files.writeString(file(projectId), all.encodePrettily(), StandardCharsets.UTF_8);
    }

    /**
     * Persist one learned fact with the connection. Empty `note` forgets. The whole file is rewritten, the
     * same as {@link #saveRecipe}.
     *
     * @throws IllegalArgumentException When no connection has this id
     */
    static synchronized void saveLearned(String projectId, String id, String note) throws IOException {
        JsonArray all = read(projectId);
        boolean found = false;
        for (Object item : all) {
            JsonObject connection = (JsonObject) item;
            if (id.equals(connection.getString("id"))) {
                found = true;
                // A null or blank note removes the field instead of storing an empty string.
                if (note == null || note.isBlank()) {
                    connection.remove("learned");
                } else {
                    connection.put("learned", note.strip());
                }
            }
        }
        // Checked after the loop, so nothing is written for an unknown id.
        if (!found) {
            throw new IllegalArgumentException("Unknown MCP connection: " + id);
        }
        Files.writeString(file(projectId), all.encodePrettily(), StandardCharsets.UTF_8);
    }

    /**
     * The settings screen's "test it": connect, list tools, say which are allowed. Errors come back as a
     * message.
     */
    static JsonObject test(String projectId, JsonObject connection) {
        try {
            // Normalizes a copy, so the screen's draft is not changed; validation errors become an
            // ok=false reply.
            connection = normalize(connection.copy());
        } catch (IllegalArgumentException e) {
            return new JsonObject().put("ok", false).put("message", e.getMessage());
        }
        // try-with-resources closes the session on every path, including a failure during
        // listTools.
        try (McpHttpClient client = open(projectId, connection)) {
            JsonArray serverTools = client.listTools();
            JsonArray allowed = allowed(connection, serverTools);

            JsonArray tools = new JsonArray();
            for (Object item : serverTools) {
                JsonObject tool = (JsonObject) item;
                String description = tool.getString("description", "");
                tools.add(new JsonObject()
                        .put("name", tool.getString("name"))
                        .put("readOnly", readOnly(tool))
                        .put("description", description.length() > 300
                                ? description.substring(0, 300) + "…" : description));
            }
            List<String> allowedNames = allowed.stream()
                    .map(t -> ((JsonObject) t).getString("name")).toList();

            // The message depends on the purpose of the connection.
            boolean application = "application".equals(connection.getString("purpose"));
            // Example: a server with 12 tools and 5 allowed gives "Connected: 12 tools, 5
            // allowed." followed by the purpose sentence.
            String message = allowed.isEmpty()
                    ? "Connected, but no tools are allowed: choose the tools that "
                        + (application ? "a test case may use." : "may read tickets.")
                    : "Connected: " + serverTools.size() + " tools, " + allowed.size() + " allowed. "
                        + (application
                            ? "A Peripheral test case chooses which of them it may use."
                            : "The AI finds how to fetch a ticket with the allowed tools.");
            // ok is true only when at least one tool is allowed; reaching the server alone is not
            // enough.
            return new JsonObject()
                    .put("ok", !allowed.isEmpty())
                    .put("tools", tools)
                    .put("allowedTools", new JsonArray(allowedNames))
                    .put("message", message);
        } catch (McpHttpClient.McpException e) {
            // Only McpException is turned into a message; other runtime errors propagate.
            return new JsonObject().put("ok", false).put("message", e.getMessage());
        }
    }

    // --- Internals ----------------------------------------------------------------------------------------------------

    private static String token(String projectId, String id) {
        try {
            String token = SecretStorageRoutes.getIntegrationKey(tokenAlias(id), projectId);
            // A missing token becomes an empty string and is then sent as an empty credential.
            return token == null ? "" : token.strip();
        } catch (IllegalArgumentException | IllegalAccessError e) {
            // A message mentioning "unlock" means the project's secrets are locked.
            boolean locked = e.getMessage() != null && e.getMessage().contains("unlock");
            // Both caught errors become an McpException, which test reports as a message instead
            // of a failure.
            throw new McpHttpClient.McpException(locked
                    ? "The project's secrets are locked: unlock them, then test again."
                    : "This MCP connection has no token yet: add it in the Peripheral settings, at the connection.");
        }
    }

    /** The version passed to the MCP handshake; `dev` when the package has none. */
    private static String josfVersion() {
        // Taken from the package's implementation version, which is absent when the classes run
        // outside a packaged build.
        String version = McpConnections.class.getPackage().getImplementationVersion();
        return version == null ? "dev" : version;
    }

    private static String jiraCloudUrl(String url) {
        String value = blankTo(url, JIRA_CLOUD_URL);
        // Example: the v2 URL maps to v1, a blank or null URL maps to v1, and any other URL is
        // returned stripped.
        return JIRA_CLOUD_URL_V2.equals(value) ? JIRA_CLOUD_URL : value;
    }

    private static String blankTo(String value, String fallback) {
        // A non-blank value is returned stripped, so stored URLs lose surrounding spaces.
        return value == null || value.isBlank() ? fallback : value.strip();
    }

    private static Path file(String projectId) {
        // Gives the settings directory under the project's root, with FILE inside it.
        return PeripheralStorage.projectRoot(projectId).resolve("settings").resolve(FILE);
    }
}
