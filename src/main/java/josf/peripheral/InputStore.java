/*
 * Keeps the PRA settings and the guardrail templates as JSON files in the settings folder under
 * the project root. Reading the PRA settings falls back to a built-in standard set while no file
 * exists. Writes check the data first, then replace whole files. The resolve methods serve input
 * building: a missing level or template does not fail the call but adds a line to the caller's
 * notices list and is replaced or skipped.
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
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Persistence of the project-wide standard inputs:
 * <ul>
 *   <li>PRA settings ({@code settings/pra.json}): the levels with their
 *       rules text plus the default level.</li>
 *   <li>Guardrail templates ({@code settings/guardrail-templates/<id>.json}):
 *       reusable guardrail texts, combined with the free text of a test
 *       case.</li>
 * </ul>
 */
final class InputStore {

  private InputStore() {
  }

  // ---------------------------------------------------------------------
  // PRA settings
  // ---------------------------------------------------------------------

  private static Path praFile(String projectId) {
    return PeripheralStorage.projectRoot(projectId).resolve("settings").resolve("pra.json");
  }

  /**
   * The file content is returned as parsed, with no checks; an unreadable file raises an
   * IOException, and malformed JSON raises a DecodeException.
   */
  static JsonObject readPra(String projectId) throws IOException {
    Path file = praFile(projectId);
    if (!Files.exists(file)) {
      return standardPra();
    }
    return new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
  }

  /** The standard PRA levels, used while no settings file exists. */
  static JsonObject standardPra() {
    JsonArray levels = new JsonArray()
        .add(level("low", "Low",
            "A failure in production does little harm. Test narrowly: the happy path that proves the test goal, nothing more."))
        .add(level("medium", "Medium",
            "A failure in production is a nuisance for users. Test the happy path and also the important side paths and non-happy flows."))
        .add(level("high", "High",
            "A failure in production does real harm. Test the happy path and many unhappy flows: wrong input, missing data, refused actions, other roles."))
        .add(level("extreme", "Extreme",
            "A failure in production is unacceptable. Make many test cases on this test goal, covering every path and every field down to its field type: empty, too long, wrong format, boundaries."));
    // The default "medium" matches one of the four ids, so resolvePraLevel always finds a fallback
    // while the standard set is in use. The standard flag is not stored: writePra removes it.
    return new JsonObject().put("defaultLevel", "medium").put("levels", levels).put("standard", true);
  }

  private static JsonObject level(String id, String name, String rules) {
    return new JsonObject().put("id", id).put("name", name).put("rules", rules);
  }

  static JsonObject writePra(String projectId, JsonObject pra) throws IOException {
    // The copy leaves the caller's object unchanged when standard is removed.
    pra = pra.copy();
    pra.remove("standard"); // marks the standard suggestion, not a stored field
    JsonArray levels = pra.getJsonArray("levels", new JsonArray());
    String defaultLevel = pra.getString("defaultLevel");
    // A null default skips the check. A non-null default must match the id of an object entry in
    // levels; when levels is missing, the list is empty and any default fails. Example: levels low
    // and high with default "medium" throws, which the routes turn into 422.
    if (defaultLevel != null && levels.stream().noneMatch(l -> l instanceof JsonObject level
        && defaultLevel.equals(level.getString("id")))) {
      throw new IllegalArgumentException(
          "The default PRA level '" + defaultLevel + "' is not one of the levels.");
    }
    Path file = praFile(projectId);
    Files.createDirectories(file.getParent());
    Files.writeString(file, pra.encodePrettily(), StandardCharsets.UTF_8);
    return pra;
  }

  /**
   * Resolves the chosen level; if it no longer exists, the default level
   * takes its place with a notice. Without a matching default level the
   * result is {@code null}.
   */
  static JsonObject resolvePraLevel(String projectId, String levelId,
                                    List<String> notices) throws IOException {
    // Example: levelId "gone" with default "medium" gives the medium level, viaDefault true, and a
    // notice. A null levelId uses the default without a notice. The found level is copied before
    // viaDefault is set, so the object read from settings stays unchanged.
    JsonObject pra = readPra(projectId);
    JsonObject chosen = level(pra, levelId);
    if (chosen != null) {
      return chosen.copy().put("viaDefault", false);
    }
    if (levelId != null) {
      notices.add("PRA level '" + levelId + "' no longer exists; the default level is used.");
    }
    JsonObject fallback = level(pra, pra.getString("defaultLevel"));
    return fallback == null ? null : fallback.copy().put("viaDefault", true);
  }

  /**
   * A null id matches nothing; with duplicate ids the first match in the levels array wins.
   */
  private static JsonObject level(JsonObject pra, String id) {
    if (id == null) {
      return null;
    }
    for (Object item : pra.getJsonArray("levels", new JsonArray())) {
      if (item instanceof JsonObject level && id.equals(level.getString("id"))) {
        return level;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------
  // Guardrail templates
  // ---------------------------------------------------------------------

  private static Path templatesFolder(String projectId) {
    return PeripheralStorage.projectRoot(projectId).resolve("settings").resolve("guardrail-templates");
  }

  static List<JsonObject> guardrailTemplates(String projectId) throws IOException {
    List<JsonObject> result = new ArrayList<>();
    Path folder = templatesFolder(projectId);
    // A project with no templates folder yet has no templates, so the list is empty and no error
    // is raised.
    if (!Files.isDirectory(folder)) {
      return result;
    }
    try (Stream<Path> files = Files.list(folder)) {
      for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
        result.add(new JsonObject(Files.readString(file, StandardCharsets.UTF_8)));
      }
    }
    // The sort ignores case, and a template without a name sorts as an empty name, so it comes
    // first.
    result.sort((a, b) -> a.getString("name", "").compareToIgnoreCase(b.getString("name", "")));
    return result;
  }

  /** Template by id, {@code null} if it does not exist or the id is not a plain file name. */
  static JsonObject guardrailTemplate(String projectId, String id) throws IOException {
    // An id containing "/" or ".." is treated as unknown, so save, update and delete, which all
    // use this lookup, reject it as well.
    if (id == null || id.contains("/") || id.contains("..")) {
      return null;
    }
    Path file = templatesFolder(projectId).resolve(id + ".json");
    return Files.exists(file) ? new JsonObject(Files.readString(file, StandardCharsets.UTF_8)) : null;
  }

  /** Creates (id == null) or overwrites an existing template. */
  static JsonObject saveGuardrailTemplate(String projectId, String id, String name,
                                          String text) throws IOException {
    if (name == null || name.isBlank()) {
      throw new IllegalArgumentException("A guardrail template needs a name.");
    }
    // A new id is "g-" followed by the first eight characters of a random UUID.
    String templateId = id != null ? id : "g-" + UUID.randomUUID().toString().substring(0, 8);
    // An update needs a template that already exists; otherwise the call fails instead of creating
    // a file under the given id.
    if (id != null && guardrailTemplate(projectId, id) == null) {
      throw new IllegalArgumentException("Unknown guardrail template: " + id);
    }
    // The whole file is replaced with these four fields only: the name is stripped, a null text is
    // stored as an empty string, and updatedAt is set again on each save.
    JsonObject template = new JsonObject()
        .put("id", templateId)
        .put("name", name.strip())
        .put("text", text == null ? "" : text)
        .put("updatedAt", Instant.now().toString());
    Path folder = templatesFolder(projectId);
    Files.createDirectories(folder);
    Files.writeString(folder.resolve(templateId + ".json"), template.encodePrettily(), StandardCharsets.UTF_8);
    return template;
  }

  static void deleteGuardrailTemplate(String projectId, String id) throws IOException {
    // The same lookup as on read, so an unknown id or one that is not a plain file name throws
    // before any file is touched.
    if (guardrailTemplate(projectId, id) == null) {
      throw new IllegalArgumentException("Unknown guardrail template: " + id);
    }
    Files.delete(templatesFolder(projectId).resolve(id + ".json"));
  }

  /**
   * Combines the guardrail free text and the selected templates into one
   * text; templates that no longer exist are skipped with a notice.
   */
  static JsonObject resolveGuardrails(String projectId, String freeText,
                                      List<String> templateIds, List<String> notices) throws IOException {
    JsonArray templates = new JsonArray();
    // The combined text starts with the stripped free text. A newline is added only when earlier
    // text exists, so template texts are joined one per line. Example: free text "A" with
    // templates "B" and "C" gives "A\nB\nC"; blank free text with template "B" gives "B".
    StringBuilder text = new StringBuilder(freeText == null ? "" : freeText.strip());
    // A null list of template ids counts as empty; a duplicate id is included once for each time
    // it appears.
    for (String id : templateIds == null ? List.<String>of() : templateIds) {
      JsonObject template = guardrailTemplate(projectId, id);
      if (template == null) {
        notices.add("Guardrail template '" + id + "' no longer exists; skipped.");
        continue;
      }
      templates.add(template.copy());
      if (!text.isEmpty()) {
        text.append("\n");
      }
      text.append(template.getString("text", "").strip());
    }
    // The text field keeps the free text unstripped, as given; only combined holds the joined,
    // stripped form.
    return new JsonObject()
        .put("text", freeText == null ? "" : freeText)
        .put("templates", templates)
        .put("combined", text.toString());
  }

}
