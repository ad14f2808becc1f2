package josf.ai.settings;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import josf.storage.workspace.AISettingsInterface;
import josf.storage.workspace.AbstractGPTSettings;
import josf.storage.workspace.ApiKeySettings;
import josf.storage.workspace.ProjectModel;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.security.SecretStorageRoutes;

import webApp.Starter;

/**
 * The LLM platforms one project can use, kept in the project's settings/ai-settings.json.
 * An API key is never written to that file; it lives in the project's secret storage.
 */
public final class ProjectAiSettings {

    public static final String FILE = "ai-settings.json";

    public record Stored(String defaultId, List<AISettingsInterface> settings) {

        /** The setting carrying this id, or null when the id is null or unknown. */
        public AISettingsInterface get(String id) {
            if (id == null) return null;
            return settings.stream().filter(s -> id.equals(s.getId())).findFirst().orElse(null);
        }
    }

    private ProjectAiSettings() {
    }

    /** Without a file, there is nothing configured — a project without an LLM is perfectly valid. */
    static Stored read(Path projectRoot) throws IOException {
        Path file = file(projectRoot);
        if (!Files.exists(file)) return new Stored(null, List.of());
        JsonObject json = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
        List<AISettingsInterface> settings = new ArrayList<>();
        // A missing settings array reads as none; each item must be a JSON object.
        for (Object item : json.getJsonArray("settings", new JsonArray())) settings.add(parse((JsonObject) item));
        return normalize(json.getString("defaultId"), settings);
    }

    static void write(Path projectRoot, Stored stored) throws IOException {
        JsonArray settings = new JsonArray();
        // Each setting goes through withoutKey, so the file never holds an apiKey.
        stored.settings().forEach(s -> settings.add(withoutKey(s)));
        JsonObject json = new JsonObject().put("defaultId", stored.defaultId()).put("settings", settings);
        // The settings folder is created on the first save.
        Files.createDirectories(file(projectRoot).getParent());
        Files.writeString(file(projectRoot), json.encodePrettily(), StandardCharsets.UTF_8);
    }

    /** Mints the missing ids and keeps the default pointing at a setting that exists. */
    static Stored normalize(String defaultId, List<AISettingsInterface> settings) {
        Set<String> ids = new HashSet<>();
        for (AISettingsInterface setting : settings) {
            // Only an AbstractGPTSettings can get a minted id; a blank id on any other type stays
            // and still counts in the duplicate check below.
            if ((setting.getId() == null || setting.getId().isBlank()) && setting instanceof AbstractGPTSettings s) {
                s.setId(UUID.randomUUID().toString());
            }
            if (!ids.add(setting.getId())) {
                throw new IllegalArgumentException("Two AI settings have the id " + setting.getId() + ".");
            }
        }
        // Example: defaultId "x" with settings [a, b] falls back to "a"; with no settings the
        // default is null.
        String effectiveDefault = ids.contains(defaultId)
            ? defaultId : settings.isEmpty() ? null : settings.get(0).getId();
        // The list is copied into an immutable one, so later changes to the caller's list do not
        // reach it.
        return new Stored(effectiveDefault, List.copyOf(settings));
    }

    /** The configured id when that setting still exists, otherwise the project default. */
    static String roleOrDefault(Stored stored, String configured) {
        // A null or removed configured id falls back to the default, which may itself be null.
        return stored.get(configured) != null ? configured : stored.defaultId();
    }

    static JsonObject withoutKey(AISettingsInterface setting) {
        try {
            // Serialising through Jackson then dropping apiKey keeps the key out of both the file
            // and every response.
            JsonObject json = new JsonObject(ObjectMapper.getMapper().writeValueAsString(setting));
            json.remove("apiKey");
            return json;
        } catch (IOException e) {
            throw new IllegalStateException("The AI setting " + setting.getId() + " cannot be written.", e);
        }
    }

    /** Jackson picks the concrete setting from the JSON. */
    private static AISettingsInterface parse(JsonObject json) {
        try {
            return ObjectMapper.getMapper().readValue(json.encode(), AISettingsInterface.class);
        } catch (IOException e) {
            // Any parse failure, not only an unknown platform, is reported with this message.
            throw new IllegalArgumentException("Unknown AI platform '" + json.getString("platform")
                + "'; use claude, azure_claude, openai, azure_openai or local_ollama.");
        }
    }

    private static Path file(Path projectRoot) {
        return projectRoot.resolve("settings").resolve(FILE);
    }

    // ---- the project store: the keys live in the project's secret storage ----

    public static Stored read(String projectId) throws IOException {
        return read(root(projectId));
    }

    public static boolean exists(String projectId, String id) {
        try {
            // Any failure, an unknown project included, counts as not existing.
            return read(projectId).get(id) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The setting actually used: the configured one when it is still there, the project default when
     * it was removed since, or null when neither remains.
     */
    public static String roleOrDefault(String projectId, String configured) throws IOException {
        return roleOrDefault(read(projectId), configured);
    }

    /** The configured setting with its key. Throws when the reader has not configured the role. */
    public static AISettingsInterface resolve(String projectId, String id) throws IOException {
        AISettingsInterface setting = read(projectId).get(id);
        if (setting == null) throw new IllegalArgumentException("No LLM platform configured.");
        // The list is parsed anew on each read, so setting the key here does not alter the stored
        // settings.
        if (setting instanceof ApiKeySettings keyed) keyed.setApiKey(key(projectId, setting));
        return setting;
    }

    /** The UI state: the whole list, without a single apiKey, and where the keys stand. */
    public static JsonObject describe(String projectId) throws IOException {
        Stored stored = read(projectId);
        String keystore = keystore(projectId);
        JsonArray settings = new JsonArray();
        for (AISettingsInterface setting : stored.settings()) {
            JsonObject json = withoutKey(setting).put("needsKey", setting instanceof ApiKeySettings);
            if (setting instanceof ApiKeySettings) {
                // With the secrets locked, hasKey is left out, since no key can be read.
                if ("unlocked".equals(keystore)) json.put("hasKey", hasKey(projectId, setting.getId()));
                // Without its keystore, no API key can exist — saying otherwise would be a lie.
                else if ("none".equals(keystore)) json.put("hasKey", false);
            }
            settings.add(json);
        }
        return new JsonObject()
            .put("defaultId", stored.defaultId())
            .put("keystore", keystore)
            .put("settings", settings);
    }

    /** Rewrites the whole list; a non-blank apiKey sent up is stored as the key itself. */
    public static JsonObject save(String projectId, JsonObject body) throws IOException {
        List<AISettingsInterface> settings = new ArrayList<>();
        for (Object item : body.getJsonArray("settings", new JsonArray())) {
            if (!(item instanceof JsonObject json)) {
                throw new IllegalArgumentException("Each AI setting is an object.");
            }
            AISettingsInterface setting = parse(json);
            if (setting.getModelName() == null || setting.getModelName().isBlank()) {
                throw new IllegalArgumentException("An AI setting needs a model.");
            }
            settings.add(setting);
        }
        // Validation and the duplicate-id check run before any key is stored, so a rejected save
        // changes nothing.
        Stored next = normalize(body.getString("defaultId"), settings);
        // The previous list is read before the write below, to know which settings were removed.
        Stored previous = read(projectId);

        // Every key first, then the removals, and the file last.
        List<ApiKeySettings> newKeys = next.settings().stream()
            .filter(ApiKeySettings.class::isInstance).map(ApiKeySettings.class::cast)
            .filter(s -> s.getApiKey() != null && !s.getApiKey().isBlank()).toList();
        // A keystore is demanded only when a key is sent; a list without new keys saves without a
        // project password.
        if (!newKeys.isEmpty()) {
            requireOpenKeystore(projectId);
            for (ApiKeySettings keyed : newKeys) {
                // Keys are stored under the id after normalize, so a freshly minted id gets its
                // key too; the key is stripped first.
                SecretStorageRoutes.updateIntegrationKey(alias(((AISettingsInterface) keyed).getId()),
                    keyed.getApiKey().strip().getBytes(StandardCharsets.UTF_8), projectId);
            }
        }
        // Keys are only removed when the secrets are unlocked; otherwise a removed setting's key
        // stays in the secret storage.
        if ("unlocked".equals(keystore(projectId))) {
            // An api key whose setting was deleted from the list is deleted from the secret storage too.
            for (AISettingsInterface old : previous.settings()) {
                if (next.get(old.getId()) == null && old instanceof ApiKeySettings) {
                    SecretStorageRoutes.deleteIntegrationKey(alias(old.getId()), projectId);
                }
            }
        }
        // The file is written last, so a failure while storing a key leaves the previous list in
        // place.
        write(root(projectId), next);
        return describe(projectId);
    }

    /** The one spelling of an AI key's alias in the project's secret storage, used by read and write. */
    static String alias(String id) {
        // Example: id "abc" becomes "__ai_abc__".
        return "__ai_" + id + "__";
    }

    private static String key(String projectId, AISettingsInterface setting) {
        String name = "The AI setting " + setting.getModelName();
        return switch (keystore(projectId)) {
            case "none" -> throw new IllegalArgumentException(name + " has no key yet: add it in the AI settings.");
            case "locked" -> throw new IllegalArgumentException(
                "The project's secrets are locked: unlock them, then try again.");
            default -> {
                try {
                    yield SecretStorageRoutes.getIntegrationKey(alias(setting.getId()), projectId).strip();
                } catch (IllegalArgumentException | IllegalAccessError e) {
                    throw new IllegalArgumentException(name + " has no key yet: add it in the AI settings.");
                }
            }
        };
    }

    private static boolean hasKey(String projectId, String id) {
        try {
            String key = SecretStorageRoutes.getIntegrationKey(alias(id), projectId);
            return key != null && !key.isBlank();
        } catch (IllegalArgumentException | IllegalAccessError e) {
            return false;
        }
    }

    private static void requireOpenKeystore(String projectId) {
        switch (keystore(projectId)) {
            case "none" -> throw new IllegalArgumentException(
                "The project needs a password before an AI key can be stored: set one in the project's secrets.");
            case "locked" -> throw new IllegalArgumentException(
                "The project's secrets are locked: unlock them, then save the key again.");
            default -> { }
        }
    }

    /** none: no password, no keystore · locked / unlocked: the project must be opened first. */
    private static String keystore(String projectId) {
        ProjectModel project = Starter.getWorkspace().getProject(projectId);
        // An unknown or unprotected project counts as "none".
        if (project != null && project.isProtected()) {
            return SecretStorageRoutes.isUnlocked(projectId) ? "unlocked" : "locked";
        }
        return "none";
    }

    private static Path root(String projectId) {
        josf.storage.workspace.ProjectModel project = Starter.getWorkspace().getProject(projectId);
        // An unknown project throws here, which the routes answer with 422.
        if (project == null) throw new IllegalArgumentException("Unknown project: " + projectId);
        return Paths.get(project.getLocation());
    }
}
