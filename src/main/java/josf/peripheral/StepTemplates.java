/*
 * Stores step templates as one pretty-printed JSON file per template, named after its id, under
 * the project's settings/step-templates folder. Reads go through list, byId and get, and each
 * template they return carries a computed "parameters" array that LogicalSteps derives from the
 * template's texts; the array is never written to disk. save turns its step input into stripped,
 * non-blank texts and rejects ids that have no file yet, which is why create first writes a
 * placeholder file and then calls save. usages and usageCounts scan every test case for rows whose
 * templateId matches, and delete rewrites test-case files to drop or inline those rows before
 * removing the template file.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * A reusable sub-sequence of test steps.
 */
final class StepTemplates {

    private StepTemplates() {
    }

    /**
     * Place key for a test case's base steps: it takes the place of a planned test case id in
     * usages entries and in the "testCaseId|place" keys of delete's copyAt set.
     */
    static final String BASE_PLACE = "base";

    private static Path folder(String projectId) {
        return PeripheralStorage.projectRoot(projectId).resolve("settings").resolve("step-templates");
    }

    static List<JsonObject> list(String projectId) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        Path folder = folder(projectId);
        // A missing folder means no templates exist yet, so an empty list is returned instead of
        // letting Files.list throw.
        if (!Files.isDirectory(folder)) return result;
        // The stream is closed by try-with-resources; only files ending in ".json" are read, and
        // one unparsable file aborts the whole listing.
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList())
                result.add(withParameters(new JsonObject(Files.readString(file, StandardCharsets.UTF_8))));
        }
        // Sorts case-insensitively by name, with a missing name treated as "", so "alpha" comes
        // before "Beta" and unnamed templates come first.
        result.sort((a, b) -> a.getString("name", "").compareToIgnoreCase(b.getString("name", "")));
        return result;
    }

    /**
     * Any IO or parse failure is swallowed, and the map is then empty because list throws before
     * any entry is put; if two files share an id, the later one by name wins.
     */
    static Map<String, JsonObject> byId(String projectId) {
        Map<String, JsonObject> result = new LinkedHashMap<>();
        try {
            list(projectId).forEach(t -> result.put(t.getString("id"), t));
        } catch (IOException | RuntimeException ignored) {
        }
        return result;
    }

    static JsonObject get(String projectId, String id) throws IOException {
        // Ids must match [\w-]+ (letters, digits, underscore or hyphen); null ids and ids with
        // other characters, such as '.' or '/', are treated as unknown and give null.
        Path file = id == null || !id.matches("[\\w-]+") ? null : folder(projectId).resolve(id + ".json");
        return file == null || !Files.isRegularFile(file) ? null
                : withParameters(new JsonObject(Files.readString(file, StandardCharsets.UTF_8)));
    }

    static JsonObject save(String projectId, String id, String name, JsonArray steps) throws IOException {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("A step template needs a name.");
        // With an id, save only updates an existing template; a null id creates a new one.
        if (id != null && get(projectId, id) == null)
            throw new IllegalArgumentException("Unknown step template: " + id);
        JsonArray texts = new JsonArray();
        // A step may be an object with "text" or any other value turned into a string, so
        // [{"text":" Open app "}, "", 5] becomes ["Open app", "5"]; null steps mean an empty list.
        for (Object step : steps == null ? new JsonArray() : steps) {
            String text = step instanceof JsonObject object ? object.getString("text", "") : String.valueOf(step);
            if (!text.isBlank()) texts.add(text.strip());
        }
        // New ids look like "st-" plus the first 8 characters of a random UUID, for example
        // "st-1a2b3c4d", and these always pass get's id pattern.
        String templateId = id != null ? id : "st-" + UUID.randomUUID().toString().substring(0, 8);
        // The file is rewritten with only these four fields, so any other fields in an earlier
        // version of the file are dropped.
        JsonObject template = new JsonObject().put("id", templateId).put("name", name.strip())
                .put("steps", texts).put("updatedAt", Instant.now().toString());
        Files.createDirectories(folder(projectId));
        Files.writeString(folder(projectId).resolve(templateId + ".json"), template.encodePrettily(),
                StandardCharsets.UTF_8);
        // Parameters are added after the file is written, so they appear only in the returned
        // object.
        return withParameters(template);
    }

    /**
     * Writes an empty template under a new id, then fills it in through {@link #save}.
     */
    static JsonObject create(String projectId, String id, String name, JsonArray steps)
            throws IOException {
        // The placeholder file exists so that save's existence check accepts the new id; save then
        // overwrites it with the full content.
        if (id == null || !id.matches("[\\w-]+") || get(projectId, id) != null)
            throw new IllegalArgumentException("A new step template needs a new id.");
        Files.createDirectories(folder(projectId));
        Files.writeString(folder(projectId).resolve(id + ".json"),
                new JsonObject().put("id", id).put("name", name).put("steps", new JsonArray()).encode(),
                StandardCharsets.UTF_8);
        return save(projectId, id, name, steps);
    }

    /**
     * Gives one entry per step list (base steps or a planned test case) that uses the template,
     * with its row count; a null id throws.
     */
    static JsonArray usages(String projectId, String id) throws IOException {
        JsonArray result = new JsonArray();
        for (PeripheralTestCase testCase : PeripheralStorage.readAllTestCases(projectId)) {
            long baseRows = testCase.getBaseSteps().stream()
                    .filter(s -> id.equals(s.getTemplateId())).count();
            // For example, base steps holding two rows of the template produce a "rows": 2 entry
            // under BASE_PLACE.
            if (baseRows > 0)
                result.add(new JsonObject().put("peripheralId", testCase.getId())
                        .put("title", testCase.getTitle()).put("plannedTestCaseId", BASE_PLACE)
                        .put("plannedTitle", "Base steps / preconditions").put("rows", baseRows));

            // Each planned test case is checked on its own, so one test case can yield several
            // entries.
            for (PeripheralTestCase.PlannedTestCase planned : testCase.getTestPlan()) {
                long rows = planned.getSteps().stream()
                        .filter(s -> id.equals(s.getTemplateId())).count();
                if (rows > 0)
                    result.add(new JsonObject().put("peripheralId", testCase.getId())
                            .put("title", testCase.getTitle()).put("plannedTestCaseId", planned.getId())
                            .put("plannedTitle", planned.getTitle()).put("rows", rows));
            }
        }
        return result;
    }

    /**
     * Counts, per template, the step lists (base steps or planned test cases) that use it, not rows.
     */
    static Map<String, Integer> usageCounts(String projectId) throws IOException {
        // Templates with no usage are absent from the map rather than mapped to zero.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (PeripheralTestCase testCase : PeripheralStorage.readAllTestCases(projectId)) {
            // distinct makes a step list count once however many rows use the template: A twice in
            // base steps and once in one plan entry gives A = 2.
            testCase.getBaseSteps().stream().map(PeripheralTestCase.LogicalStep::getTemplateId)
                    .filter(t -> t != null).distinct().forEach(t -> counts.merge(t, 1, Integer::sum));
            for (PeripheralTestCase.PlannedTestCase planned : testCase.getTestPlan())
                planned.getSteps().stream().map(PeripheralTestCase.LogicalStep::getTemplateId)
                        .filter(t -> t != null).distinct().forEach(t -> counts.merge(t, 1, Integer::sum));
        }
        return counts;
    }

    /**
     * Returns null when no step refers to the template, so the caller can skip the list. Otherwise
     * it returns a new array without those rows or, when copy is set, with each such row replaced
     * by the template's texts filled with that row's values.
     */
    private static JsonArray withoutTemplate(JsonArray steps, String id, JsonObject template,
                                             boolean copy) {
        if (steps.stream().noneMatch(s -> s instanceof JsonObject jsonStep
                && id.equals(jsonStep.getString("templateId")))) return null;
        JsonArray kept = new JsonArray();
        for (Object stepItem : steps) {
            // Every element must be a JSON object here; any other value throws ClassCastException.
            JsonObject step = (JsonObject) stepItem;
            if (!id.equals(step.getString("templateId"))) {
                kept.add(step);
                continue;
            }
            if (copy) {
                Map<String, String> values = new LinkedHashMap<>();
                // Values are turned into strings, so {"count": 3} gives "count" → "3"; a row
                // without "values" fills with an empty map.
                step.getJsonObject("values", new JsonObject())
                        .forEach(e -> values.put(e.getKey(), String.valueOf(e.getValue())));
                // Inlined steps carry only "text", so they no longer refer to the template.
                LogicalSteps.texts(template).forEach(text -> kept.add(new JsonObject()
                        .put("text", LogicalSteps.fill(text, values))));
            }
        }
        return kept;
    }

    /**
     * copyAt holds "testCaseId|place" keys whose rows are inlined instead of dropped. Returns the
     * number of step lists changed, not the number of test cases.
     */
    static int delete(String projectId, String id, java.util.Set<String> copyAt) throws IOException {
        // The template is loaded before its file is deleted so its texts are still available for
        // inlining.
        JsonObject template = get(projectId, id);
        if (template == null) throw new IllegalArgumentException("Unknown step template: " + id);
        int changed = 0;
        for (PeripheralTestCase testCase : PeripheralStorage.readAllTestCases(projectId)) {
            Path file = PeripheralStorage.findTestCaseDir(projectId, testCase.getId())
                    .resolve("peripheral-test-case.json");
            // The raw peripheral-test-case.json is edited instead of the model objects;
            // readAllTestCases only supplies the ids.
            JsonObject json = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
            boolean touched = false;
            JsonArray base = withoutTemplate(json.getJsonArray("baseSteps", new JsonArray()),
                    id, template, copyAt.contains(testCase.getId() + "|" + BASE_PLACE));
            if (base != null) {
                json.put("baseSteps", base);
                touched = true;
                changed++;
            }
            for (Object item : json.getJsonArray("testPlan", new JsonArray())) {
                // planned is updated in place so that writing json carries its new steps.
                JsonObject planned = (JsonObject) item;
                JsonArray kept = withoutTemplate(planned.getJsonArray("steps", new JsonArray()),
                        id, template, copyAt.contains(testCase.getId() + "|" + planned.getString("id")));
                if (kept == null) continue;
                planned.put("steps", kept);
                touched = true;
                changed++;
            }
            // A test-case file is rewritten only when one of its lists changed.
            if (touched)
                Files.writeString(file, json.encodePrettily(), StandardCharsets.UTF_8);
        }
        // The template file is removed last, so if an earlier write throws, the template still
        // exists.
        Files.deleteIfExists(folder(projectId).resolve(id + ".json"));
        return changed;
    }

    /**
     * Mutates and returns the given object; the parameter collection from LogicalSteps is copied
     * into a JsonArray.
     */
    private static JsonObject withParameters(JsonObject template) {
        return template.put("parameters", new JsonArray(new ArrayList<>(
                LogicalSteps.parameters(LogicalSteps.texts(template)))));
    }
}
