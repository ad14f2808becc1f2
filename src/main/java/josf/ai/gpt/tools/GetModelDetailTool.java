/*
 * Looks up one stored project model by id and type and returns a JSON summary of it, or a JSON
 * object with an error field. execute dispatches on type to one of four lookups: database queries
 * across all database configurations, page actions from ModelIndex, traditional test cases, and
 * API requests together with their resource. Each lookup reads the whole list and takes the first
 * id match. The page action, test case and API request lookups turn any exception into an error
 * object. pageActionSummary works from an index entry alone, with no project lookup.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import josf.ai.gpt.models.ChatContext;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.base.TraditionalTestCase;
import josf.model.testStep.TestStep;

import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

/**
 * Tool that retrieves the full details of a specific JOSF model.
 */
public class GetModelDetailTool implements GPTTool {

    private final ChatContext context;

    public GetModelDetailTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "get_model_detail";
    }

    @Override
    public String getDescription() {
        return "Get the full details of a specific JOSF model by its id and type. Use search_models first to find the correct id and type before calling this tool.";
    }

    @Override
    public JsonObject getInputSchema() {
        // Only id and type are required; resourceId may be left out even for api_request, because
        // the request's own resource id is used when it is absent.
        return new JsonObject("""
            {
              "type": "object",
              "properties": {
                "id": {
                  "type": "string",
                  "description": "The model id (request id for api_request type)"
                },
                "resourceId": {
                  "type": "string",
                  "description": "The resource id (required for api_request type)"
                },
                "type": {
                  "type": "string",
                  "enum": ["page_action", "test_case", "api_request", "query"],
                  "description": "The model type"
                }
              },
              "required": ["id", "type"]
            }
            """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        String id = input.getString("id");
        String type = input.getString("type");
        // type is matched exactly; an unknown value such as "pageAction" returns an error naming
        // it instead of throwing.
        return switch (type) {
            case "page_action" -> getPageActionDetail(projectId, id);
            case "test_case" -> getTestCaseDetail(projectId, id);
            case "api_request" -> getApiRequestDetail(projectId, id, input.getString("resourceId"));
            case "query" -> getQueryDetail(projectId, id);
            default -> new JsonObject().put("error", "Unknown model type: " + type);
        };
    }

    /**
     * Searches every database configuration in the project; a database with a null query list is
     * treated as empty, and the first query whose id matches wins.
     */
    private JsonObject getQueryDetail(String projectId, String id) {
        for (var database : DatabaseConfigurationController.all(projectId)) {
            for (var query : database.getQueries() == null ? List.<DatabaseQuery>of() : database.getQueries()) {
                if (!query.getQueryId().equals(id)) continue;
                JsonObject json = new JsonObject()
                    .put("id", id)
                    .put("type", "query")
                    .put("title", query.getTitle())
                    .put("description", query.getDescription())
                    .put("database", database.getDisplayName())
                    .put("sql", query.getExecutionString());
                // The parameter list is added only when non-empty, each entry with its name and
                // id, so a query without parameters has no inputParameters field at all.
                var params = query.getQueryVariableList();
                if (params != null && !params.isEmpty()) {
                    JsonArray paramsJson = new JsonArray();
                    params.forEach(v -> paramsJson.add(new JsonObject()
                        .put("name", v.getName())
                        .put("id", v.getId())));
                    json.put("inputParameters", paramsJson);
                }
                return json;
            }
        }
        return new JsonObject().put("error", "Query not found: " + id);
    }

    private JsonObject getPageActionDetail(String projectId, String id) {
        try {
            // Only page_action entries are read from the index; the first one with an exactly
            // equal id is used.
            var action = ModelIndex.read(projectId, Set.of("page_action")).stream()
                    .filter(e -> e.id().equals(id)).findFirst().orElse(null);
            if (action == null) return new JsonObject().put("error", "Page action not found: " + id);
            return pageActionSummary(action);
        } catch (Exception e) {
            return new JsonObject().put("error", "Failed to load page action: " + e.getMessage());
        }
    }

    /**
     * The description of a page action as the agent works with it, filled in from
     * the index, together with its steps, which the page action runs all together
     * as one step.
     */
    static JsonObject pageActionSummary(ModelIndex.Entry action) {
        // Step texts are joined with "; ", so steps "open login" and "click submit" read "open
        // login; click submit" inside the description.
        String stepsDescription = String.join("; ", action.steps().stream()
                .map(ModelIndex.Step::text).toList());
        JsonObject actionJson = new JsonObject();
        actionJson.put("id", action.id());
        actionJson.put("type", "pageAction");
        actionJson.put("title", action.title());
        // The description packs title, description and step texts into one string, while the steps
        // field below lists each step line separately.
        actionJson.put("description", String.format(
                "action title: %s, action description: %s, steps description: %s",
                action.title(), action.description(), stepsDescription));
        actionJson.put("pageObject", action.context());
        actionJson.put("kind", action.kind());
        actionJson.put("navigatesItself", action.navigatesItself());
        // Inputs and needed variables are copied into new lists for the JsonArray and are left out
        // entirely when empty.
        if (!action.inputs().isEmpty())
            actionJson.put("inputParameters", new JsonArray(new ArrayList<>(action.inputs())));
        if (!action.needs().isEmpty())
            actionJson.put("usesVariables", new JsonArray(new ArrayList<>(action.needs())));
        // Every captured step, not only the leading ones.
        actionJson.put("steps", new JsonArray(action.stepLines(Integer.MAX_VALUE)));
        // The note goes out with every summary, so the agent always sees that the action is a
        // single unit.
        actionJson.put("note", "These steps are fixed: the page action runs them all "
                + "as one step. You cannot change, skip or add a step inside it; add your "
                + "own steps before or after it.");
        return actionJson;
    }

    @SuppressWarnings("deprecation")
    private JsonObject getTestCaseDetail(String projectId, String id) {
        try {
            // Reads all traditional test cases of the project and compares with id.equals, so a
            // test case with a null id never matches.
            Optional<TraditionalTestCase> tc = TraditionalTestCaseRoutes.readAll(projectId).stream()
                    .filter(t -> id.equals(t.id)).findFirst();
            if (tc.isEmpty()) return new JsonObject().put("error", "Test case not found: " + id);
            TraditionalTestCase testCase = tc.get();
            JsonObject testCaseJson = new JsonObject();
            testCaseJson.put("id", testCase.id);
            testCaseJson.put("type", "testCase");
            testCaseJson.put("title", testCase.title);
            // User descriptions of the steps are concatenated with no separator, so "a" and "b"
            // give "ab"; the result carries only id, type, title and description.
            String stepsDescription = String.join("", Arrays.asList(testCase.steps).stream().map(TestStep::getUserDescription).toList()); //TODO: (lang) + get more information from steps
            testCaseJson.put("description", String.format("test case title: %s, test case description: %s, steps description: %s", testCase.title, testCase.description, stepsDescription));
            return testCaseJson;
        } catch (Exception e) {
            // Any failure while reading or building, including one from the steps, comes back as
            // an error field with the exception message.
            return new JsonObject().put("error", "Failed to load test case: " + e.getMessage());
        }
    }

    private JsonObject getApiRequestDetail(String projectId, String requestId, String resourceId) {
        try {
            Optional<Request> requestOpt = RequestRoutes.readAllModelsV3(projectId).stream()
                    .filter(r -> requestId.equals(r.id)).findFirst();
            if (requestOpt.isEmpty()) return new JsonObject().put("error", "Request not found: " + requestId);
            Request request = requestOpt.get();
            // A resourceId given by the model takes precedence; when it is null, the request's own
            // apiResourceId is used.
            String resId = resourceId != null ? resourceId : request.apiResourceId;
            // Resources are read in full and matched by id, so a request whose resource has been
            // removed gets the "Resource not found" error.
            Optional<Resource> resourceOpt = ResourceRoutes.readAllModelsV3(projectId).stream()
                    .filter(r -> resId.equals(r.id)).findFirst();
            if (resourceOpt.isEmpty()) return new JsonObject().put("error", "Resource not found: " + resId);
            return buildRequestSummary(resourceOpt.get(), request);
        } catch (Exception e) {
            return new JsonObject().put("error", "Failed to load API request: " + e.getMessage());
        }
    }
    /**
     * Combines the request's own fields with the path and HTTP method of its resource; method is
     * null when the resource has none.
     */
    @SuppressWarnings("deprecation")
    private JsonObject buildRequestSummary(Resource resource, Request request) {
        JsonObject requestJson = new JsonObject();
        requestJson.put("id", request.id);
        requestJson.put("type", "apiRequest");
        requestJson.put("title", request.title);
        requestJson.put("description", request.description);
        requestJson.put("path", resource.path);
        requestJson.put("method", resource.method != null ? resource.method.name() : null);
        //TODO: add traditional test case
        if (request.postCondition != null && request.postCondition.steps != null) {
            String stepsDescription = String.join("", Arrays.asList(request.postCondition.steps).stream().map(TestStep::toString).toList()); //TODO: (lang)
            requestJson.put("post-request-steps", stepsDescription);
        }
        // Variables are listed as name and id pairs, and the field is left out when there are
        // none.
        var variables = request.getVariableList();
        if (variables != null && !variables.isEmpty()) {
            JsonArray paramsJson = new JsonArray();
            variables.forEach(v -> paramsJson.add(new JsonObject()
                    .put("name", v.getName())
                    .put("id", v.getId())));
            requestJson.put("inputParameters", paramsJson);
        }
        return requestJson;
    }
}
