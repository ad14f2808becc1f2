package josf.peripheral.actionset;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import josf.peripheral.PeripheralStorage;

/**
 * The action set registry of a project: built-in templates, own templates and
 * the project preferences.
 *
 * <p>From outside this class an action set is a {@link JsonObject}; the file
 * layout is hidden behind it.
 *
 * <pre>
 * {projectRoot}/settings/action-sets.json            → the preferences
 * {projectRoot}/settings/action-set-templates/       → the templates, one file each
 *   (built in: classpath peripheral-action-set-templates/)</pre>
 */
public final class ActionSetStore {

    /** Built-in templates start with {@code josf:} — the id cannot clash with an own template id. */
    public static final String BUILT_IN_PREFIX = "josf:";

    /** The built-in template used when the preferences give no usable choice. */
    public static final String DEFAULT_TEMPLATE_ID = "josf:default";

    private static final String BUILT_IN_FOLDER = "peripheral-action-set-templates/";

    /**
     * Loaded once when the class is initialised; a failure there makes every use of this class
     * fail.
     */
    private static final Map<String, JsonObject> BUILT_IN = loadBuiltIn();

    private ActionSetStore() {
    }

    // ── Preferences ──────────────────────────────────────────────────────────

    private static Path preferencesFile(String projectId) {
        return PeripheralStorage.projectRoot(projectId).resolve("settings").resolve("action-sets.json");
    }

    /**
     * The project preferences, or {@code null} when the project has never been
     * touched (follow the default).
     *
     * <p>The preferences have the same shape as a test case's choice: either
     * {@code {"templateRef": …}} or {@code {"selection": …}}. The file wraps one
     * of those under a {@code preferences} key.
     */
    public static JsonObject readPreferences(String projectId) throws IOException {
        Path file = preferencesFile(projectId);
        if (!Files.exists(file)) {
            return null;
        }
        // A file without a preferences key, or with a null one, also reads as null, the same as a
        // project never touched.
        return new JsonObject(Files.readString(file, StandardCharsets.UTF_8)).getJsonObject("preferences");
    }

    /**
     * Store the preferences. {@code preferences} is a whole choice container
     * like the one on a test case — a {@code null} means "no preferences yet".
     */
    public static void writePreferences(String projectId, JsonObject preferences) throws IOException {
        Path file = preferencesFile(projectId);
        Files.createDirectories(file.getParent());
        // The whole file is replaced; a null is written as "preferences": null and read back as
        // null.
        Files.writeString(file, new JsonObject().put("preferences", preferences).encodePrettily(), StandardCharsets.UTF_8);
    }

    // ── Template collection ──────────────────────────────────────────────────

    private static Path templatesFolder(String projectId) {
        return PeripheralStorage.projectRoot(projectId).resolve("settings").resolve("action-set-templates");
    }

    /** Whether an id names a built-in template (hence read-only). */
    public static boolean isBuiltIn(String templateId) {
        // A null id is never built in.
        return templateId != null && templateId.startsWith(BUILT_IN_PREFIX);
    }

    /**
     * The template of one id, or {@code null} when there is none. A built-in
     * template is returned as a copy.
     */
    public static JsonObject template(String projectId, String templateId) throws IOException {
        if (templateId == null) {
            return null;
        }
        if (isBuiltIn(templateId)) {
            JsonObject builtIn = BUILT_IN.get(templateId);
            // An unknown id with the prefix is null and never looked up in the project folder, so
            // an own file cannot stand in for a built-in. The copy keeps callers' puts out of the
            // shared map.
            return builtIn == null ? null : builtIn.copy().put("builtIn", true);
        }
        Path folder = templatesFolder(projectId).normalize();
        // Normalising before the parent check rejects ids that would leave the folder, e.g. "../x"
        // or "a/b".
        Path file = folder.resolve(templateId + ".json").normalize();
        // Only files directly inside the templates folder count as templates.
        if (!folder.equals(file.getParent()) || !Files.exists(file)) {
            return null;
        }
        return new JsonObject(Files.readString(file, StandardCharsets.UTF_8)).put("builtIn", false);
    }

    /** All templates: the built-in ones first, then the own ones in name-order. */
    public static List<JsonObject> templates(String projectId) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        // Built-ins keep the order of index.json.
        BUILT_IN.values().forEach(t -> result.add(t.copy().put("builtIn", true)));
        Path folder = templatesFolder(projectId);
        if (Files.isDirectory(folder)) {
            List<JsonObject> own = new ArrayList<>();
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                    own.add(new JsonObject(Files.readString(file, StandardCharsets.UTF_8)).put("builtIn", false));
                }
            }
            // Sorting ignores case; a template without a name sorts as "" and so comes first.
            own.sort((a, b) -> a.getString("name", "").compareToIgnoreCase(b.getString("name", "")));
            result.addAll(own);
        }
        return result;
    }

    /** Create an own template; the file name follows the id, not the name. */
    public static JsonObject createTemplate(String projectId, String name, JsonObject selection) throws IOException {
        // Names must be unique ignoring case and surrounding blanks, across built-in and own
        // templates alike.
        requireUniqueName(projectId, name, null);
        // The "t-" prefix keeps own ids from ever starting with the built-in prefix.
        String id = "t-" + UUID.randomUUID().toString().substring(0, 8);
        return save(projectId, id, name, selection);
    }

    /** Change name and/or selection of an own template. */
    public static JsonObject updateTemplate(String projectId, String templateId, String name, JsonObject selection)
            throws IOException {
        if (isBuiltIn(templateId)) {
            throw new BuiltInTemplateException();
        }
        // Existence is checked before the name, so an unknown id reports itself rather than a name
        // clash.
        if (template(projectId, templateId) == null) {
            throw new IllegalArgumentException("Unknown action set template: " + templateId);
        }
        // Passing the own id lets a template keep its name or change only its case.
        requireUniqueName(projectId, name, templateId);
        // The file is rewritten from these fields only; updatedAt is refreshed and any other
        // stored field is dropped.
        return save(projectId, templateId, name, selection);
    }

    /**
     * Delete an own template. Test cases that pointed to it lose their choice
     * and so follow the preferences; preferences that pointed to it get the
     * template's selection instead, so they keep the same content without the
     * template.
     */
    public static void deleteTemplate(String projectId, String templateId) throws IOException {
        if (isBuiltIn(templateId)) {
            throw new BuiltInTemplateException();
        }
        // Read before anything changes, so its selection is still at hand for the preferences
        // below.
        JsonObject template = template(projectId, templateId);
        if (template == null) {
            throw new IllegalArgumentException("Unknown action set template: " + templateId);
        }
        // References are cleared first and the file deleted last, so a failure midway leaves the
        // template still there for whatever still points to it.
        for (Path file : peripheralTestCaseFiles(projectId)) {
            JsonObject testCase = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
            JsonObject actionSet = testCase.getJsonObject("actionSet");
            if (actionSet != null && templateId.equals(actionSet.getString("templateRef"))) {
                // The key stays with a null value, which resolves as "follow the preferences".
                testCase.putNull("actionSet");
                Files.writeString(file, testCase.encodePrettily(), StandardCharsets.UTF_8);
            }
        }
        JsonObject preferences = readPreferences(projectId);
        if (preferences != null && templateId.equals(preferences.getString("templateRef"))) {
            writePreferences(projectId, new JsonObject().put("selection", template.getJsonObject("selection")));
        }
        // The id already passed the folder check in template(), so this file is directly in the
        // templates folder.
        Files.deleteIfExists(templatesFolder(projectId).resolve(templateId + ".json"));
    }

    /**
     * Who points to a template: the test cases and the preferences.
     *
     * @return {@code {"count": n, "peripheralTestCases": [{id,title,path},…],
     *         "preferences": bool}}
     */
    public static JsonObject references(String projectId, String templateId) throws IOException {
        JsonArray testCases = new JsonArray();
        Path root = PeripheralStorage.peripheralRoot(projectId);
        for (Path file : peripheralTestCaseFiles(projectId)) {
            JsonObject testCase = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
            JsonObject actionSet = testCase.getJsonObject("actionSet");
            if (actionSet != null && templateId.equals(actionSet.getString("templateRef"))) {
                testCases.add(new JsonObject()
                        .put("id", testCase.getString("id"))
                        .put("title", testCase.getString("title"))
                        .put("path", root.relativize(file.getParent()).toString()));
            }
        }
        JsonObject preferences = readPreferences(projectId);
        // The preferences are reported apart and not included in the count.
        boolean byPreferences = preferences != null && templateId.equals(preferences.getString("templateRef"));
        return new JsonObject()
                .put("count", testCases.size())
                .put("peripheralTestCases", testCases)
                .put("preferences", byPreferences);
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private static JsonObject save(String projectId, String id, String name, JsonObject selection) throws IOException {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("A template needs a name.");
        }
        JsonObject template = new JsonObject()
                .put("id", id)
                .put("name", name.strip())
                .put("selection", selection == null ? new JsonObject() : selection)
                .put("updatedAt", Instant.now().toString());
        Path folder = templatesFolder(projectId);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(id + ".json"), template.encodePrettily(), StandardCharsets.UTF_8);
        // builtIn is added after writing, so the file never holds the flag; readers add it.
        return template.put("builtIn", false);
    }

    private static void requireUniqueName(String projectId, String name, String ownId) throws IOException {
        for (JsonObject existing : templates(projectId)) {
            if (existing.getString("name", "").equalsIgnoreCase(name == null ? "" : name.strip())
                    && !existing.getString("id").equals(ownId)) {
                throw new IllegalArgumentException("An action set template named '" + name + "' already exists.");
            }
        }
    }

    private static List<Path> peripheralTestCaseFiles(String projectId) throws IOException {
        Path root = PeripheralStorage.peripheralRoot(projectId);
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(root)) {
            // Test cases are found at any depth below the peripheral root.
            return files.filter(p -> p.getFileName().toString().equals("peripheral-test-case.json")).toList();
        }
    }

    private static Map<String, JsonObject> loadBuiltIn() {
        Map<String, JsonObject> templates = new LinkedHashMap<>();
        try {
            JsonArray index = new JsonArray(resource(BUILT_IN_FOLDER + "index.json"));
            for (Object name : index) {
                JsonObject template = new JsonObject(resource(BUILT_IN_FOLDER + name));
                // Keyed by each template's own id, not its file name; a later file with an id
                // already seen replaces the earlier one in its original position.
                templates.put(template.getString("id"), template);
            }
            return templates;
        } catch (Exception e) {
            // The built-in templates are part of the module — their absence is a
            // broken installation, not a runtime condition the caller can handle.
            throw new IllegalStateException("The built-in action set templates could not be loaded", e);
        }
    }

    private static String resource(String path) throws IOException {
        try (InputStream in = ActionSetStore.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Resource not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Thrown for changing or deleting a built-in template. */
    public static class BuiltInTemplateException extends IllegalArgumentException {
        public BuiltInTemplateException() {
            super("Built-in action set templates are read-only.");
        }
    }
}
