/*
 * Finds the newest earlier run of a test case that finished with at least one recorded outcome,
 * and renders it as a markdown section plus a one-line count overview. find lists the run
 * directories under testCaseDir/runs in descending name order and reads each run.json until one
 * qualifies, then hands it to summarize. summarize builds one line per planned test case, or per
 * recorded test case when there is no plan. It adds outcome, abort cause, shortened reason and
 * detour labels read from testcases/<index>.json, and tallies the counts that form the overview.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** The briefing note's "Last run summary": the most recent prior finished run of this Peripheral
 *  test case that has a recorded outcome. A neutral summary of what happened then — facts, not
 *  expectations (the application may have changed since). */
final class LastRunSummary {

    /**
     * Upper bound in characters for reasons and detour labels passed through cut.
     */
    static final int MAX_REASON = 300;

    /** The section text plus a one-line overview. */
    record Summary(String runId, String text, String overview) {}

    private LastRunSummary() {}

    /** The most recent prior finished run with recorded outcomes, or null. */
    static Summary find(Path testCaseDir, String currentRunId) throws IOException {
        Path runsDir = testCaseDir.resolve("runs");
        if (!Files.isDirectory(runsDir)) return null;
        List<Path> runDirs;
        try (Stream<Path> runs = Files.list(runsDir)) {
            // Run ids are compared as strings in reverse order, so "most recent" holds only if
            // newer run ids sort after older ones lexically; plain files in runs are ignored.
            runDirs = runs.filter(Files::isDirectory)
                    .sorted(Comparator.<Path, String>comparing(d -> d.getFileName().toString()).reversed())
                    .toList();
        }
        for (Path runDir : runDirs) {
            String runId = runDir.getFileName().toString();
            Path runFile = runDir.resolve("run.json");
            // The current run and directories without run.json are skipped; a run that is not
            // FINISHED or has no outcome falls through the check below, so the search goes on to
            // older runs.
            if (runId.equals(currentRunId) || !Files.exists(runFile)) continue;
            JsonObject run = new JsonObject(
                    Files.readString(runFile, StandardCharsets.UTF_8));
            if ("FINISHED".equals(run.getString("status")) && hasOutcome(run)) {
                return summarize(runDir, run);
            }
        }
        return null;
    }

    private static boolean hasOutcome(JsonObject run) {
        // A missing testCases array means no outcome; each element is cast to JsonObject.
        for (Object testCase : run.getJsonArray("testCases", new JsonArray())) {
            if (((JsonObject) testCase).getString("outcome") != null) return true;
        }
        return false;
    }

    /** The summary text of one run. */
    static Summary summarize(Path runDir, JsonObject run) throws IOException {
        String runId = runDir.getFileName().toString();
        List<JsonObject> testCases = new ArrayList<>();
        run.getJsonArray("testCases", new JsonArray()).forEach(o -> testCases.add((JsonObject) o));

        StringBuilder text = new StringBuilder("## Last run summary (facts of the previous execution, not expectations;"
                + " the application may have changed since)\n");
        text.append("Run ").append(runId)
                .append(", started ").append(run.getString("startedAt", "?"))
                .append(", from the ")
                .append("playbook".equals(run.getString("source")) ? "playbook" : "editor")
                .append(".\n");

        int passed = 0, findings = 0, aborted = 0, notExecuted = 0;
        JsonArray plan = run.getJsonArray("testPlan", new JsonArray());
        List<JsonObject> lines = new ArrayList<>();
        // With a plan, every planned case gets a line even if it never ran; its test case is then
        // null and counts as not executed. Plan entries sort by ascending order, a missing order
        // counting as 0.
        if (!plan.isEmpty()) {
            List<JsonObject> planned = new ArrayList<>();
            plan.forEach(p -> planned.add((JsonObject) p));
            planned.sort(Comparator.comparingInt(p -> p.getInteger("order", 0)));
            for (JsonObject plannedCase : planned) {
                // A plan entry without a testCase index yields null here.
                JsonObject testCase = byIndex(testCases, plannedCase.getInteger("testCase"));
                lines.add(new JsonObject()
                        .put("label", "[" + plannedCase.getString("id") + "] "
                                + plannedCase.getString("title"))
                        .put("testCase", testCase));
            }
        } else {
            testCases.forEach(t -> lines.add(
                    new JsonObject().put("label", t.getString("title")).put("testCase", t)));
        }
        for (JsonObject line : lines) {
            JsonObject testCase = line.getJsonObject("testCase");
            text.append("- ").append(line.getString("label")).append(": ");
            if (testCase == null || testCase.getString("outcome") == null) {
                text.append("not executed\n");
                notExecuted++;
                continue;
            }
            String outcome = testCase.getString("outcome");
            // Any outcome other than PASSED or FINDING, such as ABORTED, is counted as aborted.
            switch (outcome) {
                case "PASSED" -> passed++;
                case "FINDING" -> findings++;
                default -> aborted++;
            }
            text.append(label(outcome));
            if (testCase.getString("abortCause") != null) {
                text.append(" (").append(testCase.getString("abortCause")).append(")");
            }
            String reason = testCase.getString("reason");
            if (reason != null && !reason.isBlank()) {
                text.append(" — ").append(cut(reason.strip(), MAX_REASON));
            }
            List<String> detours = detours(runDir, testCase.getInteger("index"));
            if (!detours.isEmpty()) {
                text.append(". Detours: ").append(String.join("; ", detours));
            }
            text.append("\n");
        }
        // Example: two PASSED, one FINDING, one planned case without outcome gives "Run of
        // <startedAt>: 2 passed, 1 finding, 0 aborted, 1 not executed"; the last part is dropped
        // when nothing was left unexecuted.
        String overview = "Run of " + run.getString("startedAt", "?") + ": "
                + passed + " passed, " + findings + (findings == 1 ? " finding, " : " findings, ")
                + aborted + " aborted"
                + (notExecuted > 0 ? ", " + notExecuted + " not executed" : "");
        return new Summary(runId, text.append("\n").toString(), overview);
    }

    private static JsonObject byIndex(List<JsonObject> testCases, Integer index) {
        return index == null ? null
                : testCases.stream().filter(t -> index.equals(t.getInteger("index"))).findFirst().orElse(null);
    }

    private static List<String> detours(Path runDir, Integer index) throws IOException {
        List<String> labels = new ArrayList<>();
        Path file = runDir.resolve("testcases").resolve(index + ".json");
        // A null index builds the path "null.json" first, but the null check then returns the
        // empty list before anything is read.
        if (index == null || !Files.exists(file)) return labels;
        JsonObject record = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
        record.getJsonArray("detours", new JsonArray())
                .forEach(d -> labels.add(cut(((JsonObject) d).getString("label", ""), MAX_REASON)));
        return labels;
    }

    private static String label(String outcome) {
        // Outcomes outside the three known ones are shown as written.
        return switch (outcome) {
            case "PASSED" -> "Passed";
            case "FINDING" -> "Finding";
            case "ABORTED" -> "Aborted";
            default -> outcome;
        };
    }

    private static String cut(String text, int max) {
        // Example with max 300: a 350-character text keeps its first 299 characters, loses
        // trailing whitespace and gains "…", so the result never exceeds 300 characters.
        return text.length() <= max ? text : text.substring(0, max - 1).stripTrailing() + "…";
    }
}
