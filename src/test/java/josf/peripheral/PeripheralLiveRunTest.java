package josf.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The tester's hold on an editor run: pause and intervene while it runs, stop it; continue an aborted generated
 * test case after a replay, with the continuation decision. The stand-in model and the stand-in action pack in
 * headless Chromium do the work.
 */
public class PeripheralLiveRunTest {

    @ClassRule
    public static final PeripheralFixture peripheral = new PeripheralFixture("live", true, true);

    static JsonObject send(String method, String path, Object body, int status) throws Exception {
        return peripheral.send(method, path, body, status);
    }

    /** A test case whose goal checks the page's heading for {@code heading}; answers its id. */
    private static String testCase(String heading) throws Exception {
        // The goal is added by a PUT of the whole created object; it names the harness's own
        // /page, so the run's browser opens the fixture page, whose heading is Welcome.
        JsonObject created = send("POST", "/test-cases", new JsonObject().put("title", "Heading " + heading), 201);
        send("PUT", "/test-cases/" + created.getString("id"), created.put("goal",
                "Open http://127.0.0.1:" + peripheral.harness.port() + "/page and verify the heading '" + heading + "'."), 200);
        return created.getString("id");
    }

    private static JsonObject startRun(String peripheralId, String path, JsonObject body, int status) throws Exception {
        // Changes the body it is given in place, adding the test case id and headless web
        // preferences.
        return send("POST", path, body.put("peripheralId", peripheralId)
                .put("testPreferences", new JsonObject().put("webAUTPreferences", new JsonObject().put("headless", true))), status);
    }

    private static JsonObject await(String runId) throws Exception {
        // Polls every 300 ms for up to 180 s; after a timeout it returns the last status, so the
        // callers' status assertions report the timeout together with the printed status.
        long end = System.currentTimeMillis() + 180_000;
        JsonObject status = send("GET", "/executions/" + runId, null, 200);
        while (System.currentTimeMillis() < end && !"FINISHED".equals(status.getString("status"))
                && !"FAILED".equals(status.getString("status"))) {
            Thread.sleep(300);
            status = send("GET", "/executions/" + runId, null, 200);
        }
        return status;
    }

    @Test
    public void editorRunIsPausedResumedTakesAnInterventionAndEndsWithAProposal() throws Exception {
        String id = testCase("Welcome");
        // No source is given, which this test treats as an editor run.
        String runId = startRun(id, "/executions", new JsonObject(), 201).getString("runId");
        String run = "/executions/" + runId;
        assertEquals("PAUSED", send("POST", run + "/pause", null, 200).getString("status"));
        assertEquals("RUNNING", send("POST", run + "/resume", null, 200).getString("status"));
        // The run is paused again so the intervention is taken while it is paused.
        assertEquals("PAUSED", send("POST", run + "/pause", null, 200).getString("status"));
        JsonObject intervention = send("POST", run + "/intervention", new JsonObject().put("text", "Only check the heading."), 200);
        // The first intervention of a run gets the id i1.
        assertEquals("i1", intervention.getString("id"));
        // No resume follows the intervention; the test expects the run to finish anyway.
        JsonObject status = await(runId);
        assertEquals(status.encodePrettily(), "FINISHED", status.getString("status"));
        assertEquals("PASSED", status.getJsonArray("testCases").getJsonObject(0).getString("outcome"));
        assertTrue(send("GET", run + "/log", null, 200).getJsonArray("events").stream()
                .anyMatch(e -> "intervention".equals(((JsonObject) e).getString("type"))));
        JsonObject report = send("GET", "/test-cases/" + id + "/runs/" + runId, null, 200);
        assertEquals("Only check the heading.", report.getJsonArray("interventions").getJsonObject(0).getString("text"));
        // Outside a playbook run, the generated test case becomes a test plan proposal.
        JsonArray proposals = send("GET", "/test-cases/" + id + "/test-plan-proposals", null, 200)
                .getJsonArray("list");
        assertEquals("open", proposals.getJsonObject(0).getString("status"));
        // A finished run can still be deleted; the answer names its runId.
        assertEquals(runId, send("DELETE", run, null, 200).getString("runId"));
    }

    @Test
    public void plannedTestCasesRunInTheirOrder() throws Exception {
        String id = testCase("Welcome");
        // The plan lists Second before First, so the assertions below show that the order field
        // decides, not the array position.
        JsonObject planned = send("GET", "/test-cases/" + id, null, 200).put("testPlan", new JsonArray()
                .add(new JsonObject().put("title", "Second").put("purpose", "p").put("order", 2))
                .add(new JsonObject().put("title", "First").put("purpose", "p").put("order", 1)));
        send("PUT", "/test-cases/" + id, planned, 200);
        JsonObject status = await(startRun(id, "/executions", new JsonObject().put("source", "playbook"),
                201).getString("runId"));
        JsonArray plan = status.getJsonArray("testPlan");
        assertEquals(status.encodePrettily(), "First", plan.getJsonObject(0).getString("title"));
        // The planned entry records the number of the generated test case that ran it.
        assertEquals(1, (int) plan.getJsonObject(0).getInteger("testCase"));
        assertEquals("PASSED", plan.getJsonObject(1).getString("result"));
        assertEquals("Second", status.getJsonArray("testCases").getJsonObject(1).getString("title"));
    }

    @Test
    public void stoppedRunEndsWithoutAnOpenTestCase() throws Exception {
        String runId = startRun(testCase("Welcome"), "/executions",
                new JsonObject().put("source", "playbook"), 201).getString("runId");
        // Stopped right after it starts, so every generated test case should end aborted while the
        // run itself finishes rather than fails.
        assertEquals(runId, send("DELETE", "/executions/" + runId, null, 200).getString("runId"));
        JsonObject status = await(runId);
        assertEquals(status.encodePrettily(), "FINISHED", status.getString("status"));
        // Passes as well when the run produced no test case.
        status.getJsonArray("testCases").forEach(tc -> assertEquals("ABORTED", ((JsonObject) tc).getString("outcome")));
    }

    @Test
    public void abortedTestCaseIsContinuedAfterTheReplay() throws Exception {
        // The page's heading is Welcome, so the goal's check for Goodbye cannot pass and the test
        // case is expected to abort.
        String id = testCase("Goodbye");
        String runId = startRun(id, "/executions", new JsonObject().put("source", "playbook"), 201)
                .getString("runId");
        JsonObject status = await(runId);
        JsonObject aborted = status.getJsonArray("testCases").getJsonObject(0);
        assertEquals(status.encodePrettily(), "ABORTED", aborted.getString("outcome"));
        assertEquals("environment", aborted.getString("abortCause"));

        String run = "/executions/" + runId;
        String inputs = "/test-cases/" + id + "/runs/" + runId + "/inputs";
        // Kept to show below that the continuation leaves this entry untouched.
        JsonArray earlier = send("GET", inputs, null, 200).getJsonArray("testCases").getJsonObject(0).getJsonArray("subgoals");
        // The test case is counted from 1; an unknown step id s99 is refused with 422, while s1 is
        // accepted below.
        send("POST", run + "/continue", new JsonObject().put("peripheralId", id).put("testCase", 1)
                .put("upToStepId", "s99").put("testPreferences", new JsonObject()), 422);
        JsonObject continued = startRun(id, run + "/continue", new JsonObject().put("testCase", 1)
                .put("upToStepId", "s1"), 201);
        assertTrue(continued.encode(), continued.containsKey("continuation"));
        // Reports s1 as passed by the replay; the run then pauses for the continuation decision.
        JsonObject replayed = send("POST", run + "/replay", new JsonObject().put("passedUpToStepId", "s1")
                .put("results", new JsonObject().put("s1", new JsonObject().put("result", "PASS")
                        .put("message", "Navigated").put("executionTimeMs", 5))), 200);
        assertEquals("PAUSED", replayed.getString("status"));
        // The decision continue with extra instructions lets the paused run go on to its end.
        send("POST", run + "/continuation", new JsonObject().put("decision", "continue")
                .put("instructions", "Check the heading once more."), 200);
        JsonObject after = await(runId);
        assertEquals(after.encodePrettily(), "FINISHED", after.getString("status"));
        JsonObject generated = send("GET", "/test-cases/" + id + "/runs/" + runId + "/testcases/1", null, 200);
        // Marks generated test case 1 as the first continuation.
        assertEquals(1, (int) generated.getInteger("continuation"));
        // the continuation's subgoals go to its own entry; the earlier version's stays as it was
        JsonArray entries = send("GET", inputs, null, 200).getJsonArray("testCases");
        assertEquals(earlier, entries.getJsonObject(0).getJsonArray("subgoals"));
        assertFalse(entries.getJsonObject(1).getJsonArray("subgoals").isEmpty());
    }
}
