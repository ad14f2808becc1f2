/*
 * Keeps Peripheral test cases as directories under a project's peripheral root, each identified by
 * a peripheral-test-case.json file, inside plain folders that group them. Deleted test cases and
 * folders are moved into a trash directory, not removed. Folder arguments are resolved through
 * folder(), which keeps them inside the root and out of trash, and run ids go through runDir(), so
 * the other methods can build paths from them. The run methods read files under a test case's
 * runs/<runId> directory and merge them with test-case-wide markings, proposals and interventions
 * into JSON views.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

final class PeripheralTestCases {
    /**
     * folder() rejects any path whose first segment is this name and folders() skips its subtree,
     * so deleted items never appear as folders.
     */
    static final String TRASH = "trash";
    /**
     * A line-per-event JSON log inside each run directory, read by prompts() and runLog().
     */
    static final String RUN_LOG = "run-log.jsonl";
    /**
     * A JSON array of per-test-case inputs inside a run directory, read by inputs(); a run may
     * lack it.
     */
    static final String TEST_CASE_INPUTS = "testcase-inputs.json";

    /**
     * A 36-character alphabet; newId() draws 10 characters from it, giving 36^10 (about 3.7e15)
     * possible ids.
     */
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * SecureRandom is thread-safe, so one shared instance serves concurrent callers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private PeripheralTestCases() {}

    /**
     * A blank title is rejected before anything touches the disk; the new directory is named by a
     * fresh id and placed under the validated folder.
     */
    static JsonObject create(String projectId, String folder, String title) throws IOException {
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("A Peripheral test case needs a title.");
        }
        String id = newId();
        Path dir = folder(projectId, folder).resolve(id);
        // createDirectories also creates missing parent folders, so naming a folder that does not
        // exist yet works.
        Files.createDirectories(dir);
        JsonObject testCase = new JsonObject()
                .put("id", id)
                .put("title", title.strip())
                .put("tags", new JsonArray())
                .put("goal", "")
                .put("guardrails", "")
                .put("guardrailTemplateIds", new JsonArray())
                .putNull("praLevel")
                .put("testPlan", new JsonArray())
                .putNull("actionSet")
                .put("data", new JsonArray())
                .put("requirements", new JsonObject()
                        .put("text", "")
                        .put("fileIds", new JsonArray())
                        .put("tickets", new JsonArray()))
                .put("settings", new JsonObject()
                        .putNull("maxAttemptsPerStep")
                        .putNull("maxFailedAttemptsPerTestCase"));
        // The stored file gets empty defaults for every field, so later reads find each key
        // present.
        write(dir, testCase);
        // path is added only after writing, so it is never stored; it is recomputed from the
        // location on every read and save.
        return testCase.put("path", relative(projectId, dir));
    }

    static JsonObject read(String projectId, String id) throws IOException {
        // The file is read as stored and passed through TextOrLines.normalize before path is
        // added.
        Path dir = PeripheralStorage.findTestCaseDir(projectId, id);
        return TextOrLines.normalize(new JsonObject(Files.readString(
                dir.resolve("peripheral-test-case.json"), StandardCharsets.UTF_8)))
                .put("path", relative(projectId, dir));
    }

    static JsonObject save(String projectId, String id, JsonObject body) throws IOException {
        Path dir = PeripheralStorage.findTestCaseDir(projectId, id);
        // The body is copied so the caller's object is left untouched, and id is forced from the
        // parameter so a body cannot rename the test case.
        JsonObject testCase = TextOrLines.normalize(body.copy().put("id", id));
        // path describes the location and is never written to the file.
        testCase.remove("path");
        // Withdrawn marking ids come with the save but are not stored in the test case.
        JsonArray withdrawn = testCase.getJsonArray("withdrawnMarkingIds", new JsonArray());
        testCase.remove("withdrawnMarkingIds");
        // Renumbering happens before the write, so the stored plan is ordered 1..n and every item
        // has an id and source.
        renumber(testCase.getJsonArray("testPlan", new JsonArray()));
        write(dir, testCase);
        // Ids are collected after renumbering, so ids just filled in are included when proposals
        // are marked accepted.
        List<String> planIds = new ArrayList<>();
        testCase.getJsonArray("testPlan", new JsonArray())
                .forEach(p -> planIds.add(((JsonObject) p).getString("id")));
        TestPlanProposals.markAccepted(dir, planIds);
        // Withdrawals run only after the test case is written; an unknown marking id throws
        // IllegalArgumentException, which is swallowed so one stale id cannot fail the save, while
        // IOException still propagates.
        for (Object markingId : withdrawn) {
            try {
                Markings.withdraw(dir, String.valueOf(markingId));
            } catch (IllegalArgumentException ignore) {
                // unknown marking ids are skipped
            }
        }
        return testCase.put("path", relative(projectId, dir));
    }

    /**
     * The directory is moved into trash as id plus a millisecond suffix, for example abc-<millis>,
     * so deleting a later test case with the same id cannot clash with an earlier one.
     */
    static void delete(String projectId, String id) throws IOException {
        Path dir = PeripheralStorage.findTestCaseDir(projectId, id);
        Path trash = PeripheralStorage.peripheralRoot(projectId).resolve(TRASH);
        Files.createDirectories(trash);
        Files.move(dir, trash.resolve(id + "-" + System.currentTimeMillis()));
    }

    static JsonObject move(String projectId, String id, String folder) throws IOException {
        Path dir = PeripheralStorage.findTestCaseDir(projectId, id);
        // The target folder is validated by folder(), so a test case cannot be moved outside the
        // root or into trash.
        Path target = folder(projectId, folder);
        Files.createDirectories(target);
        // The directory keeps its id as its name; Files.move without options throws if the target
        // already holds that name.
        Path moved = Files.move(dir, target.resolve(id));
        return new JsonObject().put("id", id).put("path", relative(projectId, moved));
    }

    /**
     * Only peripheral-test-case.json is copied, read raw without normalizing; runs and other
     * support files of the original are not carried over.
     */
    static JsonObject duplicate(String projectId, String id, String title) throws IOException {
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("A Peripheral test case needs a title.");
        }
        Path dir = PeripheralStorage.findTestCaseDir(projectId, id);
        JsonObject copy = new JsonObject(Files.readString(
                dir.resolve("peripheral-test-case.json"), StandardCharsets.UTF_8));
        String newId = newId();
        Path target = dir.getParent().resolve(newId);   // next to the original
        Files.createDirectories(target);
        // Only id and title differ from the original; every other field is copied as stored.
        copy.put("id", newId).put("title", title.strip());
        write(target, copy);
        return copy.put("path", relative(projectId, target));
    }

    static String moveFolder(String projectId, String folder, String target, String name)
            throws IOException {
        // Delegates to the root-based overload, which works on any root path.
        return moveFolder(PeripheralStorage.peripheralRoot(projectId), folder, target, name);
    }

    static String moveFolder(Path root, String folder, String target, String name) throws IOException {
        Path dir = folder(root, folder);
        // Rejects the root itself, anything that is not a directory, and a test case directory, so
        // only grouping folders can be moved.
        if (dir.equals(root) || !Files.isDirectory(dir)
                || Files.exists(dir.resolve("peripheral-test-case.json"))) {
            throw new IllegalArgumentException("Not a folder: " + folder);
        }
        // A missing or blank name keeps the folder's current name.
        String newName = name == null || name.isBlank() ? dir.getFileName().toString() : name.strip();
        // Normalizing resolves any ".." in the name, so the containment checks below see the real
        // destination.
        Path destination = folder(root, target).resolve(newName).normalize();
        // Path.startsWith compares whole segments; moving folder a into target a/b gives a/b/a,
        // which starts with a and is rejected, while a sibling ab is not affected.
        if (!destination.startsWith(root) || destination.startsWith(dir)) {
            throw new IllegalArgumentException("A folder cannot be moved into itself.");
        }
        if (Files.exists(destination)) {
            throw new IllegalArgumentException("The folder already exists: " + root.relativize(destination));
        }
        // The target folder need not exist beforehand; its parents are created here.
        Files.createDirectories(destination.getParent());
        // Returns the folder's new path relative to the root.
        return root.relativize(Files.move(dir, destination)).toString();
    }

    static void deleteFolder(String projectId, String folder) throws IOException {
        deleteFolder(PeripheralStorage.peripheralRoot(projectId), folder);
    }

    /**
     * Everything inside the folder, test cases included, goes to trash with it, under the folder's
     * name plus a millisecond suffix.
     */
    static void deleteFolder(Path root, String folder) throws IOException {
        Path dir = folder(root, folder);
        // The empty or null folder resolves to the root, which is refused here so the whole tree
        // cannot be trashed.
        if (dir.equals(root) || !Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Not a folder: " + folder);
        }
        Path trash = root.resolve(TRASH);
        Files.createDirectories(trash);
        Files.move(dir, trash.resolve(dir.getFileName() + "-" + System.currentTimeMillis()));
    }

    /**
     * Returns root-relative folder paths; a missing root gives an empty array.
     */
    static JsonArray folders(String projectId) throws IOException {
        Path root = PeripheralStorage.peripheralRoot(projectId);
        JsonArray result = new JsonArray();
        if (!Files.isDirectory(root)) {
            return result;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Paths are sorted so the list comes out in a stable order, and collected with toList
            // while the walk stream is still open inside the try.
            for (Path dir : paths.filter(Files::isDirectory).filter(d -> !d.equals(root)).sorted().toList()) {
                Path rel = root.relativize(dir);
                // Skips the trash subtree, any directory below a test case (such as runs), and
                // test case directories themselves.
                if (rel.getName(0).toString().equals(TRASH) || isInsideTestCase(dir, root)
                        || Files.exists(dir.resolve("peripheral-test-case.json"))) {
                    continue;   // a test case's support directory is not a folder
                }
                result.add(rel.toString());
            }
        }
        return result;
    }

    static String createFolder(String projectId, String folder) throws IOException {
        // createDirectories does not fail on an existing directory, so creating a folder twice is
        // harmless.
        Path dir = folder(projectId, folder);
        Files.createDirectories(dir);
        return relative(projectId, dir);
    }

    /** The test case's runs, in descending run id order. */
    static JsonArray runs(String projectId, String id) throws IOException {
        // Run ids are directory names, compared as plain strings.
        Path testCaseDir = PeripheralStorage.findTestCaseDir(projectId, id);
        Path runs = testCaseDir.resolve("runs");
        JsonArray result = new JsonArray();
        if (!Files.isDirectory(runs)) {
            return result;
        }
        // Markings are read once for the test case and reused for every run.
        JsonArray markings = Markings.read(testCaseDir);
        try (Stream<Path> dirs = Files.list(runs)) {
            for (Path dir : dirs.filter(Files::isDirectory)
                    .sorted(Comparator.comparing((Path d) -> d.getFileName().toString()).reversed())
                    .toList()) {
                Path runFile = dir.resolve("run.json");
                // A run directory without run.json is skipped rather than failing the whole list.
                if (!Files.exists(runFile)) {
                    continue;
                }
                JsonObject run = new JsonObject(Files.readString(runFile, StandardCharsets.UTF_8));
                JsonArray lessons = KnowledgeChanges.read(dir);
                result.add(new JsonObject()
                        .put("runId", dir.getFileName().toString())
                        .put("status", run.getString("status"))
                        .put("startedAt", run.getString("startedAt"))
                        .put("finishedAt", run.getString("finishedAt"))
                        .put("pinned", run.getBoolean("pinned", false))
                        .put("testCases", withMarkings(run.getJsonArray("testCases"), markings,
                                dir.getFileName().toString()))
                        .put("usage", run.getJsonObject("usage", new JsonObject())
                                .getJsonObject("total"))
                        .put("lessons", lessons == null ? null : lessons.size()));
            }
        }
        return result;
    }

    /** One run, with its plan snapshot, proposals, interventions, detours, markings, review and lessons. */
    static JsonObject report(String projectId, String id, String runId) throws IOException {
        // run.json must exist, since reading it throws otherwise; snapshot.json is optional and
        // defaults to an empty object.
        Path testCaseDir = PeripheralStorage.findTestCaseDir(projectId, id);
        Path runDir = runDir(testCaseDir, runId);
        JsonObject run = new JsonObject(Files.readString(runDir.resolve("run.json"), StandardCharsets.UTF_8));
        Path snapshotFile = runDir.resolve("snapshot.json");
        JsonObject snapshot = Files.exists(snapshotFile)
                ? new JsonObject(Files.readString(snapshotFile, StandardCharsets.UTF_8)) : new JsonObject();
        JsonArray proposals = new JsonArray();
        // Proposals and interventions are stored per test case, so each list is filtered down to
        // entries carrying this run id.
        for (Object item : TestPlanProposals.read(testCaseDir)) {
            if (runId.equals(((JsonObject) item).getString("runId"))) {
                proposals.add(item);
            }
        }
        JsonArray interventions = new JsonArray();
        for (Object item : Interventions.read(testCaseDir)) {
            if (runId.equals(((JsonObject) item).getString("runId"))) {
                interventions.add(item);
            }
        }
        JsonArray detours = new JsonArray();
        JsonObject promotedTo = new JsonObject();
        Path testcases = runDir.resolve("testcases");
        if (Files.isDirectory(testcases)) {
            try (Stream<Path> files = Files.list(testcases)) {
                // Files are sorted so detours come out in file-name order; each detour is copied
                // and tagged with its generated test case's title.
                for (Path file : files.sorted().toList()) {
                    JsonObject generated = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
                    for (Object detour : generated.getJsonArray("detours", new JsonArray())) {
                        detours.add(((JsonObject) detour).copy()
                                .put("testCaseTitle", generated.getString("title")));
                    }
                    JsonArray paths = generated.getJsonArray("promotedTo");
                    if (paths != null && !paths.isEmpty()) {
                        // The key is the file name with a trailing .json removed, for example
                        // 3.json gives "3", which is matched below against String.valueOf(index).
                        promotedTo.put(file.getFileName().toString().replaceFirst("\\.json$", ""), paths);
                    }
                }
            }
        }
        JsonArray markings = Markings.read(testCaseDir);
        JsonArray testCasesWithMarkings = withMarkings(run.getJsonArray("testCases"), markings, runId);
        // Attach the promotion targets, keyed by the test case's index.
        for (Object item : testCasesWithMarkings) {
            // Entries without an index get no promotedTo.
            if (item instanceof JsonObject testCase && testCase.getValue("index") != null) {
                JsonArray paths = promotedTo.getJsonArray(String.valueOf(testCase.getValue("index")));
                if (paths != null) {
                    testCase.put("promotedTo", paths);
                }
            }
        }
        // The run's test cases are replaced by the marked copies before the whole run object is
        // returned.
        run.put("testCases", testCasesWithMarkings);
        return new JsonObject()
                .put("run", run)
                .put("testPlan", snapshot.getJsonArray("testPlan", new JsonArray()))
                .put("proposals", proposals)
                .put("interventions", interventions)
                .put("detours", detours)
                .put("markings", Markings.list(testCaseDir, runId))
                .put("review", RunReview.read(runDir))
                .put("lessons", KnowledgeChanges.read(runDir));
    }

    /**
     * The execution inputs recorded in the run's snapshot, flagged where the sources
     * have changed since. A run without recorded inputs reports them as unavailable.
     */
    static JsonObject inputs(String projectId, String id, String runId) throws IOException {
        Path testCaseDir = PeripheralStorage.findTestCaseDir(projectId, id);
        Path snapshotFile = runDir(testCaseDir, runId).resolve("snapshot.json");
        // A missing snapshot and a snapshot without inputs both lead to the unavailable answer
        // instead of an exception.
        JsonArray inputs = Files.exists(snapshotFile)
                ? new JsonObject(Files.readString(snapshotFile, StandardCharsets.UTF_8)).getJsonArray("inputs")
                : null;
        if (inputs == null) {
            return new JsonObject()
                    .put("available", false)
                    .put("reason", "This run is from before the execution inputs were recorded; "
                            + "the prompt as sent shows what it got.");
        }
        // the case may have changed since the run: flag the changed fingerprints
        Map<String, String> current;
        try {
            // The current source hashes are computed from the test case as it is now, to be
            // compared with the fingerprints recorded in the snapshot.
            current = InputManifest.sourceHashes(projectId, testCaseDir,
                    PeripheralStorage.readTestCase(testCaseDir),
                    PeripheralStorage.readSettings(projectId).getRequirementsMaxChars());
        } catch (IOException | RuntimeException e) {
            current = Map.of();   // current sources unreadable; flag nothing
        }
        // per-test-case inputs; empty when none were recorded
        Path perTestCase = runDir(testCaseDir, runId).resolve(TEST_CASE_INPUTS);
        JsonArray testCases = Files.exists(perTestCase)
                ? new JsonArray(Files.readString(perTestCase, StandardCharsets.UTF_8))
                : new JsonArray();
        return new JsonObject()
                .put("available", true)
                .put("inputs", InputManifest.withChangedSince(inputs, current))
                .put("testCases", testCases);
    }

    /** The run's preprompts and the first prompt of each session. */
    static JsonObject prompts(String projectId, String id, String runId) throws IOException {
        Path runDir = runDir(PeripheralStorage.findTestCaseDir(projectId, id), runId);
        JsonObject preprompts = new JsonObject();
        // Both role keys are always present, holding null when a preprompt file is missing.
        for (String role : List.of("orchestrator", "subagent")) {
            Path file = runDir.resolve("preprompt-" + role + ".txt");
            preprompts.put(role, Files.exists(file)
                    ? Files.readString(file, StandardCharsets.UTF_8) : null);
        }
        JsonArray prompts = new JsonArray();
        Path log = runDir.resolve(RUN_LOG);
        if (Files.exists(log)) {
            Set<String> seen = new HashSet<>();
            // The log is streamed line by line, so a long log is not loaded whole.
            try (Stream<String> lines = Files.lines(log, StandardCharsets.UTF_8)) {
                for (String line : (Iterable<String>) lines::iterator) {
                    if (!line.contains("\"prompt\"")) {
                        continue;   // skip parsing lines that cannot be prompts
                    }
                    JsonObject event = new JsonObject(line);
                    String session = event.getString("session");
                    // The set keeps only the first prompt of each session; two prompt events for
                    // session s1 yield one entry, and events without a session are dropped.
                    if ("prompt".equals(event.getString("type")) && session != null && seen.add(session)) {
                        prompts.add(new JsonObject()
                                .put("session", session)
                                .put("ts", event.getString("ts"))
                                .put("text", event.getString("text")));
                    }
                }
            }
        }
        return new JsonObject().put("preprompts", preprompts).put("prompts", prompts);
    }

    static JsonObject runLog(String projectId, String id, String runId, int from) throws IOException {
        Path file = runDir(PeripheralStorage.findTestCaseDir(projectId, id), runId).resolve(RUN_LOG);
        // A negative start is clamped, so from = -5 reads from 0; the two limits are passed to
        // RunLog.read as they stand.
        return new RunLog(file).read(Math.max(0, from), 500, 4000);
    }

    /** Sets the run's pinned flag, also on the execution if it is still running. */
    static void pin(String projectId, String id, String runId, boolean pinned) throws IOException {
        // run.json is updated on disk first, then the in-memory execution with this run id, if one
        // is found, gets the same flag.
        Path runFile = runDir(PeripheralStorage.findTestCaseDir(projectId, id), runId).resolve("run.json");
        JsonObject run = new JsonObject(Files.readString(runFile, StandardCharsets.UTF_8)).put("pinned", pinned);
        Files.writeString(runFile, run.encodePrettily(), StandardCharsets.UTF_8);
        PeripheralExecution running = PeripheralExecutionManager.get(runId);
        if (running != null) {
            running.setPinned(pinned);
        }
    }

    /** Sets "no action needed" on a finding. */
    static JsonObject review(String projectId, String id, String runId, int index, boolean noActionNeeded)
            throws IOException {
        // The run id is validated through runDir before RunReview updates the finding at index.
        return RunReview.setNoActionNeeded(
                runDir(PeripheralStorage.findTestCaseDir(projectId, id), runId), index, noActionNeeded);
    }

    /** Adds a guardrail from a finding. */
    static JsonObject addReviewGuardrail(String projectId, String id, String runId, int index, String text)
            throws IOException {
        // Same run validation as review(); RunReview turns the finding at index into a guardrail
        // with the given text.
        return RunReview.addGuardrail(
                runDir(PeripheralStorage.findTestCaseDir(projectId, id), runId), index, text);
    }

    /** Stamp onto each test case whether it has been marked, and as what. */
    private static JsonArray withMarkings(JsonArray testCases, JsonArray markings, String runId) {
        JsonArray result = new JsonArray();
        // A run without testCases yields an empty array, and each entry is copied so the run
        // object's own entries are not changed.
        for (Object item : testCases == null ? new JsonArray() : testCases) {
            JsonObject testCase = ((JsonObject) item).copy();
            JsonObject marking = Markings.find(markings, runId,
                    testCase.getInteger("index", -1), testCase.getInteger("continuation", 0));
            // Only the marking's id and kind are exposed, or null when the test case has no
            // marking.
            testCase.put("marking", marking == null ? null : new JsonObject()
                    .put("id", marking.getString("id"))
                    .put("kind", marking.getString("kind")));
            result.add(testCase);
        }
        return result;
    }

    /** A run id must name an existing run directory of this test case. */
    private static Path runDir(Path testCaseDir, String runId) {
        // Letters, digits and hyphens only, so ids such as ../x or a/b are refused before any path
        // is built.
        if (runId == null || !runId.matches("[A-Za-z0-9-]+")) {
            throw new IllegalArgumentException("Invalid run id.");
        }
        Path dir = testCaseDir.resolve("runs").resolve(runId);
        // The run must already exist; an unknown id gives IllegalArgumentException rather than a
        // missing-file error later.
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Unknown run: " + runId);
        }
        return dir;
    }

    static Path folder(String projectId, String folder) {
        return folder(PeripheralStorage.peripheralRoot(projectId), folder);
    }

    static Path folder(Path peripheralRoot, String folder) {
        Path root = peripheralRoot.normalize();
        // Null or empty resolves to the root itself, and normalizing collapses "..", so a/../../x
        // lands outside the root and is refused.
        Path dir = root.resolve(folder == null ? "" : folder).normalize();
        // Also refuses trash and anything under it; the root itself passes, and the callers that
        // must not act on it check for it separately.
        if (!dir.startsWith(root) || (!dir.equals(root) && root.relativize(dir).getName(0).toString().equals(TRASH))) {
            throw new IllegalArgumentException("Invalid folder: " + folder);
        }
        return dir;
    }

    /** A support folder sits inside a test case; it is plumbing, not a folder. */
    private static boolean isInsideTestCase(Path dir, Path root) {
        // Walks the ancestors up to but not including the root, not the directory itself; for
        // root/f/abc/runs/r1 it finds abc's test case file and returns true.
        for (Path p = dir.getParent(); p != null && p.startsWith(root) && !p.equals(root); p = p.getParent()) {
            if (Files.exists(p.resolve("peripheral-test-case.json"))) {
                return true;
            }
        }
        return false;
    }

    private static void renumber(JsonArray plan) {
        List<JsonObject> items = new ArrayList<>();
        plan.forEach(p -> items.add((JsonObject) p));
        // Items without an order sort last; List.sort is stable, so ties keep their current order.
        // Orders 5, missing, 2 become 2, 3, 1.
        items.sort(Comparator.comparingInt(p -> p.getInteger("order", Integer.MAX_VALUE)));
        for (int i = 0; i < items.size(); i++) {
            // The sorted objects are the same instances held in the plan, so put changes them
            // directly.
            JsonObject item = items.get(i).put("order", i + 1);
            // fill in a missing id and source
            if (item.getString("id") == null) {
                item.put("id", TestPlanProposals.newId());
            }
            if (item.getString("source") == null) {
                item.put("source", "tester");
            }
        }
        // The array is refilled in place so the test case object that holds it sees the new order.
        plan.clear();
        items.forEach(plan::add);
    }

    private static void write(Path dir, JsonObject testCase) throws IOException {
        // The whole file is overwritten with pretty-printed UTF-8 JSON.
        Files.writeString(dir.resolve("peripheral-test-case.json"), testCase.encodePrettily(), StandardCharsets.UTF_8);
    }

    private static String relative(String projectId, Path dir) {
        // Paths are reported relative to the peripheral root, in the platform's separator.
        return PeripheralStorage.peripheralRoot(projectId).relativize(dir).toString();
    }

    /**
     * Each call draws 10 random characters from ID_CHARS.
     */
    private static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }
}
