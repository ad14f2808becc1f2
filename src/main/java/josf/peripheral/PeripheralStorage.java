package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import josf.ai.gpt.ToolResultMasker;
import josf.peripheral.actionset.ActionCatalog;
import josf.util.ObjectMapper;

import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import webApp.Starter;

/**
 * Reads peripheral test cases and the test cases they generated out of the project folder.
 *
 * <p>Generated cases are stored in the runs of their peripheral test case.</p>
 */
public final class PeripheralStorage
{
  public static final String TEST_CASE_FILE = "peripheral-test-case.json";

  private PeripheralStorage() {}

  public static Path projectRoot(String projectId)
  {
    return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation()).normalize();
  }

  public static Path peripheralRoot(String projectId)
  {
    return projectRoot(projectId).resolve("peripheral");
  }

  public static List<JsonObject> listTestCases(String projectId) throws IOException
  {
    Path root = peripheralRoot(projectId);
    List<JsonObject> result = new ArrayList<>();
    if (!Files.isDirectory(root))
      return result;
    try (Stream<Path> files = Files.walk(root))
    {
      // Sorting by path gives a stable listing order.
      for (Path file : files.filter(p -> p.getFileName().toString().equals(TEST_CASE_FILE) && !inTrash(root, p)).sorted().toList())
      {
        PeripheralTestCase testCase = ObjectMapper.getMapper().readValue(file.toFile(), PeripheralTestCase.class);
        result.add(new JsonObject()
            .put("id", testCase.getId())
            .put("title", testCase.getTitle())
            .put("tags", new JsonArray(new ArrayList<>(testCase.getTags())))
            .put("path", root.relativize(file.getParent()).toString()));
      }
    }
    return result;
  }

  /** Every peripheral test case of the project, deleted ones excluded. */
  public static List<PeripheralTestCase> readAllTestCases(String projectId) throws IOException
  {
    Path root = peripheralRoot(projectId);
    List<PeripheralTestCase> result = new ArrayList<>();
    if (!Files.isDirectory(root))
      return result;
    try (Stream<Path> files = Files.walk(root))
    {
      for (Path file : files.filter(p -> p.getFileName().toString().equals(TEST_CASE_FILE) && !inTrash(root, p)).sorted().toList())
        result.add(ObjectMapper.getMapper().readValue(file.toFile(), PeripheralTestCase.class));
    }
    return result;
  }

  public static Path findTestCaseDir(String projectId, String peripheralId) throws IOException
  {
    Path root = peripheralRoot(projectId);
    if (Files.isDirectory(root))
    {
      try (Stream<Path> files = Files.walk(root))
      {
        // There is no sorting here, so with duplicate ids the first file the walk reaches wins.
        for (Path file : files.filter(p -> p.getFileName().toString().equals(TEST_CASE_FILE) && !inTrash(root, p)).toList())
        {
          PeripheralTestCase testCase = ObjectMapper.getMapper().readValue(file.toFile(), PeripheralTestCase.class);
          if (peripheralId.equals(testCase.getId()))
            return file.getParent();
        }
      }
    }
    // An unknown id throws instead of returning null.
    throw new IllegalArgumentException("Peripheral test case not found: " + peripheralId);
  }

  /** The id of the peripheral test case a generated run belongs to, or null if none does. */
  public static String peripheralIdOfRun(String projectId, String runId) throws IOException
  {
    Path root = peripheralRoot(projectId);
    // Rejecting "/" and ".." keeps runId a single name, so the resolve below stays inside each
    // runs folder.
    if (runId == null || runId.isBlank() || runId.contains("/") || runId.contains("..") || !Files.isDirectory(root))
      return null;
    try (Stream<Path> files = Files.walk(root))
    {
      for (Path file : files.filter(p -> p.getFileName().toString().equals(TEST_CASE_FILE) && !inTrash(root, p)).toList())
      {
        // The first peripheral case that owns a folder with this run id wins.
        if (Files.isDirectory(file.getParent().resolve("runs").resolve(runId)))
          return ObjectMapper.getMapper().readValue(file.toFile(), PeripheralTestCase.class).getId();
      }
    }
    return null;
  }

  private static boolean inTrash(Path root, Path file)
  {
    Path rel = root.relativize(file);
    // Only entries below a top-level "trash" folder are excluded; a file directly in the root is
    // not.
    return rel.getNameCount() > 1 && rel.getName(0).toString().equals("trash");
  }

  public static PeripheralTestCase readTestCase(Path testCaseDir) throws IOException
  {
    return ObjectMapper.getMapper().readValue(testCaseDir.resolve(TEST_CASE_FILE).toFile(), PeripheralTestCase.class);
  }

  /**
   * Promotes one generated test case of a run into the traditional test-case store as its own,
   * persisted test case.
   *
   * <p>Evidence about the generation (outcome, reason, detours, abort, variable values) is
   * dropped; step and execution results are cleared.</p>
   *
   * @param targetFolder folder below the project's traditional root; <code>null</code> places the
   *                     case next to its peripheral sources.
   * @return a JSON object with the new <code>id</code>, <code>title</code> and <code>path</code>
   */
  public static JsonObject promote(String projectId, String peripheralId, String runId, int index) throws IOException
  {
    return promote(projectId, peripheralId, runId, index, null);
  }

  public static JsonObject promote(String projectId, String peripheralId, String runId, int index, String targetFolder) throws IOException
  {
    // This reads without a continuation, so the run's base file is always the one promoted.
    JsonObject testCase = readGenerated(projectId, peripheralId, runId, index);
    if (testCase == null)
      throw new IllegalArgumentException("Generated test case " + index + " of run " + runId + " does not exist.");
    // Only a passed case or a finding is promoted
    String outcome = testCase.getString("outcome");
    // A missing outcome is rejected like any other outcome.
    if (!GeneratedTestCase.Outcome.PASSED.name().equals(outcome) && !GeneratedTestCase.Outcome.FINDING.name().equals(outcome))
      throw new IllegalArgumentException("Only a passed test case or a finding can be promoted.");

    // Strip the evidence that belongs to its generation
    testCase.remove("outcome");
    testCase.remove("outcomeReason");
    testCase.remove("detours");
    testCase.remove("abortCause");
    testCase.remove("plannedTestCaseId");
    testCase.remove("proposalId");
    testCase.remove("promotedTo");
    testCase.remove("groupTexts");
    testCase.remove("variables");

    // Drop the step ids and results, and remember the lineage instead
    Integer continuation = testCase.getInteger("continuation");
    testCase.remove("continuation");
    testCase.remove("continuedFrom");
    Object sources = testCase.remove("sources");
    clearResults(testCase.getJsonArray("steps"));

    // Bring the action ids in line with the installed action catalog
    ActionIds.correct(testCase, ActionCatalog.installed().tree());

    // Qualify the title with the peripheral test case's title
    Path testCaseDir = findTestCaseDir(projectId, peripheralId);
    String peripheralTitle = readTestCase(testCaseDir).getTitle();
    testCase.put("title", promotedTitle(peripheralTitle, testCase.getString("title")));

    String id = TraditionalTestCaseRoutes.newTestCaseId();
    JsonObject origin = new JsonObject().put("peripheralId", peripheralId).put("runId", runId).put("testCaseIndex", index);
    // A continuation of 0 is not recorded.
    if (continuation != null && continuation > 0)
      origin.put("continuation", continuation);
    // Sources are kept only when they form a non-empty array.
    if (sources instanceof JsonArray list && !list.isEmpty())
      origin.put("sources", list);
    testCase.put("id", id).put("origin", origin);

    Path traditional = projectRoot(projectId).resolve("traditional");
    // Without a target folder, the case keeps its source's position: a peripheral case in
    // peripheral/login/case1 lands below traditional/login.
    Path folder = targetFolder != null ? Path.of(targetFolder) : peripheralRoot(projectId).relativize(testCaseDir.getParent());
    // Normalizing before the prefix check means a target folder such as "../x" resolves outside
    // the traditional root and is rejected.
    Path target = traditional.resolve(folder).resolve(id).normalize();
    if (!target.startsWith(traditional))
      throw new IllegalArgumentException("Invalid target folder: " + targetFolder);
    Files.createDirectories(target);
    Files.writeString(target.resolve("test-case.json"), testCase.encodePrettily());
    // This path is relative to the traditional root and is the same value stored in promotedTo and
    // returned.
    String relativePath = folder.resolve(id).toString();
    recordPromotion(testCaseDir.resolve("runs").resolve(runId).resolve("testcases").resolve(index + ".json"),
        relativePath);
    return new JsonObject().put("id", id).put("title", testCase.getString("title")).put("path", relativePath);
  }

  /**
   * Remembers a promoted test case on the generated case it came from. Synchronized, so that two
   * concurrent promotions do not lose either reference in the read-modify-write.
   */
  static synchronized void recordPromotion(Path generatedFile, String path) throws IOException
  {
    // Read, append and write must stay together under the lock, or a concurrent promotion can
    // overwrite the other's entry.
    JsonObject generated = new JsonObject(Files.readString(generatedFile));
    generated.put("promotedTo", generated.getJsonArray("promotedTo", new JsonArray()).add(path));
    // Mask sensitive values before writing
    Files.writeString(generatedFile, ToolResultMasker.mask(generated.encodePrettily()));
  }

  /**
   * The title a promoted case gets: the peripheral's title as prefix, the case's own title
   * appended. A title equal to the prefix or already starting with it is left alone; without an
   * own title the prefix alone is used.
   */
  static String promotedTitle(String peripheralTitle, String title)
  {
    String prefix = promotedTitle(peripheralTitle);
    // Both titles are sanitized first, so the prefix comparisons see the cleaned forms.
    String own = promotedTitle(title);
    // For example, "Login" with "Wrong password" gives "Login - Wrong password", "login check" is
    // kept as it is, and a null own title gives "Login".
    if (peripheralTitle == null || peripheralTitle.isBlank() || own.equalsIgnoreCase(prefix)
        || own.toLowerCase().startsWith(prefix.toLowerCase() + " "))
      return own;
    return title != null && !title.isBlank() ? prefix + " - " + own : prefix;
  }

  /**
   * A title that is safe to store as a file name:
   * <ul>
   *   <li>":" becomes " - ";</li>
   *   <li>"/" and "\" – folder separators – become "-";</li>
   *   <li>"?" "*" "&lt;" "&gt;" "|" and quotes – invalid in Windows file names – are removed;</li>
   *   <li>"-" at start or end is stripped;</li>
   *   <li>an empty result becomes "Promoted test case".</li>
   * </ul>
   */
  static String promotedTitle(String title)
  {
    // For example, "Login: step 1/2?" becomes "Login - step 1-2".
    String safe = (title == null ? "" : title)
        .replaceAll("\\s*:\\s*", " - ")          // colons become dashes
        .replaceAll("[/\\\\]", "-")              // folder separators
        .replaceAll("[?*<>|\"]", "")             // characters invalid in Windows file names
        .replaceAll("\\s+", " ").strip();        // collapse whitespace
    // This repeats because stripping a dash can expose another one behind a space, as with "- -
    // x".
    while (safe.endsWith("-") || safe.startsWith("-"))
      safe = safe.replaceAll("^-+|-+$", "").strip();
    return safe.isEmpty() ? "Promoted test case" : safe;
  }

  /** Reads a generated test case, or null when such a case does not exist. */
  public static JsonObject readGenerated(String projectId, String peripheralId, String runId, int index) throws IOException
  {
    return readGenerated(projectId, peripheralId, runId, index, null);
  }

  /**
   * Reads a generated test case. Without <code>continuation</code> or when that continuation's
   * file does not exist, the run's base file is read; otherwise the continuation's own file.
   */
  public static JsonObject readGenerated(String projectId, String peripheralId, String runId, int index, Integer continuation) throws IOException
  {
    // The run id is limited to letters, digits and dashes before it becomes part of a path.
    if (!runId.matches("[A-Za-z0-9-]+"))
      throw new IllegalArgumentException("Invalid runId: " + runId);
    // In the peripheral test case's own run folder
    Path testCases = findTestCaseDir(projectId, peripheralId).resolve("runs").resolve(runId).resolve("testcases");
    Path file = testCases.resolve(index + ".json");
    // The continuation's file, such as "2.c1.json", is used only when it exists; otherwise
    // "2.json" is read.
    if (continuation != null && Files.exists(testCases.resolve(versionFileName(index, continuation))))
      file = testCases.resolve(versionFileName(index, continuation));
    if (!Files.exists(file))
      return null;
    JsonObject testCase = new JsonObject(Files.readString(file));
    StepComposite.apply(testCase.getJsonArray("steps"));
    return testCase;
  }

  /** Clears step and execution results recursively (see {@link #promote}). */
  private static void clearResults(JsonArray steps)
  {
    if (steps == null)
      return;
    for (Object item : steps)
      if (item instanceof JsonObject step)
      {
        // The result keys stay present as null, and the execution time is set to 0 rather than
        // removed.
        step.putNull("result").putNull("message").put("executionTimeMs", 0).putNull("executionTimestamp");
        step.remove("stepId");
        JsonObject group = step.getJsonObject("testStepGroup");
        if (group != null)
          clearResults(group.getJsonArray("testSteps"));
      }
  }

  private static Path settingsFile(String projectId)
  {
    return projectRoot(projectId).resolve("settings").resolve("peripheral.json");
  }

  public static PeripheralSettings readSettings(String projectId) throws IOException
  {
    Path file = settingsFile(projectId);
    // A missing file yields default settings without writing them.
    if (!Files.exists(file))
      return new PeripheralSettings();
    return ObjectMapper.getMapper().readValue(file.toFile(), PeripheralSettings.class);
  }

  public static void writeSettings(String projectId, PeripheralSettings settings) throws IOException
  {
    Path file = settingsFile(projectId);
    Files.createDirectories(file.getParent());
    ObjectMapper.getMapper().writerWithDefaultPrettyPrinter().writeValue(file.toFile(), settings);
  }

  /** Prunes runs and, when a project is given, deletes their recordings too. */
  public static void pruneRuns(String projectId, Path testCaseDir, int keep) throws IOException
  {
    List<String> pruned = pruneRuns(testCaseDir, keep);
    // With a null project, the recordings of pruned runs are left in place.
    if (projectId != null)
      RecordingStore.deleteRuns(projectId, pruned);
  }

  /** A continuation's own file name next to the run's base file. */
  static String versionFileName(int index, int continuation)
  {
    return index + ".c" + continuation + ".json";
  }

  /**
   * Prunes the oldest unpinned runs of a peripheral test case, leaving <code>keep - 1</code> of
   * them. Pinned and live runs are never pruned. Returns the names of the removed runs.
   */
  public static List<String> pruneRuns(Path testCaseDir, int keep) throws IOException
  {
    Path runs = testCaseDir.resolve("runs");
    List<String> deleted = new ArrayList<>();
    if (!Files.isDirectory(runs))
      return deleted;
    List<Path> unpinned;
    try (Stream<Path> dirs = Files.list(runs))
    {
      unpinned = dirs.filter(Files::isDirectory)
          .filter(dir -> !isPinned(dir))
          // A live run's folder is still being written to
          .filter(dir -> !PeripheralExecutionManager.isLive(dir.getFileName().toString()))
          .sorted(Comparator.comparing(dir -> dir.getFileName().toString()))
          .toList();
    }
    // With keep 3 and five unpinned runs, i goes from 0 to 2, so the three oldest are removed and
    // two remain. When keep exceeds the number of unpinned runs, nothing is removed.
    for (int i = 0; i < unpinned.size() - (keep - 1); i++)
    {
      deleteRecursively(unpinned.get(i));
      deleted.add(unpinned.get(i).getFileName().toString());
    }
    return deleted;
  }

  private static boolean isPinned(Path runDir)
  {
    try
    {
      Path runFile = runDir.resolve("run.json");
      return Files.exists(runFile) && new JsonObject(Files.readString(runFile)).getBoolean("pinned", false);
    }
    catch (Exception e)
    {
      // An unreadable or malformed run.json counts as unpinned, so such a run can be pruned.
      return false;
    }
  }

  private static void deleteRecursively(Path dir) throws IOException
  {
    try (Stream<Path> paths = Files.walk(dir))
    {
      // Reverse path order lists every entry before its parent folder, so each folder is already
      // empty when it is deleted.
      for (Path path : paths.sorted(Comparator.reverseOrder()).toList())
        Files.delete(path);
    }
  }
}
