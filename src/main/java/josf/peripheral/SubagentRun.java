/*
 * Holds the mutable state of one subagent run that several threads read and write, using volatile
 * fields and concurrent collections. The outcome goes into a CompletableFuture that can complete
 * only once: finish completes it and cancels the current GPT call, and isFinished reads it.
 * countCall tracks repeats of the same consecutive call under the object's lock.
 */
package josf.peripheral;

import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import josf.ai.gpt.GPTInterface;

/** Mutable state of one subagent run. */
final class SubagentRun {
    final int number;
    /**
     * For example, run number 3 gets the session "subagent:3".
     */
    final String session;
    final String title;
    final GeneratedTestCase testCase;
    final CompletableFuture<JsonObject> result = new CompletableFuture<>();

    volatile GPTInterface gpt;
    final Map<String, JsonObject> steps = new ConcurrentHashMap<>();
    volatile JsonObject findingStep;
    volatile String findingBlock;
    volatile int recordedSteps;
    volatile int sourceRefusals;
    volatile ApplicationTools.Budget applicationBudget;
    final java.util.Set<String> recordedStepIds = ConcurrentHashMap.newKeySet();
    final java.util.Map<String, String> logicalSteps = new java.util.LinkedHashMap<>();
    volatile boolean batchFailed;
    volatile boolean turnActive;
    volatile int turn;
    volatile long cancelledAt;
    volatile boolean recancelled;
    final List<String> skippedByPause = new CopyOnWriteArrayList<>();
    final java.util.Set<String> interventionIds = ConcurrentHashMap.newKeySet();
    volatile List<ModelCandidates.Candidate> offeredModels = List.of();
    private String lastCall;
    private int sameCalls;

    SubagentRun(int number, String title, GeneratedTestCase testCase) {
        this.number = number;
        this.session = "subagent:" + number;
        this.title = title;
        this.testCase = testCase;
    }

    boolean isFinished() {
        return result.isDone();
    }

    /**
     * Returns how long the current run of identical calls is: "a", "a", "b", "a" give 1, 2, 1, 1.
     * It is synchronized so lastCall and sameCalls change together, and call must be non-null.
     */
    synchronized int countCall(String call) {
        sameCalls = call.equals(lastCall) ? sameCalls + 1 : 1;
        lastCall = call;
        return sameCalls;
    }

    void finish(JsonObject outcome) {
        // complete returns true only for the first caller, so later finish calls neither replace
        // the outcome nor cancel again; gpt is read once so the null check and the cancel use the
        // same value.
        if (result.complete(outcome)) {
            GPTInterface current = gpt;
            if (current != null) current.cancel();
        }
    }
}
