/*
 * Turns the tool calls of language models into calls on a PeripheralExecution. Each nested class
 * is a GPTTool with a name, a model-facing description and a JSON input schema, and its execute
 * method reads the model's JSON input and hands the fields on. The steering tools (start, propose,
 * run subgoal, finish) share one execution. CompleteSubgoal and ExecuteSteps are also bound to one
 * SubagentRun and its test case, and both stop acting once that run is finished. ExecuteSteps runs
 * a batch of web action steps, checking guards before each one. CompleteSubgoal may run an
 * expectation step and turn an abort into a finding.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.tools.ExecuteStepTool;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.GetScreenshotTool;
import josf.ai.gpt.tools.ToolImage;

/**
 * The tools of a Peripheral execution: steering the execution (test cases, subgoals, proposals,
 * verdicts) and the JOSF web action steps of the subagents.
 */
final class PeripheralTools {

    /**
     * Only a holder for the nested tool classes; the private constructor keeps it from being
     * instantiated.
     */
    private PeripheralTools() {}

    /**
     * Shared base of the steering tools and CompleteSubgoal: it keeps the tool's name, description
     * and schema text, so a subclass only supplies its constructor arguments and execute. The
     * execution field is package-visible so subclasses can call into it.
     */
    private abstract static class ExecutionTool implements GPTTool {
        final PeripheralExecution execution;
        private final String name;
        private final String description;
        /**
         * The schema is kept as JSON text and only parsed when getInputSchema is called.
         */
        private final String schema;

        ExecutionTool(PeripheralExecution execution, String name, String description, String schema) {
            this.execution = execution;
            this.name = name;
            this.description = description;
            this.schema = schema;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public JsonObject getInputSchema() {
            // Parses the stored text on every call, so each caller gets its own JsonObject and may
            // change it without affecting later calls; a syntax error in a schema text shows up
            // here, not at construction.
            return new JsonObject(schema);
        }
    }

    /**
     * Starts a test case, planned or generated: with a test plan the next planned test case in
     * order; without one, or after the plan in exploratory mode, a new one from title, purpose and
     * rationale, optionally replacing an open proposal.
     */
    static final class StartTestCase extends ExecutionTool {
        StartTestCase(PeripheralExecution execution) {
            // The schema requires no field, because which fields apply depends on whether a test
            // plan exists; that choice is made inside PeripheralExecution.startTestCase, not in
            // this class.
            super(execution, "start_testcase",
                    "Start a new generated test case: a fresh browser and test context, with no state from earlier "
                    + "test cases. Any test case still open is closed as aborted. Then build it up with run_subgoal. "
                    + "With a test plan: give only plannedTestCaseId, the next planned test case in order. Without a "
                    + "test plan, or after the whole plan in exploratory mode: give title, purpose and rationale, and "
                    + "replacesProposalId when it runs an open proposal again.",
                    """
                    {
                      "type": "object", "additionalProperties": false,
                      "properties": {
                        "plannedTestCaseId": { "type": "string",
                          "description": "With a test plan: the id of the next planned test case." },
                        "title": { "type": "string", "maxLength": 120,
                          "description": "Without a test plan: name of the test case, in the language of the input." },
                        "purpose": { "type": "string", "maxLength": 1000,
                          "description": "Without a test plan: what this test case proves." },
                        "rationale": { "type": "string", "maxLength": 1000,
                          "description": "Without a test plan: the PRA rule, requirement or guardrail it covers." },
                        "replacesProposalId": { "type": "string",
                          "description": "The id of an open test plan proposal this test case runs again; its proposal replaces that one." }
                      }
                    }
                    """);
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // Fields the model left out arrive as null (getString on a missing key), so the
            // model's choice between planned and generated reaches startTestCase as a pattern of
            // null and non-null arguments.
            return execution.startTestCase(input.getString("plannedTestCaseId"),
                    input.getString("title"), input.getString("purpose"),
                    input.getString("rationale"), input.getString("replacesProposalId"));
        }
    }

    /**
     * Proposes an extra planned test case for the test plan. It is not executed here: the tester
     * accepts or rejects it after the execution.
     */
    static final class ProposePlannedTestCase extends ExecutionTool {
        ProposePlannedTestCase(PeripheralExecution execution) {
            // The steps schema is spliced in with formatted, so the outer text must keep %s as its
            // only format specifier; the inner text is not formatted, so its ${variable}
            // placeholders pass through literally.
            super(execution, "propose_planned_testcase",
                    "Propose an extra planned test case for the test plan, with its rationale and its logical test "
                    + "steps. It is not executed: the tester accepts or rejects it after the execution. Do not "
                    + "repeat open or rejected proposals.",
                    """
                    {
                      "type": "object", "additionalProperties": false, "required": ["title", "purpose", "rationale", "steps"],
                      "properties": {
                        "title": { "type": "string", "minLength": 1, "maxLength": 120,
                          "description": "In the language of the input." },
                        "purpose": { "type": "string", "minLength": 1, "maxLength": 1000,
                          "description": "What this test case would prove." },
                        "rationale": { "type": "string", "minLength": 1, "maxLength": 1000,
                          "description": "The PRA rule, requirement, guardrail or observation that justifies it." },
                        "steps": %s,
                        "replacesProposalId": { "type": "string",
                          "description": "The id of an open test plan proposal this one renews; it replaces that one." }
                      }
                    }
                    """.formatted("""
                            { "type": "array", "maxItems": 40,
                              "description": "The logical test steps, in order. Each is a text, or a step template with values for its parameters; prefer a step template where one fits, so steps keep one style.",
                              "items": { "type": "object", "additionalProperties": false,
                                "properties": {
                                  "text": { "type": "string", "maxLength": 1000, "description": "One step; leave out for a template." },
                                  "templateId": { "type": "string", "description": "A step template, listed under Step templates." },
                                  "values": { "type": "object", "additionalProperties": { "type": "string" },
                                    "description": "For a template: per parameter its value, which may be a ${variable} or a ${function(…)}." }
                                } } }
                            """));
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // A missing steps key becomes an empty JsonArray rather than null before it reaches
            // proposePlannedTestCase; replacesProposalId is null when absent.
            return execution.proposePlannedTestCase(input.getString("title"),
                    input.getString("purpose"), input.getString("rationale"),
                    input.getJsonArray("steps", new JsonArray()), input.getString("replacesProposalId"));
        }
    }

    /**
     * Proposes a reusable step template (such as logging in); the tester accepts or rejects it
     * after the execution.
     */
    static final class ProposeStepTemplate extends ExecutionTool {
        ProposeStepTemplate(PeripheralExecution execution) {
            // Like a test case proposal, the template is only recorded for the tester's decision;
            // its returned templateId can be used at once in the steps of
            // propose_planned_testcase.
            super(execution, "propose_step_template",
                    "Propose a step template: a named block of logical test steps that several test cases share, such "
                    + "as logging in as a role. Write ${name} where a test case fills in its own value. The tester "
                    + "accepts or rejects it after the execution; your proposed test cases may use it at once by the "
                    + "templateId this returns. Only when no listed step template fits.",
                    """
                    {
                      "type": "object", "additionalProperties": false, "required": ["name", "steps", "rationale"],
                      "properties": {
                        "name": { "type": "string", "minLength": 1, "maxLength": 120 },
                        "steps": { "type": "array", "minItems": 1, "maxItems": 20, "items": { "type": "string", "minLength": 1 } },
                        "rationale": { "type": "string", "minLength": 1, "maxLength": 1000 }
                      }
                    }
                    """);
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // Same default as for test case proposals: a missing steps key is passed as an empty
            // array.
            return execution.proposeStepTemplate(input.getString("name"), input.getJsonArray("steps", new JsonArray()),
                    input.getString("rationale"));
        }
    }

    /** The kinds of expectation source a finding may cite. */
    private static final String SOURCE_KINDS = "\"enum\": [\"goal\", \"purpose\", \"step\", \"rationale\", "
            + "\"requirements\", \"ticket\", \"guardrail\", \"data\", \"marking\", \"intervention\", "
            + "\"memory\", \"glossary\"]";

    /**
     * Runs a subagent that carries out one subgoal in the browser of the current test case. Blocks
     * until the subagent is done and returns its result.
     */
    static final class RunSubgoal extends ExecutionTool {
        RunSubgoal(PeripheralExecution execution) {
            // Only title and instruction are required; execute fills in an empty handover and an
            // empty step list when the model leaves them out.
            super(execution, "run_subgoal",
                    "Have a subagent carry out one subgoal of the current test case in the browser, e.g. 'log in as "
                    + "<role>' or 'create a <record> and save it'. Blocks until the subagent is done and returns its "
                    + "result: status (done, finding, aborted), reason, observation, handover and how many steps were "
                    + "recorded. When testCaseClosed is true the test case is finished; start the next one or finish "
                    + "the execution.",
                    """
                    {
                      "type": "object", "additionalProperties": false, "required": ["title", "instruction"],
                      "properties": {
                        "title": { "type": "string", "minLength": 1, "maxLength": 120,
                          "description": "Name of the step group this subgoal becomes, in the language of the input." },
                        "instruction": { "type": "string", "minLength": 1, "maxLength": 4000,
                          "description": "What the subagent must achieve, how it knows it is done, and what to verify." },
                        "handover": { "type": "string", "maxLength": 4000,
                          "description": "State and data from earlier subgoals the subagent needs: who is logged in, which page is open, values created." },
                        "steps": { "type": "array", "items": { "type": "string" },
                          "description": "The numbers of the logical test steps of this test case that this subgoal covers, from start_testcase: 'B1-B2' for base steps, '2' for a row with all its template steps, '2.1' for one step, '2.1-2.3' for a range. The code gives the subagent their text; it reports a deviation as a detour. Leave out when no logical test step covers this subgoal." }
                      }
                    }
                    """);
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // Each entry is turned into text with String.valueOf, so a number the model sent as 2
            // becomes "2", matching the text form of entries such as "2.1" or "B1-B2"; a JSON null
            // entry would become the text "null".
            List<String> steps = new ArrayList<>();
            input.getJsonArray("steps", new JsonArray()).forEach(s -> steps.add(String.valueOf(s)));
            // handover defaults to an empty string, so runSubgoal receives text, not null, when
            // the model gives none.
            return execution.runSubgoal(input.getString("title"), input.getString("instruction"),
                    input.getString("handover", ""), steps);
        }
    }

    /**
     * Closes the current test case with the verdict the model gives; whether a passed outcome is
     * refused for lacking a passed verification step is decided inside
     * PeripheralExecution.finishTestCase, not in this class.
     */
    static final class FinishTestCase extends ExecutionTool {
        FinishTestCase(PeripheralExecution execution) {
            super(execution, "finish_testcase",
                    "Close the current test case with its outcome. passed: the purpose is proven by at least one "
                    + "passed verification step (refused otherwise). aborted: the purpose could not be proven. A "
                    + "finding is never set here: the code closes the test case itself when a subgoal reports one.",
                    """
                    {
                      "type": "object", "additionalProperties": false, "required": ["outcome", "reason"],
                      "properties": {
                        "outcome": { "type": "string", "enum": ["passed", "finding", "aborted"] },
                        "reason": { "type": "string", "minLength": 1, "maxLength": 2000 },
                        "abortCause": { "type": "string", "enum": ["application", "guardrail", "agent", "environment"],
                          "description": "For aborted: why. application = an element or function is missing; guardrail = going on would break one; agent = a mistake of the agents; environment = the environment failed, not the application. Default agent." }
                      }
                    }
                    """);
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // A missing abortCause is passed on as null; the agent default the description
            // promises is not applied in this method.
            return execution.finishTestCase(input.getString("outcome"), input.getString("reason"),
                    input.getString("abortCause"));
        }
    }

    /**
     * Ends the whole execution with a summary for the tester; only coverage is required, while
     * findings and notShown are left out when there is nothing to report.
     */
    static final class FinishExecution extends ExecutionTool {
        FinishExecution(PeripheralExecution execution) {
            super(execution, "finish_execution",
                    "End the Peripheral execution once the test goal, guardrails and risks are covered, with the "
                    + "execution summary for the tester: what the run as a whole showed, exact and functional, in the "
                    + "language of the Peripheral test case.",
                    """
                    {
                      "type": "object", "additionalProperties": false, "required": ["coverage"],
                      "properties": {
                        "findings": { "type": "array", "items": { "type": "string", "minLength": 1, "maxLength": 200 },
                          "description": "Per Finding one line: the test case as TC<n> and what the application did. Leave out when there is none." },
                        "notShown": { "type": "array", "items": { "type": "string", "minLength": 1, "maxLength": 200 },
                          "description": "What of the test goal could not be shown and why, one line per cause (test data, environment, a limit, stopped). Leave out when everything was shown." },
                        "coverage": { "type": "string", "minLength": 1, "maxLength": 400,
                          "description": "Which parts of the test goal, the requirements and the PRA level the test cases covered, and which not." },
                        "exploratoryNotRun": { "type": "string", "maxLength": 1000,
                          "description": "In exploratory mode, when you ran no test case of your own: why not. In the language of the Peripheral test case." }
                      }
                    }
                    """);
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // ExecutionSummary.of reads the summary fields from the whole input object, while
            // exploratoryNotRun is passed as its own argument and is null when left out.
            return execution.finishExecution(ExecutionSummary.of(input),
                    input.getString("exploratoryNotRun"));
        }
    }

    /**
     * Tool of the subagent of a subgoal: close the subgoal with its status.
     */
    static final class CompleteSubgoal extends ExecutionTool {
        /**
         * The subagent run this tool closes; its isFinished state decides whether an expectation
         * is still run.
         */
        private final SubagentRun run;
        /**
         * Handed to runExpectation to run the expectation step of an abort.
         */
        private final ExecuteStepTool steps;

        CompleteSubgoal(PeripheralExecution execution, SubagentRun run, ExecuteStepTool steps) {
            // Two nested formatted calls build the schema: the innermost puts SOURCE_KINDS into
            // the kind property, the outer one puts the whole sources array into the object.
            // SOURCE_KINDS is a bare "enum" member, so it must stay a fragment without braces to
            // fit between type and description.
            super(execution, "complete_subgoal",
                    "Close your subgoal. Always call this exactly once, as your last action. done: the subgoal is reached. "
                    + "finding: you reached the path and a verification step that checks the expected behaviour failed "
                    + "because the application behaves wrongly; give its stepId as findingStepId. What you only read on "
                    + "the page is not a finding: verify it with a verify step first. aborted: the subgoal cannot be "
                    + "reached (an element or function is missing, or going on would break a guardrail). When you abort "
                    + "because of the application or a guardrail, give in expectation the verify step of what you expected "
                    + "and did not get: JOSF runs it, and when it fails it ends the test case as a finding, so a replay "
                    + "fails at the same point. A finding, and an expectation that is to become one, gives in sources "
                    + "where the expected behaviour comes from, with a literal quote; JOSF checks it.",
                    """
                    {
                      "type": "object", "additionalProperties": false, "required": ["status", "reason", "handover"],
                      "properties": {
                        "status": { "type": "string", "enum": ["done", "finding", "aborted"] },
                        "reason": { "type": "string", "minLength": 1, "maxLength": 2000 },
                        "observation": { "type": "string", "maxLength": 2000,
                          "description": "Required for finding and aborted: what the page showed." },
                        "abortCause": { "type": "string", "enum": ["application", "guardrail", "agent", "environment"],
                          "description": "Required for aborted. application: an element or function of the application is missing. guardrail: going on would break a guardrail. agent: your own mistake (a wrong order, an unknown variable). environment: the environment failed, not the application." },
                        "expectation": { "type": "object",
                          "description": "For aborted: one verify step of what you expected and did not get, with action-id, sub-action-id, object, test-data, description and block, as in execute_steps (for example Object presence of the element that should be there). Required for abortCause application and guardrail, optional for environment." },
                        "sources": %s,
                        "findingStepId": { "type": "string",
                          "description": "Required for finding: the stepId of the verification step (a verify action) in this subgoal that failed because the application behaves wrongly." },
                        "handover": { "type": "string", "maxLength": 4000,
                          "description": "State and data the next subgoal needs." },
                        "detours": {
                          "type": "array",
                          "description": "Routes that deviate from the logical test steps of this subgoal.",
                          "items": {
                            "type": "object", "additionalProperties": false, "required": ["stepIds", "label"],
                            "properties": {
                              "logicalStep": { "type": "string",
                                "description": "The number of the logical test step it deviates from, such as 2.2; required when the subgoal has logical test steps." },
                              "stepIds": { "type": "array", "items": { "type": "string" }, "minItems": 1 },
                              "label": { "type": "string", "minLength": 1, "maxLength": 500 }
                            }
                          }
                        }
                      }
                    }
                    """.formatted("""
                            { "type": "array", "minItems": 1,
                              "description": "Where the behaviour you expected comes from, one entry per place, each with a literal quote from what this execution was given (your instruction passes them on). Required for finding, and for aborted with an expectation that is to become a finding.",
                              "items": {
                                "type": "object", "additionalProperties": false, "required": ["kind", "quote"],
                                "properties": {
                                  "kind": { "type": "string", %s,
                                    "description": "goal: the test goal. purpose: of this test case. step: a logical test step. rationale: of this test case. requirements: the requirements text or a requirements file. ticket: a ticket. guardrail. data: a data source. marking: the tester's explanation of a marking. intervention: the tester's words during a run. memory, glossary: memory.md, glossary.md. AGENTS.md is no source: it says how to work, not how the application behaves." },
                                  "place": { "type": "string", "maxLength": 200,
                                    "description": "Required for step (its number, such as 3 or B2) and ticket (its key); otherwise optional, such as a file name." },
                                  "quote": { "type": "string", "minLength": 1, "maxLength": 1000,
                                    "description": "Literally from that place, at least 3 words (or the whole line when it is shorter)." }
                                }
                              }
                            }
                            """.formatted(SOURCE_KINDS)));
            this.run = run;
            this.steps = steps;
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // An abort because of the application, a guardrail or the environment that carries an
            // expectation: JOSF runs the expectation; unless that returns an error, an abort with a
            // valid expectation source becomes a finding.
            JsonObject expectation = input.getJsonObject("expectation");
            // cause may be null; the equals calls below are written constant-first, so a null
            // cause simply fails them.
            String cause = input.getString("abortCause");
            // All four conditions must hold: an abort, an expectation object, a run still open and
            // one of the three causes. An abort for cause agent, or without any cause, skips the
            // expectation and is completed exactly as sent.
            if ("aborted".equals(input.getString("status")) && expectation != null && !run.isFinished()
                    && ("application".equals(cause) || "guardrail".equals(cause)
                    || "environment".equals(cause))) {
                // runExpectation runs the expectation step for this run; its answer carries the
                // stepId that becomes findingStepId below.
                JsonObject checked = execution.runExpectation(run, expectation, steps, projectId);
                // completeSubgoal is not called on this path, so the subagent gets the error as
                // its tool result instead of a closed subgoal.
                if (checked.containsKey("error")) {
                    return checked;
                }
                // A finding contradicts the verdict of an environment failure: the environment failed,
                // not the application, so there is no expected behaviour to be wrong.
                if (!"environment".equals(cause)) {
                    // A finding needs a valid expectation source.
                    ExpectationSources.Checked sources =
                            ExpectationSources.check(input.getJsonArray("sources"), execution.sourceInputs(run));
                    if (sources.valid()) {
                        // JOSF verified that the expectation is not met: the application misbehaves.
                        input = input.copy()
                                .put("status", "finding")
                                .put("findingStepId", checked.getString("stepId"));
                        input.remove("abortCause");
                    } else {
                        // The status stays aborted; the added sourceNote carries the check's error
                        // text and reaches completeSubgoal with the rest of the input.
                        input = input.copy().put("sourceNote",
                                "Not a finding: the expectation failed, but it has no valid expectation source ("
                                + sources.error() + "); the subgoal stays aborted.");
                    }
                }
            }
            // Reached on every call that does not return an expectation error, including an
            // environment abort, an unchanged abort and a run already finished, where the
            // expectation was skipped.
            return execution.completeSubgoal(run, input);
        }
    }

    /**
     * JOSF web action steps of a subagent, wrapping {@link ExecuteStepTool}: while the tester has
     * paused the execution every step is skipped, and after a failing step, or once the subgoal is
     * closed, every following step is SKIPPED.
     */
    static final class ExecuteSteps implements GPTTool {

        static final String TOOL_NAME = "execute_steps";
        /**
         * Used as maxItems of the steps array in the schema; execute itself does not count the
         * steps against it.
         */
        static final int MAX_STEPS = 20;
        /**
         * The raw web action tool: it supplies the base schema of one step and runs every raw step
         * that passes the guards.
         */
        private final ExecuteStepTool delegate;
        private final PeripheralExecution execution;
        private final SubagentRun run;

        ExecuteSteps(ExecuteStepTool delegate, PeripheralExecution execution, SubagentRun run) {
            this.delegate = delegate;
            this.execution = execution;
            this.run = run;
        }

        @Override
        public String getName() {
            return TOOL_NAME;
        }

        @Override
        public String getDescription() {
            return "Execute an ordered list of JOSF web action steps in the browser of this test case. Put every "
                    + "step you can already plan in one call — for example all fields of a form and its submit "
                    + "button. Steps run in order; at the first that fails the rest is skipped. Per step you get "
                    + "the outcome (PASS, INFO, FAIL, ERROR, SKIPPED), the message, the step as it really ran "
                    + "(secrets masked), a stepId (use it to point out detours) and how many attempts are left. "
                    + "When a failure leaves one attempt, a screenshot of the page is attached: look at it before "
                    + "you try the last time.";
        }

        @Override
        public JsonObject getInputSchema() {
            // Copies the delegate's schema so the fields added here land in a private copy,
            // whatever object the delegate returns.
            JsonObject step = delegate.getInputSchema().copy();
            // description becomes the step's subject in the recorded copy and its name in the
            // results returned by execute.
            step.getJsonObject("properties").put("description", new JsonObject()
                    .put("type", "string").put("minLength", 1).put("maxLength", 300)
                    .put("description", "Short description of this step in the language of the Peripheral test "
                            + "case; it becomes the step description."));
            // Fields for reused models and for rows of a data source.
            JsonObject properties = step.getJsonObject("properties");
            // step-type selects the branch in execute: data-sheet goes to runDataSheetStep, any
            // other value to the model runner, and no step-type to the raw delegate.
            properties.put("step-type", new JsonObject().put("type", "string")
                    .put("enum", new JsonArray().add("page-action").add("api-request").add("query").add("data-sheet"))
                    .put("description", "Only for a reused model (page-action, api-request, query) "
                            + "or to choose a row of a data source (data-sheet). Leave out for a raw action."));
            properties.put("data-source", new JsonObject().put("type", "string")
                    .put("description", "Only with step-type data-sheet: the data source, as named under Data."));
            properties.put("row", new JsonObject().put("type", "string")
                    .put("description", "Only with step-type data-sheet: the row to use, as named under Data."));
            properties.put("referenceId", new JsonObject().put("type", "string")
                    .put("description", "Only with step-type: the id of the page action, API request or "
                            + "query (search_models)."));
            properties.put("inputParameters", new JsonObject().put("type", "array")
                    .put("description", "Only with step-type: the model's input parameters by id "
                            + "(get_model_detail).")
                    .put("items", new JsonObject().put("type", "object").put("additionalProperties", false)
                            .put("required", new JsonArray().add("id").add("value"))
                            .put("properties", new JsonObject().put("id", new JsonObject().put("type", "string"))
                                    .put("value", new JsonObject().put("type", "string")))));
            // minLength 1 keeps out an empty block name but not one made of spaces; execute
            // rejects such a step as blank.
            properties.put("block", new JsonObject()
                    .put("type", "string").put("minLength", 1).put("maxLength", 120)
                    .put("description", "The block this step belongs to, in the language of the Peripheral "
                            + "test case: a set of steps that belong together and could be one reusable page "
                            + "action, such as 'Log in as <role>' or 'Fill in the <record> form'. Steps of the "
                            + "same block share the exact same name; a verification belongs to the block it "
                            + "checks."));
            // Replaces any required list of the delegate's schema, so only description and block
            // are required by the schema; the missing action-id of a raw step is caught in execute
            // instead.
            step.put("required", new JsonArray().add("description").add("block"));
            // The model sends one object whose steps array holds 1 to MAX_STEPS step objects, each
            // following the extended step schema.
            return new JsonObject()
                    .put("type", "object").put("additionalProperties", false)
                    .put("required", new JsonArray().add("steps"))
                    .put("properties", new JsonObject().put("steps", new JsonObject()
                            .put("type", "array").put("minItems", 1).put("maxItems", MAX_STEPS)
                            .put("items", step)));
        }

        @Override
        public JsonObject execute(JsonObject input, String projectId) {
            // A closed subgoal accepts no more steps: the whole call is refused before any step is
            // recorded.
            if (run.isFinished()) {
                return new JsonObject().put("error", "This subgoal is closed. Do not call any more tools.");
            }
            // A missing steps key gives an empty batch: executed 0, skipped 0 and no results.
            JsonArray steps = input.getJsonArray("steps", new JsonArray());
            JsonArray results = new JsonArray();
            // Turns true at the first answer that did not pass and stays true for the rest of the
            // batch.
            boolean stopped = false;
            int executed = 0;
            // The answer of the step that stopped the batch, if any.
            JsonObject failed = null;
            for (Object item : steps) {
                // Entries that are not objects are neither run nor listed in results, yet they
                // still count as skipped, since skipped is steps.size() minus executed.
                if (!(item instanceof JsonObject stepInput)) {
                    continue;
                }
                // The pause is checked per step and before the failure check, so a pause mid-batch
                // turns every remaining step into a pause record, even after a failed step, and
                // none of them counts as executed.
                if (execution.isPaused()) {
                    // The tester interrupted the execution: refuse to act, one record per refused step.
                    execution.skippedByPause(run, stepInput.getString("description", ""));
                    results.add(new JsonObject().put("description", stepInput.getString("description", ""))
                            .put("result", "SKIPPED")
                            .put("message", "Not executed: paused by tester."));
                    continue;
                }
                // isFinished is checked again per step, so a run finished during the batch skips
                // the rest; both cases get the same message.
                if (stopped || run.isFinished()) {
                    results.add(new JsonObject().put("description", stepInput.getString("description", ""))
                            .put("result", "SKIPPED")
                            .put("message", "Not executed: an earlier step failed."));
                    continue;
                }
                // JSON schema cannot forbid blank strings: a blank option means "not set".
                if (stepInput.getValue("step-type") instanceof String type && type.isBlank()) {
                    // The blank step-type is removed from the step object inside the input itself,
                    // before the copy below, so neither the branch tests nor withSubject see it.
                    stepInput.remove("step-type");
                }
                // withSubject is the copy that is recorded: the step plus a subject equal to its
                // description, while stepInput is the object that runs.
                JsonObject withSubject = stepInput.copy()
                        .put("subject", stepInput.getString("description", ""));
                // Read per step from the test case, so each step uses the current test context.
                String contextId = run.testCase.getTestContextId();
                // stepStarted and stepFinished bracket each step; the finally below calls
                // stepFinished even when a branch throws, though the exception still ends the
                // batch.
                execution.stepStarted(stepInput.getString("description", ""));
                JsonObject answer;
                try {
                    // The block check comes first, so a data-sheet or model step without a block
                    // is rejected before its own checks run.
                    if (stepInput.getString("block", "").isBlank()) {
                        // A step outside any block is rejected without running.
                        answer = execution.recordStep(run, withSubject, new JsonObject()
                                .put("result", "REJECTED")
                                .put("message", "Rejected, not executed: every step needs a block, the "
                                        + "name of the set of steps it belongs to (for example 'Log in as <role>')."));
                    } else if ("data-sheet".equals(stepInput.getString("step-type"))) {
                        // Data-sheet steps are run and recorded by the execution itself; this
                        // method only receives the answer.
                        answer = execution.runDataSheetStep(run, stepInput, withSubject);
                    } else if (stepInput.getString("step-type") != null) {
                        // A reused model: checked first, then run and recorded as it really ran.
                        String refused = execution.modelRefusal(stepInput, contextId,
                                run.testCase.getApplicationValues(), execution.inTestInput(run));
                        if (refused != null) {
                            // A refused model step is recorded with no recorded step and no
                            // verification, and gets no screenshot record.
                            answer = execution.recordStep(run, withSubject,
                                    new JsonObject().put("result", "REJECTED").put("message", refused),
                                    null, null);
                        } else {
                            // A new runner per step, bound to the project and the current test
                            // context; its outcome carries the result, the step as it really ran
                            // and any verification, and all three are recorded together.
                            ModelStepRunner.Outcome model = new ModelStepRunner(projectId, contextId).run(stepInput);
                            answer = execution.recordStep(run, withSubject, model.result(),
                                    model.recordedStep(), model.verification());
                            // No screenshot is handed over for a model step: recordStepScreenshot
                            // gets null.
                            execution.recordStepScreenshot(run, answer, null);
                        }
                    } else {
                        // Called on stepInput before the checks below, so whatever it changes in
                        // the step is what they check and what runs.
                        execution.correctAction(stepInput);
                        // The guards form a chain: each later check runs only while refused is
                        // still null, so the first refusal wins and is the message recorded. The
                        // order is missing action-id, action set, variables, then system values.
                        String refused = stepInput.getString("action-id", "").isBlank()
                                ? "Rejected, not executed: a raw step needs action-id"
                                        + " (or give step-type for a model)."
                                : execution.actionSetRefusal(stepInput);
                        if (refused == null) {
                            refused = VariableGuard.checkStep(stepInput, contextId,
                                    execution.dataHints());
                        }
                        if (refused == null) {
                            refused = SystemValueGuard.check(stepInput, contextId,
                                    run.testCase.getApplicationValues(), execution.inTestInput(run));
                        }
                        // The delegate hands the screenshot taken after the action to this callback.
                        String[] screenshot = new String[1];
                        // A refused step is never sent to the delegate; its REJECTED answer is
                        // recorded the same way as a real outcome.
                        JsonObject outcome = refused != null
                                ? new JsonObject().put("result", "REJECTED").put("message", refused)
                                : delegate.execute(stepInput, projectId,
                                        png -> screenshot[0] = png);
                        answer = execution.recordStep(run, withSubject, outcome);
                        // Only raw steps that reached the delegate get a screenshot record.
                        if (refused == null) {
                            execution.recordStepScreenshot(run, answer, screenshot[0]);
                        }
                    }
                } finally {
                    execution.stepFinished();
                }
                // Rejected steps count as executed too: executed counts every step that got an
                // answer from recordStep or runDataSheetStep, not only steps that acted in the
                // browser.
                executed++;
                // put changes the answer object itself, so failed also carries the description
                // used later in the screenshot notice.
                results.add(answer.put("description", stepInput.getString("description", "")));
                // Any answer that did not pass, REJECTED included, stops the batch; failed keeps
                // that first such answer, since later steps only add SKIPPED records.
                if (!PeripheralExecution.passed(answer)) {
                    stopped = true;
                    failed = answer;
                }
            }
            // Example: five steps where the third fails give executed 3, skipped 2 and five
            // entries in results; a batch of five sent while paused gives executed 0, skipped 5.
            JsonObject result = new JsonObject()
                    .put("executed", executed)
                    .put("skipped", steps.size() - executed)
                    .put("results", results);
            // Before the last attempt, send the subagent a screenshot of the page as it looks now.
            GPTInterface gpt = run.gpt;
            // Only when the failed step leaves exactly one attempt and the subagent's model takes
            // images; otherwise no screenshot is attached and no notice is sent.
            if (oneAttemptLeft(failed) && gpt != null && gpt.takesImages()) {
                // Captured fresh from the test context, so it shows the page as it is after the
                // batch stopped.
                JsonObject shot = GetScreenshotTool.capture(run.testCase.getTestContextId(), "");
                String description = failed.getString("description", "");
                // The notice names the step by its stripped description in curly quotes, or as
                // "the step" when the description is blank.
                String step = description.isBlank() ? "the step" : "“" + description.strip() + "”";
                // ToolImage.of yields an image only when the capture holds one; the fallback
                // notice shows the capture's error text, or "no image" when it has none.
                ToolImage.of(shot).ifPresentOrElse(image -> {
                    // The image is attached to the result, whose screenshot key carries the text
                    // telling the subagent why it was sent.
                    image.attachTo(result.put("screenshot",
                            ONE_ATTEMPT_LEFT));
                    execution.notice(run.session, "Sending a screenshot to the subagent: one "
                            + "attempt is left for " + step + ".");
                }, () -> execution.notice(run.session, "No screenshot sent to the subagent "
                        + "before its last attempt: " + shot.getString("error", "no image")));
            }
            return result;
        }

        /**
         * Whether the failed step did not stop the run and leaves exactly one attempt, for the step
         * or for the test case.
         */
        static boolean oneAttemptLeft(JsonObject failed) {
            // A stop key means no further attempt, so it rules out the screenshot; a missing
            // counter defaults to 0 and never matches. Example: attemptsLeftForStep 2 with
            // attemptsLeftForTestCase 1 gives true, 2 with 3 gives false.
            return failed != null && !failed.containsKey("stop")
                    && (failed.getInteger("attemptsLeftForStep", 0) == 1
                    || failed.getInteger("attemptsLeftForTestCase", 0) == 1);
        }

        /**
         * Sent as the value of the screenshot key, next to the attached image.
         */
        static final String ONE_ATTEMPT_LEFT = "One attempt is left: JOSF attached a screenshot of the "
                + "page after this failure. Look at it before you try again.";
    }

}
