/*
 * Runs one model step (a page action, an application call or a data query) against a JOSF test
 * context and builds both a result for the caller and the step to record in the generated test
 * case. `run` picks the handler from the step type. Each handler first writes the inputs into the
 * context buffer through `setInputs`, then sends steps one by one to the local action endpoint
 * through `execute`. Page actions and nested groups go through `runSteps`, which writes results
 * back into copied step JSON. `outcome` walks those results to derive the summary, the first
 * failure message and the verification verdict.
 */
package josf.peripheral;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import josf.model.KeyValuePair;
import josf.model.apiModelling.Request;
import josf.model.pageObjects.PageAction;
import josf.model.pageObjects.PageActionVariable;
import josf.model.pageObjects.PageObjectModel;
import josf.test.TestContext;
import josf.util.JsonArrays;
import josf.util.Logger;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.TestContextRoutes;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.receivePorts.pageObject.PageObjectController;

import webApp.Starter;

/**
 * Runs page actions, application calls and data queries on a JOSF context.
 *
 * <p>The runner records what it ran as the model step for the generated test case: a page
 * action goes in as a reference with every step it ran nested inside; an application call
 * goes in as its call and variables; a data query goes in with the chosen query.</p>
 *
 * <p>A step fails like a test case step fails: worse than warning level, it is a fail.</p>
 */
final class ModelStepRunner {

    private static final Logger LOG = Logger.getLogger(ModelStepRunner.class);

    /**
     * One shared client for every runner; the 10 second limit covers connecting only, while each
     * request sets its own 120 second limit in `execute`.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Ordered from least to most severe, so every comparison in this class is an index comparison:
     * UNDEFINED is 0, PASS is 4, WARNING is 5 and FATAL is 8.
     */
    private static final List<String> LEVELS = List.of("UNDEFINED", "DEBUG", "SKIP", "INFO", "PASS", "WARNING", "FAIL", "ERROR", "FATAL");
    /**
     * Index 5: any level with a higher index (FAIL, ERROR, FATAL) counts as a failure and stops
     * further steps.
     */
    private static final int LAST_ACCEPTABLE = LEVELS.indexOf("WARNING");

    private final String projectId;
    private final String contextId;

    /**
     * @param result      the standard step result
     * @param recordedStep the step to write into the test case, null when the step could not run
     * @param verification PASS, FAIL, or null when nothing verified anything
     */
    record Outcome(JsonObject result, JsonObject recordedStep, String verification) {}

    ModelStepRunner(String projectId, String contextId) {
        this.projectId = projectId;
        this.contextId = contextId;
    }

    /**
     * Runs the described model step and keeps it as test case step.
     *
     * @param in the model step
     * @return the outcome; an ERROR result without recorded step when running it threw
     */
    Outcome run(JsonObject in) {
        // A step type of "query" or "api-request" picks those handlers; any other value, including
        // a missing one, is treated as a page action.
        String type = in.getString("step-type"), description = in.getString("description", "");
        JsonArray inputs = JsonArrays.orEmpty(in, "inputParameters");
        try {
            if ("query".equals(type)) return runQuery(in.getString("referenceId"), inputs, description);
            return "api-request".equals(type)
                    ? runApiRequest(in.getString("referenceId"), inputs, description)
                    : runPageAction(in.getString("referenceId"), inputs, description);
        } catch (Exception e) {
            // Any exception from lookup, HTTP or JSON parsing ends here. String.valueOf turns a
            // null exception message into the text "null", and the null recorded step tells the
            // caller nothing can be written into the test case.
            LOG.warn("Model step " + type + " " + in.getString("referenceId") + " failed", e);
            JsonObject result = new JsonObject().put("result", "ERROR")
                    .put("message", String.valueOf(e.getMessage()));
            return new Outcome(result, null, null);
        }
    }

    private Outcome runPageAction(String pageActionId, JsonArray inputs, String description) throws Exception {
        PageObjectModel model = null;
        PageAction action = null;
        // The loop does not stop at a match, so if two models share an action id, the last one
        // read wins.
        for (PageObjectModel candidate : PageObjectController.readAllModels(projectId))
            if (candidate.getActionList() != null)
                for (PageAction found : candidate.getActionList())
                    if (found.getId().equals(pageActionId)) { model = candidate; action = found; }
        if (action == null)
            throw new IllegalArgumentException("Page action " + pageActionId
                    + " does not exist. Find it with search_models.");

        // Must run before the steps, because the steps read the variables from the context buffer.
        setInputs(action.getVariableList(), inputs);

        // Encoding and re-parsing gives an independent JSON copy, so results written by `runSteps`
        // land in this copy and not in the model's own step list; an action without steps yields
        // an empty array.
        JsonArray ranSteps = new JsonArray(Json.encode(action.getSteps() == null ? List.of() : action.getSteps()));
        long begin = System.currentTimeMillis();

        // Returns UNDEFINED when no step ran, for example when every step is disabled.
        String level = runSteps(ranSteps);
        JsonObject reference = new JsonObject()
                .put("pageObjectModelId", new JsonObject(Json.encode(model)).getString("id"))
                .put("pageActionId", pageActionId).put("userDescription", description)
                .put("variables", inputs.copy()).put("ranSteps", ranSteps);
        JsonObject recordedStep = GeneratedTestCase.emptyStep()
                .put("pageActionReference", reference).put("userDescription", description);
        // Elapsed time covers only the step run and the record building, not the model lookup.
        return outcome(level, action.getTitle(), ranSteps, recordedStep, System.currentTimeMillis() - begin);
    }

    private Outcome runApiRequest(String requestId, JsonArray inputs, String description) throws Exception {
        Request request = RequestRoutes.read(projectId, requestId);
        if (request == null)
            throw new IllegalArgumentException("API request " + requestId
                    + " does not exist. Find it with search_models.");

        setInputs(request.getVariableList(), inputs);
        JsonObject apiAction = new JsonObject().put("requestId", requestId)
                .put("variables", inputs.copy()).put("reuseAuthentication", true)
                .put("userDescription", description);

        // the post-condition steps of the request run after the call, retried as its
        // retry conditions say until they pass
        int maxAttempts = 1;
        // Wait between attempts, taken from the retry condition's timeout. With retryCount 2 and
        // timeoutMs 500 there are up to 3 calls with 500 ms pauses; without retry conditions there
        // is one call and no wait.
        long retryWaitMs = 0L;
        JsonArray postConditionSteps = new JsonArray();
        if (request.postCondition != null && request.postCondition.steps != null) {
            postConditionSteps = new JsonArray(Json.encode(request.postCondition.steps));
            if (request.postCondition.retryConditions != null) {
                maxAttempts = Math.max(1, request.postCondition.getRetryConditions().getRetryCount() + 1);
                retryWaitMs = Math.max(0, request.postCondition.getRetryConditions().getTimeoutMs());
            }
        }
        long begin = System.currentTimeMillis();
        JsonArray ranSteps = new JsonArray();
        String level = "UNDEFINED";
        // Each attempt replaces `ranSteps`, so the result only shows the last attempt's call and
        // checks.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            JsonObject call = GeneratedTestCase.emptyStep().put("apiAction", apiAction.copy());
            JsonObject execution = execute(call);
            // The endpoint's reply for the call is itself treated as a leaf step by `walk` and
            // `summarize`.
            ranSteps = new JsonArray().add(execution);
            level = levelOf(execution);
            // A failed call is never retried, and a call without post-condition steps ends after
            // the first attempt whatever its level.
            if (LEVELS.indexOf(level) > LAST_ACCEPTABLE || postConditionSteps.isEmpty()) break;
            // Fresh copy per attempt, so each retry starts from steps without earlier results.
            JsonArray checks = postConditionSteps.copy();
            // If every check is disabled, runSteps returns UNDEFINED and the call's own level
            // stands.
            level = worse(level, runSteps(checks));
            ranSteps.addAll(checks);
            // Only PASS or better ends the retries early. A WARNING or FAIL from the checks sleeps
            // and tries again until the attempt count is used up, and then the last level is
            // returned.
            if (LEVELS.indexOf(level) <= LEVELS.indexOf("PASS") || attempt == maxAttempts) break;
            Thread.sleep(retryWaitMs);
        }
        // The recorded step holds the original call inputs, not the retried copies or their
        // replies.
        JsonObject recordedStep = GeneratedTestCase.emptyStep()
                .put("apiAction", apiAction).put("userDescription", description);
        return outcome(level, request.title, ranSteps, recordedStep, System.currentTimeMillis() - begin);
    }

    private Outcome runQuery(String queryId, JsonArray inputs, String description) throws Exception {
        DatabaseConfiguration database = null;
        DatabaseQuery query = null;
        // Same last-match-wins search as for page actions. A configuration with null queries is
        // treated as having none.
        for (DatabaseConfiguration candidate : DatabaseConfigurationController.all(projectId))
            for (DatabaseQuery found : candidate.getQueries() == null ? List.<DatabaseQuery>of() : candidate.getQueries())
                if (found.getQueryId().equals(queryId)) { database = candidate; query = found; }
        if (query == null)
            throw new IllegalArgumentException("Query " + queryId + " does not exist. Find it with search_models.");

        setInputs(query.getQueryVariableList(), inputs);

        // `database` is non-null here because it is set in the same assignment as `query`.
        JsonObject databaseAction = new JsonObject().put("databaseId", database.getId())
                .put("queryId", queryId).put("variables", inputs.copy());
        long begin = System.currentTimeMillis();
        JsonObject ranStep = GeneratedTestCase.emptyStep().put("databaseAction", databaseAction.copy());
        JsonObject execution = execute(ranStep);
        String level = levelOf(execution);
        // The query id stands in for a missing title in both the message and the model field.
        String queryTitle = query.getTitle() == null ? queryId : query.getTitle();
        // On failure the endpoint's message is shown; otherwise a summary of the returned rows,
        // e.g. "Customers: 2 rows; columns id, name".
        String message = LEVELS.indexOf(level) > LAST_ACCEPTABLE
                ? queryTitle + ": " + execution.getString("message", "the query failed")
                : queryTitle + ": " + shape(execution);
        JsonObject result = new JsonObject().put("result", level).put("message", message)
                .put("executionTimeMs", System.currentTimeMillis() - begin)
                .put("model", queryTitle);
        JsonObject recordedStep = GeneratedTestCase.emptyStep()
                .put("databaseAction", databaseAction).put("userDescription", description);
        // Query outcomes never carry a verification verdict, since no web verification runs here.
        return new Outcome(result, recordedStep, null);
    }

    /**
     * Reduces what a query step returned to its row count and column names.
     */
    static String shape(JsonObject execution) {
        JsonObject databaseAction = execution.getJsonObject("databaseAction");
        JsonObject queryResult = databaseAction == null ? null : databaseAction.getJsonObject("queryResult");
        // Any missing level along databaseAction → queryResult → response leaves `response` null,
        // which reads as zero rows.
        Object response = queryResult == null ? null : queryResult.getValue("response");
        JsonArray rows;
        try {
            // The response can be a ready array or JSON text. Blank text or any other type counts
            // as no rows, and text that does not parse as an array returns the generic "the query
            // ran".
            rows = response instanceof JsonArray array ? array
                    : response instanceof String text && !text.isBlank() ? new JsonArray(text) : new JsonArray();
        } catch (RuntimeException notRows) { return "the query ran"; }

        // A LinkedHashSet keeps columns in first-seen order across all rows. Rows that are not
        // objects are counted but add no columns.
        Set<String> columns = new LinkedHashSet<>();
        rows.forEach(row -> { if (row instanceof JsonObject json) columns.addAll(json.fieldNames()); });
        // Picks singular or plural, e.g. "1 row", "0 rows", or "3 rows; columns id, name".
        return rows.size() + (rows.size() == 1 ? " row" : " rows")
                + (columns.isEmpty() ? "" : "; columns " + String.join(", ", columns));
    }

    /**
     * Puts the given inputs into the context, under the names of the model variables.
     */
    private void setInputs(List<PageActionVariable> variables, JsonArray inputs) {
        TestContext ctx = Starter.contextMap.get(contextId);
        // Without a live context or declared variables, no buffer is written and the steps run on
        // whatever the context already holds.
        if (ctx == null || variables == null) return;
        for (PageActionVariable variable : variables) {
            // A variable with no matching input is still written, as an empty string. If several
            // inputs share an id, the last one wins.
            String value = "";
            for (Object input : inputs)
                if (input instanceof JsonObject i && variable.getId().equals(i.getString("id")))
                    value = i.getString("value", "");
            KeyValuePair pair = new KeyValuePair();
            pair.key = variable.getName();
            pair.value = value;
            // Translation may change both key and value; the buffer entry uses the translated
            // pair.
            pair = TestContextRoutes.translateVariable(pair, ctx, true);
            ctx.addBuffer(pair.key, pair.value);
        }
    }

    /**
     * Runs one step as it is, through the action endpoint.
     */
    JsonObject executeStep(JsonObject step) throws Exception {
        // Unlike `run`, exceptions from the HTTP call or the reply parsing reach the caller here.
        return execute(step);
    }

    private String runSteps(JsonArray steps) throws Exception {
        String level = "UNDEFINED";
        for (Object next : steps) {
            if (!(next instanceof JsonObject step)) continue;
            // Disabled steps get no result and do not affect the level.
            if (step.getBoolean("isDisabled", false)) continue;
            String stepLevel;
            if (step.getJsonObject("testStepGroup") != null) {
                // Groups recurse, so a group's level is the worst of its own steps.
                stepLevel = runSteps(JsonArrays.orEmpty(step.getJsonObject("testStepGroup"), "testSteps"));
            } else if (step.getJsonObject("pageActionReference") != null) {
                // the nested page action keeps what it ran
                JsonObject nestedRef = step.getJsonObject("pageActionReference");
                // Runs the nested page action in full, including writing its variables into the
                // context buffer. An unknown page action id throws, and the exception ends the
                // whole run in `run`'s ERROR outcome.
                Outcome nested = runPageAction(nestedRef.getString("pageActionId"),
                        JsonArrays.orEmpty(nestedRef, "variables"), nestedRef.getString("userDescription", ""));
                // Copies the nested run's results into this reference so `walk` can reach its
                // leaves through `ranSteps`.
                nestedRef.put("ranSteps", nested.recordedStep() == null ? new JsonArray()
                        : nested.recordedStep().getJsonObject("pageActionReference").getJsonArray("ranSteps"));
                stepLevel = nested.result().getString("result");
                step.put("result", stepLevel);
            } else if (step.getJsonObject("apiAction") != null) {
                JsonObject api = step.getJsonObject("apiAction");
                Outcome nested = runApiRequest(api.getString("requestId"),
                        JsonArrays.orEmpty(api, "variables"), api.getString("userDescription", ""));
                stepLevel = nested.result().getString("result");
                // Nested application calls keep only their final result and message on the step,
                // not the replies they ran.
                step.put("result", stepLevel).put("message", nested.result().getString("message"));
            } else {
                JsonObject execution = execute(step);
                // The endpoint's reply is merged into the step itself, which sits inside the
                // caller's array, so results show up in the recorded step; a missing time defaults
                // to 0.
                step.mergeIn(new JsonObject().put("result", execution.getString("result"))
                        .put("message", execution.getString("message"))
                        .put("executionTimeMs", execution.getValue("executionTimeMs", 0))
                        .put("executionTimestamp", execution.getString("executionTimestamp")));
                stepLevel = levelOf(execution);
            }
            level = worse(level, stepLevel);
            // Stops at the first step worse than WARNING; later steps keep no result and so stay
            // out of the summary.
            if (LEVELS.indexOf(stepLevel) > LAST_ACCEPTABLE) break;
        }
        return level;
    }

    private Outcome outcome(String level, String description, JsonArray ranSteps, JsonObject recordedStep, long spent) {
        String verification = verification(ranSteps);
        JsonArray summary = new JsonArray();
        summarize(ranSteps, summary);
        // Null when no leaf failed. In that case the message reads e.g. "Login: 3 steps ran",
        // where 3 counts leaves that have a result.
        String message = firstProblem(summary);
        JsonObject result = new JsonObject().put("result", level)
                .put("message", message != null ? message : description + ": " + summary.size() + " steps ran")
                .put("executionTimeMs", spent)
                .put("model", description).put("ranSteps", summary);
        if (verification != null) result.put("verification", verification);
        return new Outcome(result, recordedStep, verification);
    }

    /**
     * The worst of the verifications a run made, or null when it made none.
     */
    static String verification(JsonArray ranSteps) {
        String[] worst = {null};
        walk(ranSteps, step -> {
            JsonObject action = step.getJsonObject("webAction");
            if (action == null || !PeripheralExecution.isVerification(action.getString("actionId"),
                    action.getString("subActionId"))) return;
            String result = step.getString("result");
            // FAIL wins over everything. PASS is set only while nothing failed, and other results
            // leave the verdict unchanged.
            if ("FAIL".equals(result)) worst[0] = "FAIL";
            else if ("PASS".equals(result) && worst[0] == null) worst[0] = "PASS";
        });
        return worst[0];
    }

    private static void walk(JsonArray steps, Consumer<JsonObject> leaf) {
        for (Object next : steps) {
            if (!(next instanceof JsonObject step)) continue;
            // Page action references are walked through `ranSteps` (the results), not their
            // definitions; API steps and endpoint replies count as leaves.
            if (step.getJsonObject("testStepGroup") != null)
                walk(JsonArrays.orEmpty(step.getJsonObject("testStepGroup"), "testSteps"), leaf);
            else if (step.getJsonObject("pageActionReference") != null)
                walk(JsonArrays.orEmpty(step.getJsonObject("pageActionReference"), "ranSteps"), leaf);
            else leaf.accept(step);
        }
    }

    /**
     * Lists description, result and message of every leaf step that has a result.
     */
    private static void summarize(JsonArray ranSteps, JsonArray into) {
        walk(ranSteps, leaf -> {
            if (leaf.getString("result") == null) return;
            String name = leaf.getString("userDescription");
            JsonObject action = leaf.getJsonObject("webAction");
            // The name falls back from the leaf's own description to the web action's description,
            // then to its sub action id, and may stay null.
            if (name == null && action != null) name = action.getString("userDescription", action.getString("subActionId"));
            into.add(new JsonObject().put("description", name).put("result", leaf.getString("result"))
                    .put("message", leaf.getString("message")));
        });
    }

    /**
     * The first step of the run that was worse than warning, as one short line, or null.
     */
    private static String firstProblem(JsonArray summary) {
        for (Object next : summary) {
            JsonObject step = (JsonObject) next;
            // A missing result becomes "null", which is not in LEVELS and has index -1, so it
            // never counts as a problem.
            if (LEVELS.indexOf(String.valueOf(step.getString("result"))) > LAST_ACCEPTABLE)
                return step.getString("description") + ": " + step.getString("message");
        }
        return null;
    }

    private JsonObject execute(JsonObject step) throws Exception {
        // A copy, so adding the context id does not change the step that gets recorded.
        JsonObject request = step.copy().put("contextId", contextId);
        HttpRequest call = HttpRequest.newBuilder()
                .uri(URI.create("http://localhost:" + Starter.josfPort + "/api/v2/action"))
                .header("Content-Type", "application/json").header("project-id", projectId)
                .PUT(HttpRequest.BodyPublishers.ofString(request.encode()))
                .timeout(Duration.ofSeconds(120)).build();
        HttpResponse<String> response = CLIENT.send(call, HttpResponse.BodyHandlers.ofString());
        // An empty reply becomes an ERROR that carries the HTTP status. A non-JSON body makes the
        // JsonObject constructor throw instead.
        if (response.body() == null || response.body().isBlank())
            return new JsonObject().put("result", "ERROR")
                    .put("message", "Empty response (HTTP " + response.statusCode() + ")");
        JsonObject json = new JsonObject(response.body());
        // an error in the reply counts as an ERROR result
        if (json.containsKey("errorMessage"))
            return new JsonObject().put("result", "ERROR").put("message", json.getString("errorMessage"));
        return json;
    }

    private static String levelOf(JsonObject execution) {
        String level = execution.getString("result");
        // A missing or unknown result such as "PASSED" becomes ERROR, so unexpected replies count
        // as failures.
        return level != null && LEVELS.contains(level) ? level : "ERROR";
    }

    private static String worse(String a, String b) {
        // Ties keep `a`, and an unknown level has index -1, so any known level replaces it.
        return LEVELS.indexOf(b) > LEVELS.indexOf(a) ? b : a;
    }
}
