package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatContext;
import josf.util.Logger;

import webApp.Starter;

/**
 * Client tool that lets the LLM execute a single JOSF web action step
 * immediately against the live browser session.
 *
 * <p>The step is sent to the local action endpoint within the chat's test
 * context, and the result (PASS/FAIL/ERROR), message and executed step are
 * returned so the LLM can adapt its plan.</p>
 */
public class ExecuteStepTool implements GPTTool {

    /**
     * Supplies the test context id, so every step runs in this chat's browser session.
     */
    private final ChatContext context;

    public ExecuteStepTool(ChatContext context) {
        this.context = context;
    }

    /** Maximum time (seconds) to wait for a single step to execute. */
    public static final int STEP_TIMEOUT_SECONDS = 30;

    public static final String TOOL_NAME = "execute_step";

    private final Logger LOG = Logger.getLogger(ExecuteStepTool.class.getName());

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        return "Execute a single JOSF web action step immediately in the active test session. "
             + "Use this tool to perform UI interactions or verifications on the live browser. "
             + "Returns the execution result (PASS, FAIL, ERROR), any message from the action, "
             + "and the step as it actually ran (with variables and functions resolved; secrets masked).";
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject("""
            {
              "type": "object",
              "additionalProperties": false,
              "required": ["action-id", "sub-action-id", "object"],
              "properties": {
                "action-id": {
                  "type": "string",
                  "description": "The actionId from the JOSF action catalog",
                  "minLength": 1,
                  "maxLength": 200
                },
                "sub-action-id": {
                  "type": "string",
                  "description": "The subActionId variant of the action. Empty string when the action has no subActions.",
                  "maxLength": 200
                },
                "object": {
                  "type": "string",
                  "description": "Element locator (id=..., xpath=..., cssSelector=...) or field path ($.field)",
                  "maxLength": 5000
                },
                "test-data": {
                  "type": "string",
                  "description": "Test data value. IMPORTANT: always store dynamic values in a named variable first (using a set/store step), then reference them here as ${variableName}. Only use a literal value for truly static constants. May also use JOSF functions like ${dateTime(format)}, ${random.finance.iban()}, etc.",
                  "maxLength": 5000
                },
                "options": {
                  "type": "array",
                  "description": "Action-specific options.",
                  "items": {
                    "type": "object",
                    "additionalProperties": false,
                    "required": ["name", "value"],
                    "properties": {
                      "name": { "type": "string", "minLength": 1, "maxLength": 200 },
                      "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
                    }
                  }
                }
              }
            }
            """);
    }

    /**
     * Executes the step against the live test context without a screenshot
     * consumer.
     */
    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        return execute(input, projectId, null);
    }

    /**
     * Executes the step against the live test context and forwards any
     * screenshot returned with the action result to {@code failureScreenshot}.
     *
     * @param input             step definition (action-id, sub-action-id,
     *                          object, test-data, options)
     * @param projectId         project context
     * @param failureScreenshot receives the screenshot when the response
     *                          contains a non-blank one; may be {@code null}
     * @return {@code {result, message, executionTimeMs?, step?}} — the step is
     *         echoed as returned by the action endpoint — or
     *         {@code {"error": "..."}} for transport problems
     *         (e.g. step timeout)
     */
    public JsonObject execute(JsonObject input, String projectId, Consumer<String> failureScreenshot) {
        // All actions are sent as raw steps.
        JsonObject testObject = new JsonObject()
                .put("type", "raw")
                .put("object", input.getString("object", ""));

        JsonObject testdata = new JsonObject().put("data", input.getString("test-data", ""));

        JsonObject webAction = new JsonObject()
                .put("actionId", input.getString("action-id"))
                .put("subActionId", input.getString("sub-action-id", ""))
                .put("object", testObject)
                .put("testdata", testdata)
                .put("options", input.getValue("options") instanceof JsonArray ?
                        input.getJsonArray("options") : new JsonArray());

        JsonObject body = new JsonObject()
                .put("contextId", context.getTestContextId())
                .put("webAction", webAction);

        // Calls this application's own REST endpoint on the local port, not the browser directly.
        String url = "http://localhost:" + Starter.josfPort + "/api/v2/action";
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("project-id", projectId != null ? projectId : "")
                    .PUT(HttpRequest.BodyPublishers.ofString(body.encode()))
                    .timeout(Duration.ofSeconds(STEP_TIMEOUT_SECONDS))
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.body() == null || response.body().isBlank()) {
                return new JsonObject().put("error",
                        "Empty response from action endpoint (HTTP " + response.statusCode() + ")");
            }

            JsonObject full = new JsonObject(response.body());

            // Hand any screenshot to the consumer; the summary returned to the
            // LLM carries only the textual outcome and step.
            if (failureScreenshot != null && full.getJsonObject("webAction") != null) {
                String screenshot = full.getJsonObject("webAction").getString("screenshot");
                if (screenshot != null && !screenshot.isBlank()) {
                    failureScreenshot.accept(screenshot);
                }
            }

            // Slim the action result into a text-only summary for the LLM.
            if (full.containsKey("errorMessage")) {
                return new JsonObject()
                        .put("result", "ERROR")
                        .put("message", full.getString("errorMessage", ""));
            }
            // A response without "result" is reported as UNKNOWN rather than failing.
            JsonObject summary = new JsonObject()
                    .put("result", full.getString("result", "UNKNOWN"))
                    .put("message", full.getString("message", ""));
            if (full.containsKey("executionTimeMs")) {
                summary.put("executionTimeMs", full.getLong("executionTimeMs"));
            }
            JsonObject executed = executedStep(full);
            if (executed != null) {
                summary.put("step", executed);
            }
            return summary;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new JsonObject().put("error", "Step execution interrupted");
        } catch (HttpTimeoutException e) {
            return new JsonObject().put("error",
                    "Step execution failed: the step did not finish within " + STEP_TIMEOUT_SECONDS + " seconds");
        } catch (Exception e) {
            LOG.error("ExecuteStepTool: failed to execute step", e);
            return new JsonObject().put("error", "Step execution failed: " + e.getMessage());
        }
    }

    /**
     * Builds the echo of what the action actually ran from the response's
     * {@code webAction}; returns {@code null} when the response has none.
     */
    private static JsonObject executedStep(JsonObject response) {
        JsonObject webAction = response.getJsonObject("webAction");
        if (webAction == null) {
            return null;
        }
        JsonObject step = new JsonObject()
                .put("action-id", webAction.getString("actionId"))
                .put("sub-action-id", webAction.getString("subActionId", ""));
        JsonObject object = webAction.getJsonObject("object");
        if (object != null) {
            step.put("object", object.getString("object", ""));
        }
        JsonObject testdata = webAction.getJsonObject("testdata");
        if (testdata != null) {
            step.put("test-data", testdata.getString("data", ""));
        }
        JsonArray options = webAction.getJsonArray("options");
        // An empty options array is left out to keep the summary short.
        if (options != null && !options.isEmpty()) {
            step.put("options", options);
        }
        return step;
    }
}
