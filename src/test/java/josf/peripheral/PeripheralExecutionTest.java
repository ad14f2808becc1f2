/*
 * Starts one run of a Peripheral test case in the class setup and lets every test inspect that
 * same run through the HTTP routes and the files it leaves behind. startRun writes project
 * settings and creates a test case whose goal opens a page on the harness's own port. It then
 * starts an execution and polls its status until it leaves RUNNING or three minutes pass. The
 * tests read the run's outcome, steps, log, stream, settings snapshot and recording, and the last
 * one changes the run by pinning, reviewing, promoting and marking it.
 */
package josf.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * A run of a Peripheral test case from start to end: the stand-in model (stubs/ModelServer.java) plays orchestrator
 * and subagent, the steps run in headless Chromium through the stand-in action pack on a local page; then the
 * run's report, log, recording, review, markings and promotion.
 */
public class PeripheralExecutionTest {

    /**
     * The same harness port serves both the routes and the page that the goal opens.
     */
    @ClassRule
    public static final PeripheralFixture peripheral = new PeripheralFixture("runs", true, true);

    /**
     * Both ids are set once in startRun and shared by all tests.
     */
    private static String peripheralId;
    private static String runId;

    @BeforeClass
    public static void startRun() throws Exception {
        // These three values turn up again in the run's snapshot, which projectSettingsReachTheRun
        // checks.
        send("PUT", "/settings", new JsonObject().put("recordingQuality", "LOW")
                .put("maxExploratoryTestCases", 2).put("maxApplicationCallsPerSubgoal", 7), 200);
        JsonObject created = send("POST", "/test-cases", new JsonObject().put("title", "Home"), 201);
        peripheralId = created.getString("id");
        // The goal needs the harness port, so it is added to the created test case and saved with
        // a second request.
        send("PUT", "/test-cases/" + peripheralId, created.put("goal",
                "Open http://127.0.0.1:" + peripheral.harness.port() + "/page and verify the heading 'Welcome'."), 200);

        // The run is started headless, and the reply gives only its id; the run itself goes on
        // while startRun polls.
        runId = send("POST", "/executions", new JsonObject().put("peripheralId", peripheralId)
                .put("source", "playbook").put("testPreferences", new JsonObject()
                        .put("webAUTPreferences", new JsonObject().put("headless", true))), 201).getString("runId");
        // Polls every half second for up to 180 000 ms. If the run is still RUNNING after that,
        // startRun returns anyway and the tests fail on the status they read.
        long end = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < end && "RUNNING".equals(status().getString("status"))) {
            Thread.sleep(500);
        }
    }

    static JsonObject status() throws Exception {
        // Every status read expects a 200 answer.
        return send("GET", "/executions/" + runId, null, 200);
    }

    static JsonObject send(String method, String path, Object body, int status) throws Exception {
        return peripheral.send(method, path, body, status);
    }

    private static String run(String rest) {
        // Builds a route under the stored run, so run("/log") gives
        // /test-cases/<id>/runs/<runId>/log.
        return "/test-cases/" + peripheralId + "/runs/" + runId + rest;
    }

    @Test
    public void runEndsWithOnePassedTestCaseWhoseStepsRanInTheBrowser() throws Exception {
        JsonObject status = status();
        assertEquals(status.encodePrettily(), "FINISHED", status.getString("status"));
        assertEquals(1, status.getJsonArray("testCases").size());
        JsonObject summary = status.getJsonArray("testCases").getJsonObject(0);
        assertEquals(summary.encode(), "PASSED", summary.getString("outcome"));
        assertTrue(status.getJsonObject("summary").getString("coverage").contains("covered the test goal"));

        // Generated test cases are numbered from 1. The first one holds navigate and verify steps
        // and no FAIL result.
        JsonObject generated = send("GET", run("/testcases/1"), null, 200);
        String steps = generated.getJsonArray("steps").encode();
        assertTrue(steps, steps.contains("web-navigate") && steps.contains("web-verify-contains"));
        assertFalse(steps, steps.contains("\"FAIL\""));
        // The generated case is also stored as runs/<runId>/testcases/1.json under the test case's
        // directory.
        assertTrue(Files.exists(PeripheralStorage.findTestCaseDir(peripheral.project, peripheralId)
                .resolve("runs").resolve(runId).resolve("testcases").resolve("1.json")));

        JsonArray events = send("GET", "/executions/" + runId + "/log", null, 200).getJsonArray("events");
        assertTrue(events.stream().anyMatch(e -> "execution_finished".equals(((JsonObject) e).getString("type"))));
        // The run appears first in the test case's run list.
        assertEquals(runId, send("GET", "/test-cases/" + peripheralId + "/runs", null, 200)
                .getJsonArray("list").getJsonObject(0).getString("runId"));
        assertEquals("FINISHED", send("GET", run(""), null, 200).getJsonObject("run").getString("status"));
        assertFalse(send("GET", run("/log"), null, 200).getJsonArray("events").isEmpty());
        // The subagent preprompt stored with the run mentions web-navigate.
        assertTrue(send("GET", run("/prompts"), null, 200).getJsonObject("preprompts").getString("subagent")
                .contains("web-navigate"));
        assertTrue(send("GET", run("/inputs"), null, 200).encode().contains("goal"));
    }

    @Test
    public void streamReplaysTheRunLog() throws Exception {
        java.util.concurrent.CompletableFuture<String> finished = new java.util.concurrent.CompletableFuture<>();
        // The stream is opened after the run has ended, so seeing execution_finished shows that it
        // replays past events.
        java.net.http.WebSocket socket = java.net.http.HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(java.net.URI.create("ws://127.0.0.1:" + peripheral.harness.port() + "/api/peripheral/executions/"
                        + runId + "/stream"), new java.net.http.WebSocket.Listener() {
                    @Override
                    public java.util.concurrent.CompletionStage<?> onText(java.net.http.WebSocket ws, CharSequence data,
                                                                          boolean last) {
                        // request(1) asks for the next message; without it the listener would
                        // receive nothing after this one.
                        if (data.toString().contains("\"execution_finished\"")) finished.complete(data.toString());
                        ws.request(1);
                        return null;
                    }
                }).get(30, java.util.concurrent.TimeUnit.SECONDS);
        // The finished event's JSON carries the final status.
        assertEquals("FINISHED", new JsonObject(finished.get(30, java.util.concurrent.TimeUnit.SECONDS)).getString("status"));
        // abort drops the socket at once, without a close handshake.
        socket.abort();
    }

    @Test
    public void projectSettingsReachTheRun() throws Exception {
        // The settings that were in force are copied into the run's snapshot.json, where this test
        // reads them.
        JsonObject snapshot = new JsonObject(Files.readString(PeripheralStorage.findTestCaseDir(peripheral.project, peripheralId)
                .resolve("runs").resolve(runId).resolve("snapshot.json")));
        JsonObject settings = snapshot.getJsonObject("settings");
        assertEquals("LOW", settings.getString("recordingQuality"));
        assertEquals(2, (int) settings.getInteger("maxExploratoryTestCases"));
        assertEquals(7, (int) settings.getInteger("maxApplicationCallsPerSubgoal"));
    }

    @Test
    public void recordingHasAnImagePerStep() throws Exception {
        JsonObject recording = send("GET", run("/testcases/1/recording"), null, 200);
        assertTrue(recording.encode(), recording.getBoolean("available"));
        JsonArray frames = recording.getJsonArray("frames");
        assertFalse(frames.isEmpty());
        // The frame is fetched through the raw harness by its file name, because peripheral.send
        // would parse the reply as JSON.
        HttpResponse<String> frame = peripheral.harness.send("GET", "/api/peripheral" + run("/testcases/1/recording/frames/"
                + frames.getJsonObject(0).getString("file")), null, "project-id", peripheral.project);
        assertEquals(200, frame.statusCode());
        assertEquals("image/jpeg", frame.headers().firstValue("content-type").orElse(""));
        // An encoded "../" in the frame name is answered with 404 instead of reaching meta.json
        // one level up.
        assertEquals(404, peripheral.harness.send("GET", "/api/peripheral" + run("/testcases/1/recording/frames/..%2Fmeta.json"), null,
                "project-id", peripheral.project).statusCode());
    }

    @Test
    public void finishedRunIsPinnedReviewedMarkedAndPromoted() throws Exception {
        // Pinning answers with the new pinned state.
        assertTrue(send("PUT", run("/pin"), new JsonObject().put("pinned", true), 200).getBoolean("pinned"));
        send("PUT", run("/testcases/1/review"), new JsonObject().put("noActionNeeded", true), 200);
        send("POST", run("/testcases/1/review/guardrails"), new JsonObject().put("text", "Never log out."), 200);
        JsonObject review = send("GET", run(""), null, 200).getJsonObject("review");
        // Review data is keyed by generated case number: case 1 is listed as needing no action,
        // and its guardrail sits under "1".
        assertEquals(new JsonArray().add(1), review.getJsonArray("noActionNeeded"));
        assertEquals("Never log out.", review.getJsonObject("guardrails").getJsonArray("1").getString(0));

        // An empty body counts as an empty object.
        send("POST", "/executions/" + runId + "/abort-testcase", null, 409);
        // Promotion writes the generated case as a traditional test case and records the new path
        // in the generated case's promotedTo list.
        JsonObject promoted = send("POST", run("/testcases/1/promote"), null, 201);
        assertTrue(Files.exists(peripheral.root().resolve("traditional").resolve(promoted.getString("path"))
                .resolve("test-case.json")));
        assertEquals(new JsonArray().add(promoted.getString("path")), new JsonObject(Files.readString(
                PeripheralStorage.findTestCaseDir(peripheral.project, peripheralId).resolve("runs").resolve(runId)
                        .resolve("testcases").resolve("1.json"))).getJsonArray("promotedTo"));

        // The marking points at the first step of the first group of generated case 1.
        String stepId = send("GET", run("/testcases/1"), null, 200).getJsonArray("steps").getJsonObject(0)
                .getJsonObject("testStepGroup").getJsonArray("testSteps").getJsonObject(0).getString("stepId");
        JsonObject marking = send("POST", run("/testcases/1/marking"), new JsonObject()
                .put("explanation", "The heading should be checked after login.").put("stepId", stepId), 201);
        // A second marking on the same generated case is refused with 409.
        send("POST", run("/testcases/1/marking"), new JsonObject().put("explanation", "Again"), 409);
        String path = "/test-cases/" + peripheralId + "/markings/" + marking.getString("id");
        assertEquals("Check after login.", send("PUT", path, new JsonObject().put("explanation", "Check after login."), 200)
                .getString("explanation"));
        // A lesson added from a marking goes into the project's memory.md, which is read back
        // through the knowledge route.
        assertEquals("added", send("POST", path + "/lesson", new JsonObject().put("text", "Log in before checking."), 200)
                .getString("result"));
        assertTrue(send("GET", "/knowledge/memory.md", null, 200).getString("content")
                .contains("Log in before checking."));
        assertEquals(1, send("GET", "/test-cases/" + peripheralId + "/markings", null, 200)
                .getJsonArray("list").size());
        // Deleting the marking leaves its lesson in memory, which the correction below then
        // rewrites.
        send("DELETE", path, null, 200);
        // A memory correction finds the exact text, replaces it and answers "replaced".
        assertEquals("replaced", send("POST", "/memory-corrections", new JsonObject()
                .put("find", "Log in before checking.").put("replacement", "Log in first."), 200).getString("result"));
        assertTrue(send("GET", "/knowledge/memory.md", null, 200).getString("content").contains("Log in first."));
    }
}
