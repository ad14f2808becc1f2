package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import josf.ai.gpt.tools.ProjectKnowledgeTool;
import josf.peripheral.actionset.ActionCatalog;
import josf.peripheral.actionset.ActionSetResolver;
import josf.util.Logger;

/**
 * Describes the inputs handed to the executing agents: one JSON entry per
 * input with its roles, size, content and link.
 *
 * Each entry also carries a SHA-256 {@code sourceHash} of the live input and,
 * on delta builds ({@link #withChangedSince}), a {@code changedSince} flag -
 * so a stored manifest shows which inputs changed since.
 */
final class InputManifest {

  /**
   * Hash failures are logged at debug level only, so a missing sourceHash shows up in the data and
   * not in the error log.
   */
  private static final Logger LOG = Logger.getLogger(InputManifest.class);

  // Content states of a manifest entry.
  static final String SENT = "sent";
  static final String EMPTY = "empty";
  static final String CUT = "cut";
  static final String PARTIAL = "partial";
  static final String SEARCH_ONLY = "searchOnly";
  static final String NOT_SENT = "notSent";

  // The project knowledge files, hashed one by one.
  static final List<String> KNOWLEDGE_FILES = List.of("AGENTS.md", "memory.md", "glossary.md");

  private final JsonArray entries = new JsonArray();
  private final Map<String, String> sourceHashes;

  InputManifest(Map<String, String> sourceHashes) {
    this.sourceHashes = sourceHashes;
  }

  InputManifest add(String key, String group, String label, String orchestrator, String subagent,
                    String summary, Object content) {
    return add(key, group, label, orchestrator, subagent, summary, content, null);
  }

  /**
   * The {@code link} addresses the content elsewhere, e.g. a data source;
   * it may be {@code null}.
   */
  InputManifest add(String key, String group, String label, String orchestrator, String subagent,
                    String summary, Object content, JsonObject link) {
    // The char count is taken from this text. Null content counts as 0, and non-String content is
    // measured by its String.valueOf form, e.g. the encoded JSON of a JsonObject.
    String text = content == null ? "" : content instanceof String s ? s : String.valueOf(content);
    entries.add(new JsonObject()
        .put("key", key)
        .put("group", group)
        .put("label", label)
        .put("roles", new JsonObject().put("orchestrator", orchestrator).put("subagent", subagent))
        .put("summary", summary)
        // The size of the content in characters.
        .put("chars", text.length())
        .put("sourceHash", sourceHashes.get(key))
        .put("content", content)
        .put("link", link));
    return this;
  }

  JsonArray toJson() {
    // Returns a copy, so changes made by the caller do not reach this manifest's entries.
    return entries.copy();
  }

  // A present, non-blank text is sent, anything else is empty.
  static String sentOrEmpty(String text) {
    return text != null && !text.isBlank() ? SENT : EMPTY;
  }

  // ---------------------------------------------------------------------
  // Source hashing
  // ---------------------------------------------------------------------

  /**
   * The SHA-256 hashes of the checkable manifest inputs, keyed by input key.
   * A hash that cannot be formed stays absent.
   */
  static Map<String, String> sourceHashes(String projectId, Path testCaseDir, PeripheralTestCase input,
                                          int requirementsMaxChars) {
    Map<String, String> hashes = new LinkedHashMap<>();
    // Notices of the resolution calls are irrelevant here.
    List<String> ignored = new ArrayList<>();
    hash(hashes, "goal", input::getGoal);
    hash(hashes, "testPlan", () -> {
      Map<String, JsonObject> templates = StepTemplates.byId(projectId);
      JsonArray plan = new JsonArray();
      plan.add(new JsonObject().put("baseSteps",
          LogicalSteps.render(LogicalSteps.lines(input.getBaseSteps(), templates, ignored, "B"))));
      for (PeripheralTestCase.PlannedTestCase planned : input.getTestPlan()) {
        plan.add(new JsonObject()
            .put("id", planned.getId())
            .put("title", planned.getTitle())
            .put("purpose", planned.getPurpose())
            .put("rationale", planned.getRationale())
            .put("order", planned.getOrder())
            .put("withoutBaseSteps", planned.isWithoutBaseSteps())
            .put("steps", LogicalSteps.render(LogicalSteps.lines(
                planned.getSteps(), templates, ignored))));
      }
      // The base steps and all planned cases go into one string, so a change to any step, order or
      // flag changes the single testPlan hash.
      return plan.encode();
    });
    hash(hashes, "guardrails", () -> InputStore.resolveGuardrails(
        projectId, input.getGuardrails(), input.getGuardrailTemplateIds(), ignored).encode());
    hash(hashes, "praLevel", () -> {
      JsonObject level = InputStore.resolvePraLevel(projectId, input.getPraLevel(), ignored);
      // A missing level is hashed as the empty string, so it compares as unchanged with any other
      // unresolved level.
      return level == null ? null : level.encode();
    });
    // Requirements text plus the set of linked tickets.
    hash(hashes, "requirements", () -> {
      PeripheralTestCase.Requirements requirements = input.getRequirements();
      JsonArray tickets = new JsonArray();
      if (requirements != null) {
        // Each ticket becomes "connectionId|key". The list is appended after the text, so adding
        // or removing a ticket changes the hash even when the text is the same.
        requirements.getTickets().forEach(t -> tickets.add(t.getConnectionId() + "|" + t.getKey()));
      }
      return RequirementsText.build(
          requirements == null ? null : requirements.getText(),
          requirements == null ? null : requirements.getFileIds(),
          PeripheralStorage.projectRoot(projectId).resolve("file-repository"),
          requirementsMaxChars, ignored) + tickets.encode();
    });
    // The resolved form of the selected data sources.
    hash(hashes, "dataSources", () -> DataSources.resolve(projectId,
        input.getData(), ignored).toJson().encode());
    hash(hashes, "actionSet", () -> ActionSetResolver.resolve(projectId,
        input.getActionSet() == null ? null : new JsonObject(input.getActionSet()),
        ActionCatalog.installed()).toJson().encode());
    // The marked report spans.
    hash(hashes, "markings", () -> Markings.read(testCaseDir).encode());
    // The selected application-specific tools.
    hash(hashes, "applicationTools", () -> String.valueOf(input.getApplicationTools()));
    // The recorded interventions.
    hash(hashes, "interventions", () -> Interventions.read(testCaseDir).encode());
    // The proposals that are not in the test plan yet.
    hash(hashes, "testPlanProposals",
        () -> new JsonArray(new ArrayList<>(TestPlanProposals.notInPlan(testCaseDir))).encode());
    // Each project knowledge file separately.
    for (String file : KNOWLEDGE_FILES) {
      // One key per file, e.g. "knowledge:memory.md", so changedSince can point to the single file
      // that changed.
      hash(hashes, "knowledge:" + file, () -> ProjectKnowledgeTool.read(projectId, file));
    }
    // The id of the latest run summary.
    hash(hashes, "lastRunSummary", () -> {
      LastRunSummary.Summary last = LastRunSummary.find(testCaseDir, null);
      // Only the run id is hashed: a newer run changes the hash, but a rewritten summary of the
      // same run does not.
      return last == null ? null : last.runId();
    });
    return hashes;
  }

  /**
   * Adds a {@code changedSince} field per entry on delta builds: {@code true}
   * if the stored hash differs from the current one, {@code false} if
   * identical, {@code null} if either hash is missing.
   */
  static JsonArray withChangedSince(JsonArray inputs, Map<String, String> current) {
    JsonArray result = new JsonArray();
    for (Object item : inputs) {
      // Each entry is copied, so the stored manifest passed in is left unchanged.
      JsonObject entry = ((JsonObject) item).copy();
      String then = entry.getString("sourceHash");
      String now = current.get(entry.getString("key"));
      entry.put("changedSince",
          then != null && now != null ? !Objects.equals(then, now) : null);
      result.add(entry);
    }
    return result;
  }

  /**
   * A null value is hashed like the empty string, so "no value" and "empty value" compare as
   * equal. An exception leaves the key out of the map instead of failing the whole manifest.
   */
  private static void hash(Map<String, String> hashes, String key,
                           Callable<String> source) {
    try {
      String value = source.call();
      hashes.put(key, sha256(value == null ? "" : value));
    } catch (Exception e) {
      // No hash: the key stays absent; the cause goes to the debug log.
      LOG.debug("No source hash for input " + key + ": " + e.getMessage());
    }
  }

  static String sha256(String text) {
    try {
      // Lowercase hex, always 64 characters for a SHA-256 digest.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // SHA-256 is mandatory on every JVM
    }
  }
}
