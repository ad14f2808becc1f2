/*
 * Declares a model-callable tool whose arguments carry a titled group of test steps, each either a
 * raw action or a reference to an existing page action or API request. getName, getDescription and
 * getInputSchema tell the model how to call it, while execute ignores the arguments and only
 * acknowledges, so the steps exist only in the call's arguments. No state is kept, and calls may
 * repeat in any order, once per group.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

/**
 * Tool that lets the agent emit a structured group of JOSF test steps
 * to the user. It only defines the schema; execution just acknowledges
 * the call.
 */
public class EmitStepTableTool implements GPTTool {

    /**
     * The name the model uses to call this tool; getName returns it, and being public static it
     * can be read without an instance.
     */
    public static final String TOOL_NAME = "emit_step_table";

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        // Guidance for the model: one call per logical group, repeated in sequence for several
        // groups, and structured steps only through this tool rather than JOSF-message tags.
        // Nothing in execute enforces any of it.
        return "Emit one logical group of JOSF test steps to the user. "
             + "Call this tool once per logical group of related steps. "
             + "For multiple groups, call this tool multiple times in sequence. "
             + "Do NOT generate <JOSF-message> tags — use this tool exclusively "
             + "for all structured step output.";
    }

    /**
     * Parses the text block on every call, so each caller gets a separate JsonObject. At the top
     * level the title must be 1 to 250 characters and steps needs at least one item, and
     * additionalProperties false at each level rejects unknown keys.
     */
    @Override
    public JsonObject getInputSchema() {
        // Each step item must match exactly one oneOf branch. The raw branch has no step-type
        // property and forbids extra keys, so an item with step-type falls to a reference branch,
        // where the const value page-action or api-request picks the branch. Raw steps require
        // action-id, sub-action-id, object and description; sub-action-id has no minLength, so an
        // empty string marks an action without sub-actions. Reference steps require step-type,
        // referenceId and description, with optional inputParameters keyed by id. Values may be
        // string, number, boolean or null, and under JSON Schema maxLength limits only strings.
        return new JsonObject("""
            {
              "type": "object",
              "additionalProperties": false,
              "required": ["title", "steps"],
              "properties": {
                "title": {
                  "type": "string",
                  "description": "An instructive title describing what this group of steps does",
                  "minLength": 1,
                  "maxLength": 250
                },
                "steps": {
                  "type": "array",
                  "minItems": 1,
                  "items": {
                    "type": "object",
                    "oneOf": [
                      {
                        "description": "A raw JOSF action step",
                        "additionalProperties": false,
                        "required": ["action-id", "sub-action-id", "object", "description"],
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
                          "description": {
                            "type": "string",
                            "description": "Human-readable description of this step",
                            "minLength": 1,
                            "maxLength": 2000
                          },
                          "options": {
                            "type": "array",
                            "description": "Action-specific options. Value type MUST match the option declared type: boolean for boolean options, integer for integer options, string for string options.",
                            "items": {
                              "type": "object",
                              "additionalProperties": false,
                              "required": ["name", "value"],
                              "properties": {
                                "name": { "type": "string", "minLength": 1, "maxLength": 200 },
                                "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
                              }
                            }
                          },
                          "test-data": {
                            "type": "string",
                            "description": "Test data value. May contain JOSF functions like ${dateTime(format)}, ${random.finance.iban()}, etc.",
                            "maxLength": 5000
                          },
                          "object": {
                            "type": "string",
                            "description": "Element locator (UI: id=..., xpath=..., cssSelector=...) or field path (API: $.field)",
                            "maxLength": 5000
                          }
                        }
                      },
                      {
                        "description": "A reference to an existing JOSF page action",
                        "additionalProperties": false,
                        "required": ["step-type", "referenceId", "description"],
                        "properties": {
                          "step-type": { "type": "string", "const": "page-action" },
                          "referenceId": { "type": "string", "minLength": 1, "maxLength": 200 },
                          "description": { "type": "string", "minLength": 1, "maxLength": 2000 },
                          "inputParameters": {
                            "type": "array",
                            "items": {
                              "type": "object",
                              "additionalProperties": false,
                              "required": ["id", "value"],
                              "properties": {
                                "id": { "type": "string", "minLength": 1, "maxLength": 200 },
                                "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
                              }
                            }
                          }
                        }
                      },
                      {
                        "description": "A reference to an existing JOSF API request",
                        "additionalProperties": false,
                        "required": ["step-type", "referenceId", "description"],
                        "properties": {
                          "step-type": { "type": "string", "const": "api-request" },
                          "referenceId": { "type": "string", "minLength": 1, "maxLength": 200 },
                          "description": { "type": "string", "minLength": 1, "maxLength": 2000 },
                          "inputParameters": {
                            "type": "array",
                            "items": {
                              "type": "object",
                              "additionalProperties": false,
                              "required": ["id", "value"],
                              "properties": {
                                "id": { "type": "string", "minLength": 1, "maxLength": 200 },
                                "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
                              }
                            }
                          }
                        }
                      }
                    ]
                  }
                }
              }
            }
            """);
    }

    /**
     * Always returns {@code {"status": "ok"}}.
     */
    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // Builds a fresh acknowledgement without reading input or projectId; there is no I/O and
        // no failure path, and nothing here checks the input against the schema.
        return new JsonObject().put("status", "ok");
    }
}
