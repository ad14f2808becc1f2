/*
 * Checks the counts that PlayBookRunResult draws from a run the shared mapper reads into a
 * PlayBookRun. Test cases are taken from each play list run's own list and from its peripheral
 * list. A case counts as failed only when its result is worse than WARNING.
 */
package nl.sellavik.models.playbook;

import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.Test;

import josf.action.Status;
import josf.model.base.PlayBookRun;
import josf.util.ObjectMapper;

/** The summary of a play book run: only results above WARNING count as failed. */
public class PlayBookRunResultTest {

    /**
     * Builds a test case whose steps carry the given result strings, so the case's outcome is
     * judged from its steps.
     */
    static JsonObject testCase(String... results) {
        JsonArray steps = new JsonArray();
        for (String result : results) steps.add(new JsonObject().put("result", result));
        return new JsonObject().put("steps", steps);
    }

    /**
     * Five cases in all: three with steps and two peripheral ones with a result of their own. The
     * case holding FAIL and the peripheral ERROR count as failed, giving 2. INFO, PASS,
     * "undefined" and WARNING don't count, and the overall result is ERROR, the worst present.
     */
    @Test
    public void passingTestCasesDoNotCountAsFailed() throws Exception {
        JsonObject run = new JsonObject().put("id", "r1").put("playListRuns", new JsonArray().add(new JsonObject()
                .put("testCases", new JsonArray().add(testCase("INFO", "PASS", "undefined")).add(testCase("PASS", "FAIL")).add(testCase("WARNING")))
                .put("peripheral", new JsonArray().add(new JsonObject().put("testCases", new JsonArray()
                        .add(new JsonObject().put("result", "PASS")).add(new JsonObject().put("result", "ERROR")))))));
        PlayBookRunResult result = new PlayBookRunResult(ObjectMapper.getMapper().readValue(run.encode(), PlayBookRun.class));
        assertEquals(5, result.getTestCount());
        assertEquals(2, result.getFailCount());
        assertEquals(Status.ERROR, result.getResult());
    }
}
