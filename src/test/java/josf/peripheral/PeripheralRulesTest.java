/*
 * Exercises the rules a peripheral run depends on, all against one shared PeripheralFixture. These
 * rules are the static check of ${...} references in subgoals and steps, step templates stored,
 * used and deleted over HTTP, and test plan proposals written straight into a test case directory
 * and then decided over HTTP. They also cover pruning of run directories. HTTP calls go through
 * send, which hands the expected status to the fixture and gives back the parsed body. Every test
 * works in the same project, so each one first makes its own test case through newTestCase to keep
 * its data apart.
 */
package josf.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;

/** The rules a run rests on: the variable guard, step templates, proposals and run pruning. */
public class PeripheralRulesTest {

    /**
     * As a class rule the fixture wraps the whole class rather than each test, so its project and
     * server are shared by all four tests and outlive any single one.
     */
    @ClassRule
    public static final PeripheralFixture peripheral = new PeripheralFixture("rules", false, false);

    /**
     * Package-visible wrapper over the fixture; callers state the status they expect (201 on
     * create, 200 on reads and updates, 422 on refusals) and get back the JSON body.
     */
    static JsonObject send(String method, String path, Object body, int status) throws Exception {
        return peripheral.send(method, path, body, status);
    }

    /**
     * Creates a test case with the given title and returns the id from the 201 reply; a fresh case
     * per test keeps usages and proposals from other tests out of its counts.
     */
    private static String newTestCase(String title) throws Exception {
        return send("POST", "/test-cases", new JsonObject().put("title", title), 201).getString("id");
    }

    /**
     * A ${name} passes only if the name is in the given set, while a call form such as
     * ${random(8)} passes without being listed; null means no objection. checkStep names every
     * unknown reference in the order it appears. When given a map of hints, checkStep returns the
     * hint for that name as the whole refusal instead of the generic "do not exist" text, so
     * ${sku} yields "use row 1.".
     */
    @Test
    public void variableGuardRefusesUnknownVariablesButNotFunctions() {
        assertNull(VariableGuard.checkSubgoal("Log in as ${user} with ${random(8)}", "", null, Set.of("user")));
        assertTrue(VariableGuard.checkSubgoal("Open ${page}", "", null, Set.of())
                .startsWith("Not started: ${page} does not exist"));
        // Both a and b are unknown, so one message lists them together, comma-separated, in text
        // order.
        String step = VariableGuard.checkStep(new JsonObject().put("test-data", "${a} ${b}").put("object", ""), null);
        assertTrue(step, step.startsWith("Rejected, not executed: ${a}, ${b} do not exist"));
        assertEquals("Rejected, not executed: use row 1.", VariableGuard.checkStep(
                new JsonObject().put("test-data", "${sku}"), null, java.util.Map.of("sku", "use row 1")));
    }

    /**
     * Creating a template drops blank step lines and derives its parameters from the ${...} names
     * in order. Three lines go in and two steps come out, with parameters url then user. Rows that
     * point to the template by templateId with values count as usages. Deleting with copyAt
     * inlines the rows at the listed places with the values filled in and drops the rows
     * everywhere else. A second delete of the same id is refused.
     */
    @Test
    public void stepTemplateDeletionInlinesRowsWhereAskedAndDropsThemElsewhere() throws Exception {
        JsonObject template = send("POST", "/step-templates", new JsonObject().put("name", "Log in")
                .put("steps", new JsonArray().add("Open ${url}").add(" ").add("Log in as ${user}")), 201);
        String id = template.getString("id");
        assertEquals(new JsonArray().add("url").add("user"), template.getJsonArray("parameters"));
        assertEquals(2, template.getJsonArray("steps").size());
        String tc = newTestCase("Templates");
        JsonObject row = new JsonObject().put("templateId", id)
                .put("values", new JsonObject().put("url", "/home").put("user", "ann"));
        // Starts from the stored test case and only overwrites baseSteps and testPlan, so the PUT
        // keeps every other field as it was read.
        JsonObject saved = send("GET", "/test-cases/" + tc, null, 200)
                .put("baseSteps", new JsonArray().add(row))
                .put("testPlan", new JsonArray().add(new JsonObject().put("title", "Planned").put("purpose", "p")
                        .put("steps", new JsonArray().add(row).add(new JsonObject().put("text", "Check")))));
        // The planned entry gets its id on save; it is kept to prove that deleting the template
        // alters the entry's steps but not the entry itself.
        String plannedId = send("PUT", "/test-cases/" + tc, saved, 200)
                .getJsonArray("testPlan").getJsonObject(0).getString("id");
        // One row in baseSteps plus one in the planned entry's steps gives 2 usages; usedBy in the
        // template list must agree with that.
        assertEquals(2, send("GET", "/step-templates/" + id + "/usages", null, 200)
                .getJsonArray("list").size());
        assertEquals(2, (int) send("GET", "/step-templates", null, 200).getJsonArray("list").stream()
                .map(JsonObject.class::cast).filter(t -> id.equals(t.getString("id"))).findFirst().orElseThrow()
                .getInteger("usedBy"));

        // A copyAt entry is "<test case id>|base"; only the base steps are listed here, so the row
        // inside the planned entry is dropped rather than copied.
        JsonObject deleted = send("POST", "/step-templates/" + id + "/delete",
                new JsonObject().put("copyAt", new JsonArray().add(tc + "|base")), 200);
        // 2 matches the two usages: one inlined into the base steps and one removed from the
        // planned entry.
        assertEquals(2, (int) deleted.getInteger("changed"));
        JsonObject after = send("GET", "/test-cases/" + tc, null, 200);
        // The values fill the parameters, so "Open ${url}" with url=/home becomes "Open /home".
        assertEquals(new JsonArray().add(new JsonObject().put("text", "Open /home"))
                .add(new JsonObject().put("text", "Log in as ann")), texts(after.getJsonArray("baseSteps")));
        JsonObject planned = after.getJsonArray("testPlan").getJsonObject(0);
        assertEquals(plannedId, planned.getString("id"));
        assertEquals(new JsonArray().add(new JsonObject().put("text", "Check")), texts(planned.getJsonArray("steps")));
        // The template no longer exists, so the same delete now answers 422.
        send("POST", "/step-templates/" + id + "/delete", new JsonObject(), 422);
    }

    /**
     * Reduces each step to its text alone so the comparisons above ignore any other fields stored
     * with a step.
     */
    private static JsonArray texts(JsonArray steps) {
        JsonArray texts = new JsonArray();
        steps.forEach(s -> texts.add(new JsonObject().put("text", ((JsonObject) s).getString("text"))));
        return texts;
    }

    /**
     * addOrReplace matches an open proposal by title regardless of case and repeated spaces, so
     * "pay  BY card" replaces "Pay by card" under the same id and is marked replaced. A decision
     * must be a known status ("maybe" gives 422). Accepting puts the proposal into the test plan
     * under its own id and leaves exploratory false, and accepting again still answers 200 without
     * adding a second entry. Rejecting a step template proposal writes its steps out in the open
     * test plan proposals that used it, and later decisions don't change the first.
     */
    @Test
    public void proposalsReplaceOpenOnesAndAreDecidedOnce() throws Exception {
        String tc = newTestCase("Proposals");
        Path dir = PeripheralStorage.findTestCaseDir(peripheral.project, tc);
        JsonObject first = TestPlanProposals.addOrReplace(dir, null, "Pay by card", "p", "r", "execution", "run-1",
                new JsonArray());
        JsonObject again = TestPlanProposals.addOrReplace(dir, null, "pay  BY card", "p2", "r", "execution", "run-2",
                new JsonArray());
        assertEquals(first.getString("id"), again.getString("id"));
        assertTrue(again.getBoolean("replaced"));
        // Still a single stored proposal after the replacement.
        assertEquals(1, TestPlanProposals.read(dir).size());

        String path = "/test-cases/" + tc + "/test-plan-proposals/" + first.getString("id");
        send("PUT", path, new JsonObject().put("status", "maybe"), 422);
        assertEquals("accepted", send("PUT", path, new JsonObject().put("status", "accepted"), 200).getString("status"));
        // A repeated accept still answers 200; the plan read next holds just the one entry.
        send("PUT", path, new JsonObject().put("status", "accepted"), 200);
        JsonObject testCase = send("GET", "/test-cases/" + tc, null, 200);
        assertEquals(1, testCase.getJsonArray("testPlan").size());
        assertEquals(first.getString("id"), testCase.getJsonArray("testPlan").getJsonObject(0).getString("id"));
        assertFalse(testCase.getBoolean("exploratory"));

        // A rejected step template proposal is written out in the open test plan proposals that use it.
        JsonObject template = StepTemplateProposals.add(dir, "Search", new JsonArray().add("Search for ${term}"),
                "r", null, "execution", "run-2");
        JsonObject open = TestPlanProposals.add(dir, "Find shoes", "p", "r", "execution", "run-2",
                new JsonArray().add(new JsonObject().put("templateId", template.getString("id"))
                        .put("values", new JsonObject().put("term", "shoes"))));
        String decide = "/test-cases/" + tc + "/step-template-proposals/" + template.getString("id");
        assertEquals("rejected", send("PUT", decide, new JsonObject().put("status", "rejected"), 200).getString("status"));
        // A second decision leaves the first in place: asking for accepted still returns rejected.
        assertEquals("rejected", send("PUT", decide, new JsonObject().put("status", "accepted"), 200).getString("status"));
        JsonObject inlined = TestPlanProposals.read(dir).stream().map(JsonObject.class::cast)
                .filter(p -> p.getString("id").equals(open.getString("id"))).findFirst().orElseThrow();
        // The template row became its text with the value filled in: "Search for ${term}" with
        // term=shoes gives "Search for shoes".
        assertEquals(new JsonArray().add(new JsonObject().put("text", "Search for shoes")), inlined.getJsonArray("steps"));
        // A rejected template proposal never appears among the installed step templates.
        assertEquals(0, send("GET", "/step-templates", null, 200).getJsonArray("list").stream()
                .filter(t -> template.getString("id").equals(((JsonObject) t).getString("id"))).count());
    }

    /**
     * pruneRuns keeps pinned runs and the newest ones up to the given total, deletes the rest and
     * returns the deleted names oldest first. With five runs, run 1 pinned and a total of 3, the
     * pinned run takes one place and the newest two (4 and 5) the others, so 2 and 3 go. A total
     * of 10 exceeds the five runs, so nothing is removed.
     */
    @Test
    public void pruningKeepsPinnedRunsAndTheNewest() throws Exception {
        Path dir = PeripheralStorage.findTestCaseDir(peripheral.project, newTestCase("Pruning"));
        for (int i = 1; i <= 5; i++) {
            // The names differ only in the counter digit, so name order equals creation order;
            // only run 1 is written with pinned true.
            Path run = Files.createDirectories(dir.resolve("runs").resolve("20260101-00000" + i + "-abcd"));
            Files.writeString(run.resolve("run.json"), new JsonObject().put("pinned", i == 1).encode());
        }
        assertEquals(java.util.List.of("20260101-000002-abcd", "20260101-000003-abcd"),
                PeripheralStorage.pruneRuns(dir, 3));
        try (var left = Files.list(dir.resolve("runs"))) {
            assertEquals(Set.of("20260101-000001-abcd", "20260101-000004-abcd", "20260101-000005-abcd"),
                    left.map(p -> p.getFileName().toString()).collect(java.util.stream.Collectors.toSet()));
        }
        assertTrue(PeripheralStorage.pruneRuns(dir, 10).isEmpty());
    }
}
