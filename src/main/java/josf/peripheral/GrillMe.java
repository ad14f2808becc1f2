/*
 * Builds the prompt section and the tool set for a grill-me conversation about one Peripheral test
 * case, and checks what the model's proposal tools send back. contextSection converts the editor's
 * map into a PeripheralTestCase and renders each input as a Markdown heading. Each input gets a
 * manifest row, and the helpers collect notices; the manifest and the notices are saved together
 * at the end. tools() assembles the tools. Each proposal tool checks its input against the editor
 * state in the ChatContext (planned test case ids, row counts, usable step templates, known
 * variables) and returns either an error object or what the tester is shown. Only the test plan
 * and step template tools save proposals. Settings are read on each call through
 * PeripheralStorage, and a read failure falls back on defaults or on the chat's own choice.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.prompt.PrePromptBuilder;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.GetModelDetailTool;
import josf.ai.gpt.tools.ProjectKnowledgeTool;
import josf.ai.gpt.tools.QuestionTool;
import josf.ai.gpt.tools.SearchModelsTool;
import josf.ai.settings.ProjectAiSettings;
import josf.peripheral.actionset.ActionCatalog;
import josf.peripheral.actionset.ActionSetResolver;
import josf.peripheral.actionset.EffectiveActionSet;
import josf.storage.workspace.AISettingsInterface;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import webApp.Starter;

/**
 * Grill-me: questions the tester about one Peripheral test case and proposes changes to its fields, planned test
 * cases, step templates, glossary terms, memory corrections and marking withdrawals, each for the tester to accept
 * or reject.
 */
public final class GrillMe {

	private static final Logger LOG = Logger.getLogger(GrillMe.class);

	/**
	 * Maximum stripped length, in characters, of a glossary that is inlined into the prompt.
	 * glossarySection replaces a longer one with a hint to search it, and the manifest row then
	 * says searchOnly. For example, 8,000 characters are inlined, while 8,001 are not.
	 */
	static final int GLOSSARY_INLINE_LIMIT = 8000;

	/** The fields of a planned test case, and the base steps, that a change may name. */
	static final String PLANNED_PURPOSE = "plannedTestCasePurpose";
	static final String PLANNED_STEPS = "plannedTestCaseSteps";
	static final String BASE_STEPS = "baseSteps";
	/**
	 * The three planned fields need a plannedTestCaseId in a change, and PLANNED_WITHOUT_BASE
	 * takes a Boolean value. BASE_STEPS belongs to the test case as a whole, so a change to it
	 * carries no id.
	 */
	static final String PLANNED_WITHOUT_BASE = "plannedTestCaseWithoutBaseSteps";

	/** The fields the tools may propose. */
	static final Set<String> FIELDS = Set.of("title", "goal", "guardrails", "guardrailTemplateIds", "praLevel",
		PLANNED_PURPOSE, PLANNED_STEPS, BASE_STEPS, PLANNED_WITHOUT_BASE);

	/**
	 * Only static members and nested tool classes; there are no instances.
	 */
	private GrillMe() {}

	/** The AI setting to use: the one configured in the Peripheral settings when it exists, else the chat's. */
	public static String aiSettingsId(String projectId, String chosenInChat) {
		// Any failure while reading the Peripheral settings falls back on the chat's AI setting
		// instead of ending the run.
		try {
			// The configured id is used only when it is non-blank and still exists among the
			// project's AI settings, so an id that has since been removed is ignored.
			String override = PeripheralStorage.readSettings(projectId).getGrillMeAiSettingsId();
			if (override == null || override.isBlank() || !ProjectAiSettings.exists(projectId, override))
				return chosenInChat;
			return override;
		} catch (Exception e) {
			LOG.warn("Grill-me could not read the Peripheral settings; the chat's AI setting is used", e);
			return chosenInChat;
		}
	}

	/** The tools of a grill-me run; the application tools only when the test case selects some. */
	public static List<GPTTool> tools(ChatContext context) {
		// List.of is immutable, so the base tools are copied into an ArrayList that the
		// application tools can be appended to. PeripheralTestCasesTool gets the editor's id,
		// which is null when no test case is open.
		List<GPTTool> tools = new ArrayList<>(List.of(new QuestionTool(), new ProposePeripheralChanges(context),
			new ProposeMemoryCorrections(), new ProposeStepTemplate(context), new ProposeTestPlan(context),
			new ProposeGlossaryTerms(), new ProposeMarkingWithdrawals(context), new CloseSession(context),
			new ProjectKnowledgeTool(true), new PeripheralTestCasesTool(currentId(context)),
			new SearchModelsTool(context), new GetModelDetailTool(context)));
		// The selection is read from the editor map through applicationSelection, which returns an
		// empty map when the conversion fails, so no application tools are added then.
		if (!applicationSelection(context).isEmpty()) {
			// One Budget is created per tools() call and captured by the lambda below, so every
			// query through the returned QueryApplicationTool draws on the same call limit.
			ApplicationTools.Budget budget = new ApplicationTools.Budget(applicationLimit(context));
			// Each query resolves the selected application tools afresh and closes them after that
			// one call. Its notices list is never kept, because notices of this resolution are not
			// shown anywhere.
			tools.add(new QueryApplicationTool((connection, tool, arguments) -> {
				try (ApplicationTools application = ApplicationTools.resolve(context.getProjectId(),
					applicationSelection(context), new ArrayList<>())) {
					return application.query(connection, tool, arguments, budget, null);
				}
			}));
			// The usage note tool is added only together with the query tool.
			tools.add(new NoteApplicationUsageTool());
		}
		return tools;
	}

	/**
	 * The editor map's "id" as text, for example the number 7 becomes "7". It is null when there
	 * is no editor map or it has no id.
	 */
	private static String currentId(ChatContext context) {
		Object id = context.getPeripheral() == null ? null : context.getPeripheral().get("id");
		return id == null ? null : String.valueOf(id);
	}

	/**
	 * The section of the prompt: what sits in the editor now, parsed with the Peripheral model. Knowledge entries
	 * are not named here; grill-me finds them with project_knowledge search.
	 */
	public static String contextSection(ChatContext context) {
		// Without an editor map, the section only asks the tester to start from the editor, and
		// nothing is saved to GrillMeInputs.
		Map<String, Object> peripheral = context.getPeripheral();
		if (peripheral == null) {
			return "## The Peripheral test case\n"
				+ "No Peripheral test case was given. Ask the tester to start grill-me from the Peripheral editor.";
		}
		String projectId = context.getProjectId();
		// Every later section reads this converted copy, while the tools read the raw editor map
		// directly.
		PeripheralTestCase testCase = ObjectMapper.getMapper().convertValue(peripheral, PeripheralTestCase.class);
		// guardrails, pra, actionSet, data, requirements and the application tools add to this
		// list. It ends up as the Notices section and is saved with the manifest.
		List<String> notices = new ArrayList<>();
		// The manifest of what grill-me sends: one entry per section, with the content that goes into the prompt.
		InputManifest inputs = new InputManifest(Map.of());

		// The heading tells the model that it sees the editor's unsaved state, which can differ
		// from what is stored.
		StringBuilder text = new StringBuilder("## The Peripheral test case (as it is in the editor, not saved yet)\n");
		text.append("Title: ").append(value(testCase.getTitle())).append("\n");
		text.append("Tags: ").append(testCase.getTags().isEmpty() ? "(none)" : String.join(", ", testCase.getTags()))
			.append("\n");

		// section() appends both the prompt heading and the manifest row for the goal.
		section(text, inputs, "goal", "testCase", "Test goal", testCase.getGoal());

		// The templates are loaded once and reused for the base steps, the test plan rows and the
		// step template listing.
		Map<String, JsonObject> templates = StepTemplates.byId(projectId);
		// The base steps come first in every planned test case, unless it is without them.
		String base = testCase.getBaseSteps().isEmpty() ? "(none)"
			: stepRows(testCase.getBaseSteps(), templates, "B").replaceFirst("^   Logical test steps:\n", "");
		// The base rows use the prefix "B", so they read B1, B2 and a template's lines B2.1. The
		// "Logical test steps:" header that stepRows puts first is stripped, since the heading
		// here already names them.
		text.append("\n### Base steps / preconditions (every planned test case starts with them, unless it is without them)\n").append(base)
			.append("\n");
		// The manifest content is the same text the prompt carries, and the summary is the number
		// of base steps.
		add(inputs, "baseSteps", "testCase", "Base steps / preconditions",
			testCase.getBaseSteps().isEmpty() ? "empty" : "sent",
			testCase.getBaseSteps().size() + " steps", base);

		// Planned rows carry no prefix, so a plan row 2 and base row B2 cannot be confused.
		String plan = testPlan(testCase, templates);
		text.append("\n### Test plan\n").append(plan).append("\n");
		add(inputs, "testPlan", "testCase", "Test plan", testCase.getTestPlan().isEmpty() ? "empty" : "sent",
			testCase.getTestPlan().size() + " planned test cases", plan);

		// This may add notices about guardrail templates while resolving them.
		String guardrails = guardrails(projectId, testCase, notices);
		text.append("\n### Guardrails\n").append(guardrails).append("\n");
		// Empty only when neither the field nor any template gives guardrails.
		add(inputs, "guardrails", "testCase", "Guardrails",
			InputManifest.sentOrEmpty(testCase.getGuardrails()).equals("sent") || !testCase.getGuardrailTemplateIds().isEmpty()
				? "sent" : "empty",
			testCase.getGuardrailTemplateIds().size() + " templates", guardrails);

		// The PRA row is always marked sent, even when the text is "(unknown)" or says the project
		// has no levels. Its summary is the first line, capped at 120 characters.
		String pra = pra(projectId, testCase, notices);
		text.append("\n### PRA level\n").append(pra).append("\n");
		add(inputs, "praLevel", "testCase", "PRA level", "sent", firstLine(pra), pra);

		// Like PRA, the action set row is always marked sent, and its summary is the first line of
		// the overview.
		String actionSet = actionSet(projectId, testCase, notices);
		text.append("\n### Action set (what the subagent may do)\n").append(actionSet).append("\n");
		add(inputs, "actionSet", "testCase", "Action set", "sent", firstLine(actionSet), actionSet);

		// The data text goes into the prompt here, but its manifest row is added further down,
		// after the models and limits rows.
		String data = data(projectId, testCase, notices);
		text.append("\n### Data\n").append(data).append("\n");
		// The environment row's status depends only on whether an environment id is chosen, not on
		// whether that environment has any variables.
		String environment = EnvironmentSection.text(projectId, context.getEnvironmentId());
		text.append("\n### Environment (a ${name} in a step or a template value must be a variable here"
			+ " or of the data sources)\n")
			.append(environment);
		// EnvironmentSection.variables is called a second time, only to count the variables for
		// the summary.
		add(inputs, "environment", "environment", "Environment",
			context.getEnvironmentId() == null ? "empty" : "sent",
			EnvironmentSection.variables(projectId, context.getEnvironmentId()).size() + " variables with their values",
			environment);
		// The models and limits of this session, for the manifest only.
		String model = modelOf(projectId, context);
		// Whether the advisor is on only shapes the wording of the models and limits rows below;
		// neither row changes the prompt.
		boolean advice = adviceOn(projectId);
		// The model text is modelName (platform) from modelOf. With the advisor on, the summary
		// adds "; advisor the same" and the content adds an Advisor line.
		add(inputs, "models", "environment", "Models", "sent", "Grill-me " + model
			+ (advice ? "; advisor the same" : ""), "Grill-me: " + model + ", reasoning high"
			+ (advice ? "\nAdvisor: " + model + ", reasoning high, in a context of its own" : ""));
		// The call limit appears in the limits row here and again in the application tools section
		// below.
		int applicationCalls = applicationLimit(context);
		// The limits content takes the advisor's timeout in seconds from
		// InputAdvice.TIMEOUT_SECONDS.
		add(inputs, "limits", "environment", "Limits", "sent", applicationCalls + " application tool calls"
			+ (advice ? "; the advisor 4 minutes" : ""), "Application tool calls: " + applicationCalls
			+ (advice ? "\nAdvisor: " + InputAdvice.TIMEOUT_SECONDS + " seconds" : ""));
		add(inputs, "dataSources", "testCase", "Data",
			testCase.getData() == null || testCase.getData().isEmpty() ? "empty" : "sent", firstLine(data),
			data);

		// requirements() fills this with one object per requirement part: name, chars, status and
		// an optional reason. The status, summary and content of the requirements row are all
		// derived from it, so tickets are fetched only once.
		JsonArray parts = new JsonArray();
		// This appends requirement notices, and the parts array is filled as a side effect.
		String requirements = requirements(context, testCase, notices, parts);
		text.append("\n### Requirements\n").append(requirements).append("\n");
		// The content is the list of parts, then a "---" separator, then the requirements text
		// itself.
		add(inputs, "requirements", "testCase", "Requirements", requirementsStatus(parts), partsSummary(parts),
			partsContent(parts) + requirements);
		// The listing shows every template of the project, not only those this test case may use;
		// the proposal tools check usability separately.
		String stepTemplates = stepTemplates(templates);
		text.append("\n### Step templates (use them in logical test steps where they fit)\n").append(stepTemplates)
			.append("\n");
		// The summary counts all templates of the project.
		add(inputs, "stepTemplates", "knowledge", "Step templates", templates.isEmpty() ? "empty" : "sent",
			templates.size() + " step templates", stepTemplates);
		// Earlier proposals, so a rejected one is not proposed again.
		String proposals = proposals(projectId, testCase.getId());
		// Both "(none)" and "(none open or rejected)" start with "(none", so the status check
		// below covers every empty case.
		text.append("\n### Test plan proposals\n").append(proposals).append("\n");
		// The same "(none" prefix test decides empty for the markings row below.
		add(inputs, "testPlanProposals", "earlier", "Test plan proposals",
			proposals.startsWith("(none") ? "empty" : "sent", "Open and rejected proposals", proposals);
		// An unsaved test case, or any failure while reading, gives "(none)".
		String markings = markings(projectId, testCase);
		text.append("\n### Markings\n").append(markings).append("\n");
		add(inputs, "markings", "earlier", "Markings", markings.startsWith("(none") ? "empty" : "sent",
			"Outcomes the tester judged wrong", markings);

		// The application tools the test case selects.
		if (!testCase.getApplicationTools().isEmpty()) {
			// try-with-resources closes the resolved application tools once the section text is
			// built. Notices from resolving them go into the shared list.
			try (ApplicationTools application = ApplicationTools.resolve(projectId, testCase.getApplicationTools(),
				notices)) {
				// The section tells the model its call limit, which is the same number the Budget
				// in tools() enforces.
				String tools = application.section("Use them to check whether the data the goal needs exists, "
					+ "instead of asking the tester. At most " + applicationLimit(context) + " calls in this conversation.");
				text.append("\n").append(tools);
				// The status comes from whether the rendered section is blank, and the summary
				// counts the resolved tools.
				add(inputs, "applicationTools", "testCase", "Application tools", InputManifest.sentOrEmpty(tools),
					application.tools().size() + " tools, at most " + applicationLimit(context) + " calls", tools);
			}
		}

		// The glossary: what the words of the requirements mean in this application.
		String glossary = glossary(projectId);
		// Either the inlined glossary, "(empty)", or a hint to search when it is over the limit.
		text.append("\n### Glossary of the application (glossary.md)\n").append(glossary).append("\n");
		// The file is read again in raw form for the manifest. Blank gives empty, a stripped
		// length over the limit gives searchOnly, and otherwise it is sent. The summary counts the
		// unstripped length, for example "9,000 characters".
		String glossaryFile = ProjectKnowledgeTool.read(projectId, "glossary.md");
		add(inputs, "knowledge:glossary.md", "knowledge", "glossary.md",
			glossaryFile.isBlank() ? "empty" : glossaryFile.strip().length() > GLOSSARY_INLINE_LIMIT ? "searchOnly" : "sent",
			String.format("%,d characters", glossaryFile.length()), glossary);
		// The memory is not sent; grill-me searches it.
		String memory = ProjectKnowledgeTool.read(projectId, "memory.md");
		// The memory row holds the whole memory text as content, so the tester can see it,
		// although the prompt leaves it out.
		add(inputs, "knowledge:memory.md", "knowledge", "memory.md",
			memory.isBlank() ? "empty" : "searchOnly",
			memory.isBlank() ? "Not in this project" : String.format("%,d characters", memory.length()) + "; not sent, grill-me searches it", memory);

		// The other Peripheral test cases are not sent; grill-me reads them with the tool.
		add(inputs, "otherTestCases", "knowledge", "Other Peripheral test cases", "searchOnly",
			"Not sent; grill-me searches them with peripheral_test_cases", null);

		// The Notices section appears only when some helper added a notice.
		if (!notices.isEmpty()) {
			text.append("\n### Notices\n");
			notices.forEach(n -> text.append("- ").append(n).append("\n"));
		}
		// Saved only once the whole prompt is built, so the manifest and the notices are complete.
		GrillMeInputs.save(projectId, testCase.getId(), context.getConversationId(), inputs.toJson(), notices);
		// Returned only after the save, so the prompt and the stored manifest come from the same
		// run.
		return text.toString();
	}

	/** An editor section: the heading and content for the prompt, the manifest row for the tester. */
	private static void section(StringBuilder text, InputManifest inputs, String key, String label, String title,
			String content) {
		// Only the title "Logical test steps" gets a suffix; every other title is used as given.
		// Blank content is written as "(empty)".
		text.append("\n### ").append(title.equals("Logical test steps") ? "Logical test steps (the base flow)" : title)
			.append("\n").append(value(content)).append("\n");
		// The summary counts stripped characters, so content "  abc \n" gives "3 characters",
		// while blank content gives "Empty".
		add(inputs, key, label, title, InputManifest.sentOrEmpty(content),
			content == null || content.isBlank() ? "Empty" : String.format("%,d characters", content.strip().length()),
			value(content));
	}

	/** One manifest row; the status is given twice. */
	private static void add(InputManifest inputs, String key, String group, String label, String status,
			String summary, String content) {
		// The status fills two consecutive parameters of InputManifest.add, both with the same
		// value.
		inputs.add(key, group, label, status, status, summary, content);
	}

	private static String firstLine(String text) {
		// null becomes "". The text is stripped first, so leading blank lines do not make an empty
		// first line.
		String value = text == null ? "" : text.strip();
		int end = value.indexOf('\n');
		String line = end < 0 ? value : value.substring(0, end);
		// Lines over 120 characters keep their first 120 and get an ellipsis, so a 150-character
		// line turns into 121 characters.
		return line.length() > 120 ? line.substring(0, 120) + "…" : line;
	}

	/** Derived from the parts, so the manifest never calls cut requirements complete. */
	static String requirementsStatus(JsonArray parts) {
		// No parts means no requirements at all. Precedence is cut, then partial, then sent:
		// ["sent","failed"] gives partial, while ["failed","notSent"] gives cut.
		if (parts.isEmpty())
			return "empty";
		// A part without a status adds a null here, which matches none of the checks below.
		List<String> statuses = parts.stream().map(part -> ((JsonObject) part).getString("status")).toList();
		if (statuses.contains("cut") || statuses.contains("notSent"))
			return "cut";
		return statuses.contains("failed") || statuses.contains("skipped") ? "partial" : "sent";
	}

	/** The names of the parts, each with its status when it was not sent. */
	static String partsSummary(JsonArray parts) {
		if (parts.isEmpty())
			return "Empty";
		List<String> named = new ArrayList<>();
		for (Object item : parts) {
			JsonObject part = (JsonObject) item;
			String status = part.getString("status");
			String name = part.getString("name");
			// Sent parts show only their name. Others get a reason in parentheses, for example
			// status failed gives "Spec (could not be fetched)", and an unlisted status is shown
			// as it is.
			named.add(name + ("sent".equals(status) ? "" : " (" + switch (status) {
				case "notSent" -> "not sent, after the limit";
				case "failed" -> "could not be fetched";
				default -> status;
			} + ")"));
		}
		return String.join(", ", named);
	}

	/** The parts in order, with their size, status and the reason when there is one. */
	private static String partsContent(JsonArray parts) {
		// Each line gives the name, the character count (0 when "chars" is missing) and the
		// status, with the reason in parentheses when there is one.
		StringBuilder text = new StringBuilder("Parts, in this order:\n");
		for (Object item : parts) {
			JsonObject part = (JsonObject) item;
			text.append("- ").append(part.getString("name")).append(": ")
				.append(String.format("%,d characters, ", part.getInteger("chars", 0)))
				.append(part.getString("status"));
			if (part.getString("reason") != null)
				text.append(" (").append(part.getString("reason")).append(")");
			text.append("\n");
		}
		// The trailing separator sits between this list and the requirements text that the caller
		// appends.
		return text.append("\n---\n").toString();
	}

	private static String value(String text) {
		// Blank and null become "(empty)", so the prompt never shows a heading with nothing under
		// it.
		return text == null || text.isBlank() ? "(empty)" : text.strip();
	}

	/** The whole test plan: every planned test case with its id, purpose, rationale and its own logical steps. */
	private static String testPlan(PeripheralTestCase testCase, Map<String, JsonObject> templates) {
		// An empty plan says that the execution would choose its own test cases.
		if (testCase.getTestPlan().isEmpty())
			return "(empty: the execution would choose its own test cases)";
		StringBuilder text = new StringBuilder();
		int order = 1;
		for (PeripheralTestCase.PlannedTestCase planned : testCase.getTestPlan()) {
			// Numbering starts at 1, and the id appears in brackets only when set. Example: "2.
			// [p2] Login — Proves a locked user is refused (rationale: R3)".
			text.append(order++).append(". ").append(planned.getId() == null ? "" : "[" + planned.getId() + "] ")
				.append(planned.getTitle()).append(" — ").append(planned.getPurpose());
			if (planned.getRationale() != null && !planned.getRationale().isBlank())
				text.append(" (rationale: ").append(planned.getRationale()).append(")");
			if (planned.isWithoutBaseSteps())
				text.append(" (without the base steps)");
			// The steps carry no prefix, so the rows of each planned test case restart at 1; they
			// are the numbers propose_step_template's replacements refer to.
			text.append("\n").append(stepRows(planned.getSteps(), templates));
		}
		// Stripping removes the final newline of the last step list.
		return text.toString().strip();
	}

	/** The logical steps with their row numbers, so a proposal can say which row it means. */
	static String stepRows(List<PeripheralTestCase.LogicalStep> steps, Map<String, JsonObject> templates) {
		return stepRows(steps, templates, "");
	}

	/**
	 * The logical steps with their row numbers, each number after the prefix; the lines of a template row carry
	 * the row's number: 2.1 is the first line of row 2.
	 */
	static String stepRows(List<PeripheralTestCase.LogicalStep> steps, Map<String, JsonObject> templates, String prefix) {
		// The "none" line is never stripped by the base steps path, because that path checks for
		// empty steps itself first.
		if (steps.isEmpty())
			return "   Logical test steps: none\n";
		StringBuilder text = new StringBuilder("   Logical test steps:\n");
		int number = 0;
		for (PeripheralTestCase.LogicalStep step : steps) {
			number++;
			String row = prefix + number;
			// A plain text step is printed as is. Its extra lines are indented six spaces so that
			// they stay under the row number.
			if (step.getTemplateId() == null) {
				text.append("   ").append(row).append(". ").append(nullToEmpty(step.getText()).replace("\n", "\n      "))
					.append("\n");
				continue;
			}
			// A template row names its template and marks it "(no longer exists)" when the id is
			// unknown. Its values are encoded as a JSON object, for example [step template t1
			// "Login", values {"role":"admin"}].
			JsonObject template = templates.get(step.getTemplateId());
			text.append("   ").append(row).append(". [step template ").append(step.getTemplateId())
				.append(template == null ? " (no longer exists)" : " \"" + template.getString("name") + "\"")
				.append(step.getValues().isEmpty() ? "" : ", values " + new JsonObject(new LinkedHashMap<>(step.getValues())).encode())
				.append("]\n");
			// Lines are listed only for a template that exists. A row 4 whose template has three
			// lines gets 4.1, 4.2 and 4.3, each with the step's values filled in.
			if (template != null) {
				// The template's lines under the row, with the step's values filled in.
				List<String> texts = LogicalSteps.texts(template);
				for (int i = 0; i < texts.size(); i++)
					text.append("      ").append(row).append(".").append(i + 1).append(" ")
						.append(LogicalSteps.fill(texts.get(i), step.getValues())).append("\n");
			}
		}
		// Every row, plain or template, ends with a newline.
		return text.toString();
	}

	private static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	/** The project's step templates, with their parameters and lines. */
	static String stepTemplates(Map<String, JsonObject> templates) {
		// "(none yet)" is also what the model sees when the project has no templates.
		if (templates.isEmpty())
			return "(none yet)";
		StringBuilder text = new StringBuilder();
		// Each entry shows the id, the name and the parameters as JSON when there are any,
		// followed by the template's lines.
		for (JsonObject template : templates.values()) {
			text.append("- ").append(template.getString("id")).append(" \"").append(template.getString("name"))
				.append("\"").append(template.getJsonArray("parameters", new JsonArray()).isEmpty() ? ""
					: ", parameters " + template.getJsonArray("parameters").encode())
				.append(":\n");
			// Newlines inside a template line become spaces, so each line stays one line in the
			// listing.
			LogicalSteps.texts(template).forEach(t -> text.append("    ").append(t.replace("\n", " ")).append("\n"));
		}
		return text.toString().strip();
	}

	/** The guardrails of the field, the templates added to the test case with their text, and the project's templates. */
	private static String guardrails(String projectId, PeripheralTestCase testCase, List<String> notices) {
		// On any failure, the raw field text is used. Notices that resolveGuardrails added before
		// the failure stay in the list.
		try {
			// The resolved object gives "text" for the field and "templates" for those applied,
			// each with its name, id and text.
			JsonObject resolved = InputStore.resolveGuardrails(projectId, testCase.getGuardrails(),
				testCase.getGuardrailTemplateIds(), notices);
			StringBuilder text = new StringBuilder("Field guardrails:\n")
				.append(value(resolved.getString("text"))).append("\n");
			JsonArray applied = resolved.getJsonArray("templates");
			text.append("\nGuardrail templates added to this test case (field guardrailTemplateIds; their text is not part of the field guardrails):\n");
			// "(none)" keeps the sub-heading from standing empty when no template is applied.
			if (applied.isEmpty())
				text.append("(none)\n");
			for (Object item : applied) {
				JsonObject template = (JsonObject) item;
				// The content as well as the name and id.
				text.append("- '").append(template.getString("name")).append("' (id ").append(template.getString("id"))
					.append("):\n").append(template.getString("text", "").strip()).append("\n");
			}
			// All project templates are listed by name and id, so the model can propose
			// guardrailTemplateIds from them.
			List<JsonObject> all = InputStore.guardrailTemplates(projectId);
			if (!all.isEmpty()) {
				text.append("\nGuardrail templates in the project: ");
				List<String> names = new ArrayList<>();
				all.forEach(t -> names.add(t.getString("name") + " (id " + t.getString("id") + ")"));
				text.append(String.join(", ", names));
			}
			return text.toString().strip();
		} catch (Exception e) {
			LOG.warn("Grill-me could not read the guardrails", e);
			return value(testCase.getGuardrails());
		}
	}

	/** The selected PRA level with its rules, and the levels in the project (the default applies when none is selected). */
	private static String pra(String projectId, PeripheralTestCase testCase, List<String> notices) {
		// Any failure returns "(unknown)", which the manifest still marks as sent.
		try {
			JsonObject level = InputStore.resolvePraLevel(projectId, testCase.getPraLevel(), notices);
			// The project's levels are read before the null check, so a failure here also ends in
			// "(unknown)".
			JsonArray levels = InputStore.readPra(projectId).getJsonArray("levels", new JsonArray());
			// A null level means the project has none, whatever the test case selects.
			if (level == null)
				return "The project has no PRA levels.";
			// A level flagged viaDefault was picked because the test case selects none, and it is
			// labelled "the default".
			StringBuilder text = new StringBuilder("How bad a failure of this feature in production would be; it decides how broadly to test. Level '")
				.append(level.getString("name")).append("' (id ").append(level.getString("id"))
				.append(level.getBoolean("viaDefault", false) ? ", the default" : "").append("). Rules:\n")
				.append(value(level.getString("rules")));
			List<String> others = new ArrayList<>();
			// Each level of the project is named by its name and id, so the model can propose
			// praLevel.
			levels.forEach(l -> others.add(((JsonObject) l).getString("name") + " (id " + ((JsonObject) l).getString("id") + ")"));
			text.append("\nLevels in the project: ").append(String.join(", ", others));
			return text.toString();
		} catch (Exception e) {
			LOG.warn("Grill-me could not read the PRA levels", e);
			return "(unknown)";
		}
	}

	/** The action set a run would carry: an overview of its actions and its models. */
	private static String actionSet(String projectId, PeripheralTestCase testCase, List<String> notices) {
		try {
			// A null choice is passed on as null, leaving it to ActionSetResolver to pick the set.
			// The resolver's warnings become notices.
			JsonObject choice = testCase.getActionSet() == null ? null : new JsonObject(testCase.getActionSet());
			EffectiveActionSet set = ActionSetResolver.resolve(projectId, choice, ActionCatalog.installed());
			notices.addAll(set.warnings());
			// An empty set is reported as one that can do nothing.
			if (set.isEmpty())
				return "(no actions: the execution cannot do anything)";
			// The overview lists the actions, followed by the models or "none".
			return PrePromptBuilder.actionOverview(set.actions()) + "\nModels: " + (set.models().isEmpty() ? "none" : String.join(", ", set.models()));
		} catch (Exception e) {
			LOG.warn("Grill-me could not resolve the action set", e);
			return "(unknown)";
		}
	}

	/** The variable names a proposed step may use: the environment's, those of the context buffers, and of the data sources. */
	static Set<String> knownVariables(ChatContext context) {
		// A TreeSet keeps the names sorted and removes duplicates among the environment, buffers
		// and data sources.
		Set<String> names = new TreeSet<>(
			EnvironmentSection.variables(context.getProjectId(), context.getEnvironmentId()).keySet());
		try {
			// Buffers are looked up in Starter.contextMap by the chat's test context id. A runtime
			// failure only leaves them out.
			TestContext testContext = context.getTestContextId() == null ? null
				: Starter.contextMap.get(context.getTestContextId());
			if (testContext != null && testContext.getBuffers() != null)
				names.addAll(testContext.getBuffers().keySet());
		} catch (RuntimeException e) { /* no context: the buffers add nothing */ }
		// The data sources the test case selects supply variables of their own.
		try {
			// The test case is converted again from the editor map. A null result, an empty data
			// selection or a runtime failure leaves the names as they are, and notices from this
			// resolve are not kept.
			PeripheralTestCase testCase = ObjectMapper.getMapper()
				.convertValue(context.getPeripheral(), PeripheralTestCase.class);
			if (testCase != null && testCase.getData() != null && !testCase.getData().isEmpty())
				DataSources.resolve(context.getProjectId(), testCase.getData(), new ArrayList<>())
					.all().forEach(source -> names.addAll(source.variables()));
		} catch (RuntimeException e) { /* no data sources: they add nothing */ }
		// These names are the ones LogicalSteps.unknownVariables checks against in all three
		// step-proposing tools.
		return names;
	}

	/** The data sources the test case selects: per source its rows and variable names. */
	private static String data(String projectId, PeripheralTestCase testCase, List<String> notices) {
		// Without data sources, the model is told to write concrete values into the steps.
		if (testCase.getData() == null || testCase.getData().isEmpty())
			return "No data sources. Write test values concretely in the steps, such as the value to enter and the result to expect; the execution creates unique values (such as e-mail addresses) itself.";
		try {
			// Resolving may add notices about sources it could not use.
			DataSources sources = DataSources.resolve(projectId, testCase.getData(), notices);
			// A selection that resolves to no source is reported separately from having no
			// selection.
			if (sources.isEmpty())
				return "No usable data sources.";
			StringBuilder text = new StringBuilder();
			// Each source shows its title, its rows, its variables as ${name}, and whether it is
			// set automatically or the execution picks a row per test case.
			for (DataSources.Source source : sources.all())
				text.append("- '").append(source.title()).append("': rows ").append(String.join(", ", source.rows()))
					.append("; variables ").append(String.join(", ", source.variables().stream().map(v -> "${" + v + "}").toList()))
					.append(source.automatic() ? " (set automatically)" : " (the execution chooses a row per test case)").append("\n");
			// Any failure returns "(unknown)" and is only logged.
			return text.toString().strip();
		} catch (Exception e) {
			LOG.warn("Grill-me could not read the data sources", e);
			return "(unknown)";
		}
	}

	/**
	 * The requirements: the text, the files and the fetched tickets, within the configured maximum. Also fills in
	 * the parts the manifest summarises, so the tickets are fetched only once.
	 */
	private static String requirements(ChatContext context, PeripheralTestCase testCase, List<String> notices,
			JsonArray parts) {
		// With no requirements object, parts stays empty, so requirementsStatus reports empty.
		String projectId = context.getProjectId();
		PeripheralTestCase.Requirements requirements = testCase.getRequirements();
		if (requirements == null)
			return "(none)";
		try {
			// The configured character maximum goes to RequirementsText.build, which marks the
			// parts it cuts or leaves out.
			int max = PeripheralStorage.readSettings(projectId).getRequirementsMaxChars();
			// Files are resolved under the project's file-repository folder.
			Path files = PeripheralStorage.projectRoot(projectId).resolve("file-repository");
			// ticketFinder may return null when no AI setting is available, and that null is
			// passed on as it is.
			List<Tickets.Ticket> tickets = Tickets.fetchAll(projectId, requirements.getTickets(), true,
				ticketFinder(context), notices);
			String text = RequirementsText.build(requirements.getText(), requirements.getFileIds(), files, tickets,
				max, notices, parts);
			return value(text);
		} catch (Exception e) {
			LOG.warn("Grill-me could not read the requirements", e);
			return value(requirements.getText());
		}
	}

	/** The open and rejected proposals, so grill-me builds on them instead of proposing them again. */
	private static String proposals(String projectId, String peripheralId) {
		// An unsaved test case has no folder, so it has no proposals either.
		if (peripheralId == null)
			return "(none)";
		try {
			// Only open and rejected proposals are listed; any other status is skipped.
			JsonArray all = TestPlanProposals.read(PeripheralStorage.findTestCaseDir(projectId, peripheralId));
			StringBuilder text = new StringBuilder();
			for (Object item : all) {
				JsonObject proposal = (JsonObject) item;
				String status = proposal.getString("status");
				if (!"open".equals(status) && !"rejected".equals(status))
					continue;
				text.append("- [").append(status).append("] ").append(proposal.getString("title"))
					.append(" — ").append(proposal.getString("purpose")).append("\n");
			}
			// The closing sentence tells the model not to repeat a rejected proposal.
			return text.isEmpty() ? "(none open or rejected)"
				: text.toString().strip() + "\nDo not propose a rejected one again.";
		} catch (Exception e) {
			// Any read failure is treated as having no proposals, without logging.
			return "(none)";
		}
	}

	/** The markings of the saved test case: outcomes the tester judged wrong. */
	static String markings(String projectId, PeripheralTestCase testCase) {
		// Markings belong to the saved test case, so one without an id has none.
		if (testCase.getId() == null)
			return "(none)";
		try {
			JsonArray all = Markings.read(PeripheralStorage.findTestCaseDir(projectId, testCase.getId()));
			// Markings are matched against the editor's plan, not the saved one.
			return markings(all, testCase.getTestPlan());
		} catch (Exception e) {
			return "(none)";
		}
	}

	/** One line per marking: its id, the planned test case it belongs to, whether a lesson was made of it, and its description. */
	static String markings(JsonArray all, List<PeripheralTestCase.PlannedTestCase> plan) {
		// An empty array gives "(none)", which contextSection reads as empty.
		if (all.isEmpty())
			return "(none)";
		StringBuilder text = new StringBuilder();
		for (Object item : all) {
			JsonObject marking = (JsonObject) item;
			String plannedId = marking.getString("plannedTestCaseId");
			// Each marking is matched to a planned test case by id. One whose planned test case is
			// gone is still listed, as "no longer in the test plan".
			PeripheralTestCase.PlannedTestCase planned = plan.stream()
				.filter(p -> p.getId() != null && p.getId().equals(plannedId)).findFirst().orElse(null);
			// Example line: "- [m1] planned test case [p2] Login; a general lesson was made of it:
			// <description>". The lesson note appears only when lessonWrittenAt is set.
			text.append("- [").append(marking.getString("id")).append("] ")
				.append(planned != null ? "planned test case [" + planned.getId() + "] " + planned.getTitle()
					: "planned test case no longer in the test plan")
				.append(marking.getString("lessonWrittenAt") != null ? "; a general lesson was made of it" : "")
				.append(": ").append(Markings.describe(marking)).append("\n");
		}
		// The closing hint points the model to propose_marking_withdrawals once a marking's lesson
		// is in the test case.
		return text.toString().strip() + "\nUse them to sharpen the goal, a guardrail or the purpose of a "
			+ "planned test case. Once a marking's lesson is in the test case, propose to withdraw it "
			+ "(propose_marking_withdrawals).";
	}

	/**
	 * The finder uses the subagent's AI setting, through roleOrDefault. It is null when there is
	 * none or when resolving fails.
	 */
	private static Tickets.Finder ticketFinder(ChatContext context) {
		try {
			String aiSettingsId = ProjectAiSettings.roleOrDefault(context.getProjectId(),
				PeripheralStorage.readSettings(context.getProjectId()).getSubagentAiSettingsId());
			if (aiSettingsId == null)
				return null;
			AISettingsInterface ai = ProjectAiSettings.resolve(context.getProjectId(), aiSettingsId);
			// Usage of the ticket AI is counted through the chat context.
			return new Tickets.Finder(ai, context.usageFor(ai));
		} catch (Exception e) {
			LOG.warn("Grill-me has no AI to find how to fetch a ticket", e);
			return null;
		}
	}

	/** The application tools selected by the open test case; none when it selects none. */
	static Map<String, List<String>> applicationSelection(ChatContext context) {
		// Only tools() calls this; contextSection reads the selection from its own converted test
		// case.
		if (context.getPeripheral() == null)
			return Map.of();
		try {
			return ObjectMapper.getMapper().convertValue(context.getPeripheral(), PeripheralTestCase.class)
				.getApplicationTools();
		} catch (IllegalArgumentException e) {
			return Map.of();
		}
	}

	/**
	 * Resolves the same AI setting the run uses (the configured grill-me one, else the chat's),
	 * for the manifest only. It gives "(unknown)" on failure.
	 */
	private static String modelOf(String projectId, ChatContext context) {
		try {
			AISettingsInterface ai = ProjectAiSettings.resolve(projectId,
				ProjectAiSettings.roleOrDefault(projectId, aiSettingsId(projectId, context.getAiSettingsId())));
			return ai.getModelName() + " (" + ai.getPlatform() + ")";
		} catch (Exception e) {
			return "(unknown)";
		}
	}

	/** The configured number of application tool calls for this conversation, the default when the settings cannot be read. */
	static int applicationLimit(ChatContext context) {
		// When the settings cannot be read, the default of a fresh PeripheralSettings applies.
		try {
			return PeripheralStorage.readSettings(context.getProjectId()).getMaxApplicationCallsPerGrillMe();
		} catch (Exception e) {
			return new PeripheralSettings().getMaxApplicationCallsPerGrillMe();
		}
	}

	static String glossary(String projectId) {
		// Reads glossary.md and renders it through glossarySection.
		return glossarySection(ProjectKnowledgeTool.read(projectId, "glossary.md"));
	}

	/**
	 * The glossary part of the prompt section: inlined only up to {@link #GLOSSARY_INLINE_LIMIT} characters; a longer
	 * glossary is searched with project_knowledge instead.
	 */
	static String glossarySection(String content) {
		// null and blank content both give "(empty)". A non-empty glossary is measured after
		// stripping.
		String glossary = content == null ? "" : content.strip();
		if (glossary.isEmpty())
			return "(empty)";
		// A glossary of 8,000 characters or fewer is returned as it is; a longer one is replaced
		// by a hint to search it.
		return glossary.length() <= GLOSSARY_INLINE_LIMIT ? glossary
			: "(longer than " + GLOSSARY_INLINE_LIMIT + " characters: search it with project_knowledge "
				+ "for the words the test case and the tester use)";
	}

	/** The step templates a proposed step may use: those usable by the open test case, else all of the project. */
	static Set<String> usableTemplateIds(ChatContext context, String projectId) {
		// Without an id (no context, no editor map or an unsaved test case), every template of the
		// project counts as usable.
		Object id = context == null || context.getPeripheral() == null ? null : context.getPeripheral().get("id");
		try {
			// With an id, the usable set comes from the test case's folder. If that lookup fails,
			// the fallback is every template of the project.
			return id == null ? new HashSet<>(StepTemplates.byId(projectId).keySet())
				: LogicalSteps.usableTemplateIds(projectId, PeripheralStorage.findTestCaseDir(projectId, String.valueOf(id)));
		} catch (Exception e) {
			return new HashSet<>(StepTemplates.byId(projectId).keySet());
		}
	}

	/** The number of steps of a planned test case, or of the base steps for "base"; 0 when it is not found. */
	private static int stepCount(ChatContext context, String plannedId) {
		// "base" counts the editor's base steps; any other id is looked up in the editor's
		// testPlan.
		if ("base".equals(plannedId)) {
			Object base = context == null || context.getPeripheral() == null ? null
				: context.getPeripheral().get(BASE_STEPS);
			// A missing or non-list value counts as 0 rows.
			return base instanceof List<?> rows ? rows.size() : 0;
		}
		Object plan = context == null || context.getPeripheral() == null ? null
			: context.getPeripheral().get("testPlan");
		// Ids are compared as text, so a numeric id matches its string form. For example,
		// {"id":"p2","steps":[a,b,c]} gives 3.
		if (plan instanceof List<?> items)
			for (Object item : items)
				if (item instanceof Map<?, ?> planned && plannedId.equals(String.valueOf(planned.get("id")))) {
					Object steps = planned.get("steps");
					return steps instanceof List<?> rows ? rows.size() : 0;
				}
		// An unknown planned id gives 0, so any row number given for it fails the range check.
		return 0;
	}

	/** The planned test case ids of the open test case: only a change naming one of them is accepted. */
	private static Set<String> planIds(ChatContext context) {
		// The ids come from the raw editor map, so unsaved planned test cases count. Items without
		// an id are skipped.
		Set<String> ids = new HashSet<>();
		Object plan = context == null || context.getPeripheral() == null ? null
			: context.getPeripheral().get("testPlan");
		if (plan instanceof List<?> items)
			for (Object item : items)
				if (item instanceof Map<?, ?> planned && planned.get("id") != null)
					ids.add(String.valueOf(planned.get("id")));
		return ids;
	}

	/**
	 * Proposes changes to fields of the Peripheral test case. "Shown" is all the backend confirms: the tester
	 * accepts or rejects each change in the chat.
	 */
	static final class ProposePeripheralChanges implements GPTTool {

		/**
		 * It is null when the tool is built with the no-argument constructor. planIds and
		 * usableTemplateIds accept a null context.
		 */
		private final ChatContext context;

		ProposePeripheralChanges() { this(null); }
		ProposePeripheralChanges(ChatContext context) { this.context = context; }

		/**
		 * The tool ends the model's turn; the tester's decisions come back with the next message.
		 */
		@Override public boolean waitsForUser() { return true; }
		@Override public String getName() { return "propose_peripheral_changes"; }
		/**
		 * The description repeats the rules that execute enforces: one change per field, or per
		 * field and planned test case.
		 */
		@Override public String getDescription() {
			return "Propose changes to fields of the Peripheral test case, after your questions were answered. "
				+ "The tester sees each change as a diff with Accept and Reject; an accepted change lands in the "
				+ "editor unsaved. At most one change per field, each with a rationale; the purpose "
				+ "(" + PLANNED_PURPOSE + "), the logical test steps (" + PLANNED_STEPS + ", the complete new "
				+ "list) and whether it is without the base steps (" + PLANNED_WITHOUT_BASE + ", true or false) "
				+ "of a planned test case once per planned test case, with its plannedTestCaseId. The base steps / "
				+ "preconditions every test case starts with: " + BASE_STEPS + ", the complete new list. "
				+ "Ends your turn: the tester's decisions come with the next message.";
		}
		/**
		 * The enum lists the same nine names as FIELDS, and at most six changes fit in one call.
		 */
		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{
				  "type": "object", "additionalProperties": false, "required": ["changes"],
				  "properties": {
				    "changes": {
				      "type": "array", "minItems": 1, "maxItems": 6,
				      "items": {
				        "type": "object", "additionalProperties": false, "required": ["field", "value", "rationale"],
				        "properties": {
				          "field": { "type": "string",
				            "enum": ["title", "goal", "guardrails", "guardrailTemplateIds", "praLevel",
				              "plannedTestCasePurpose", "plannedTestCaseSteps", "plannedTestCaseWithoutBaseSteps",
				              "baseSteps"] },
				          "plannedTestCaseId": { "type": "string",
				            "description": "Only for plannedTestCasePurpose, plannedTestCaseSteps and plannedTestCaseWithoutBaseSteps: the id of the planned test case." },
				          "value": {
				            "description": "The proposed new value: a string; a list of template ids for guardrailTemplateIds; for plannedTestCaseSteps and baseSteps the complete new list of steps, each {text} or {templateId, values}; true or false for plannedTestCaseWithoutBaseSteps.",
				            "anyOf": [ { "type": "string" }, { "type": "boolean" }, { "type": "array", "items": { "type": "string" } },
				              { "type": "array", "items": { "type": "object" } } ] },
				          "rationale": { "type": "string", "minLength": 1, "maxLength": 1000 }
				        }
				      }
				    }
				  }
				}
				""");
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// Validation only: nothing is stored, and the first problem found returns an error. On
			// success, "shown" is the number of changes.
			JsonArray changes = input.getJsonArray("changes", new JsonArray());
			// This holds keys already seen, so a second change to the same key is refused.
			List<String> seen = new ArrayList<>();
			for (Object item : changes) {
				if (!(item instanceof JsonObject change))
					return new JsonObject().put("error", "Each change is an object with field, value and rationale.");
				String field = change.getString("field");
				if (field == null || !FIELDS.contains(field))
					return new JsonObject().put("error", "Unknown field '" + field + "'. Use one of " + FIELDS + ".");
				// The key is the field itself, or field:plannedId for a planned field. So
				// plannedTestCaseSteps may appear once for p1 and once for p2, but a second one
				// for p1 is refused.
				String key = field;
				boolean perPlanned = PLANNED_PURPOSE.equals(field) || PLANNED_STEPS.equals(field)
					|| PLANNED_WITHOUT_BASE.equals(field);
				if (perPlanned) {
					String plannedId = change.getString("plannedTestCaseId");
					// The id must be in the editor's test plan; a missing id is reported as
					// 'null'.
					if (plannedId == null || !planIds(context).contains(plannedId))
						return new JsonObject().put("error", field
							+ " needs the plannedTestCaseId of a planned test case in the test plan; '" + plannedId + "' is not one.");
					key = field + ":" + plannedId;
				}
				if (seen.contains(key))
					return new JsonObject().put("error", perPlanned ? "At most one " + field + " change per planned test case; '"
						+ change.getString("plannedTestCaseId") + "' is twice."
						: "At most one change per field; '" + field + "' is twice.");
				seen.add(key);
				// Each field has its own value rule below, checked after the duplicate test.
				Object value = change.getValue("value");
				// The without-base-steps flag accepts only a Boolean, and the string "true" is
				// refused.
				if (PLANNED_WITHOUT_BASE.equals(field)) {
					if (!(value instanceof Boolean))
						return new JsonObject().put("error", "The value of " + field + " is true or false.");
					continue;
				}
				// Text fields accept a string or an array of strings. guardrailTemplateIds needs
				// an array, whose elements are not checked here.
				if (!PLANNED_STEPS.equals(field) && !BASE_STEPS.equals(field)) {
					boolean list = "guardrailTemplateIds".equals(field);
					boolean text = value instanceof String
						|| (value instanceof JsonArray lines && lines.stream().allMatch(String.class::isInstance));
					if (list ? !(value instanceof JsonArray) : !text)
						return new JsonObject().put("error", "The value of '" + field + "' must be "
							+ (list ? "a list of guardrail template ids." : "a string."));
					continue;
				}
				// Steps must be valid and may only use step templates the test case can use.
				String invalid = value instanceof JsonArray steps
					? LogicalSteps.invalid(steps, usableTemplateIds(context, projectId))
					: "The value of " + field + " is the complete list of steps.";
				// A variable that nothing supplies is refused.
				if (invalid == null)
					invalid = LogicalSteps.unknownVariables((JsonArray) value, knownVariables(context));
				// A steps change is refused when its steps are invalid, use a template the test
				// case cannot use, or name a variable that nothing supplies.
				if (invalid != null)
					return new JsonObject().put("error", invalid);
			}
			// Reaching this point means every change passed.
			return new JsonObject().put("shown", changes.size());
		}
	}

	/**
	 * Ends the session and, when advice is on, has the advisor write its advice; its score, band and summary are
	 * returned.
	 */
	static final class CloseSession implements GPTTool {

		/**
		 * This context is passed to InputAdvice.write when the session closes.
		 */
		private final ChatContext context;
		/**
		 * It is set when the tool is built and shapes only the description; execute reads the
		 * setting again.
		 */
		private final boolean advice;

		/**
		 * A null context means no advice.
		 */
		CloseSession(ChatContext context) { this(context, context != null && adviceOn(context.getProjectId())); }
		CloseSession(ChatContext context, boolean advice) {
			this.context = context;
			this.advice = advice;
		}

		/**
		 * The tool ends the turn, so the model waits for the tester after closing.
		 */
		@Override public boolean waitsForUser() { return true; }
		@Override public String getName() { return "close_session"; }
		@Override public String getDescription() {
			return "End this grill-me session, after your last phase or when the test case is already precise. "
				+ (advice ? "The advisor then writes its advice on the input; the tester sees it in the editor. " : "")
				+ "Call it once, only when nothing waits for the tester.";
		}
		@Override public JsonObject getInputSchema() {
			// The tool takes no arguments.
			return new JsonObject("{ \"type\": \"object\", \"additionalProperties\": false, \"properties\": {} }\n");
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// Re-reading the setting means the result follows the current setting, even if it
			// changed after the tools were built.
			if (!adviceOn(projectId))
				return new JsonObject().put("closed", true).put("adviceOff", true);
			// The advisor writes its advice on the input; an "error" key in its result marks a
			// failure.
			JsonObject advice = InputAdvice.write(projectId, context);
			if (advice.containsKey("error"))
				// The session still ends when the advisor fails.
				return new JsonObject().put("closed", true).put("adviceError", advice.getString("error"));
			// The reply gives the advice's overall score, band and summary.
			return new JsonObject().put("closed", true).put("overall", advice.getInteger("overall"))
				.put("band", advice.getString("band")).put("summary", advice.getString("summary"));
		}
	}

	/**
	 * Any failure while reading the settings counts as advice off.
	 */
	static boolean adviceOn(String projectId) {
		try {
			return PeripheralStorage.readSettings(projectId).isInputAdvice();
		} catch (Exception e) {
			return false;
		}
	}

	/** Proposes planned test cases for the test plan; each is saved as a proposal the tester accepts or rejects. */
	static final class ProposeTestPlan implements GPTTool {

		/**
		 * The editor map in this context gives the test case id and the base steps.
		 */
		private final ChatContext context;

		ProposeTestPlan(ChatContext context) { this.context = context; }

		/**
		 * Saving the proposals ends the turn; the tester accepts or rejects each one.
		 */
		@Override public boolean waitsForUser() { return true; }
		@Override public String getName() { return "propose_test_plan"; }
		@Override public String getDescription() {
			return "Propose planned test cases for the test plan, after your questions were answered and the "
				+ "tester decided on your changes. Each with what it proves, its logical test steps (step "
				+ "templates where they fit; the base steps / preconditions come first by themselves, unless it is withoutBaseSteps) and the PRA rule, requirement or guardrail it rests on. "
				+ "Only test cases the action set can carry out. The tester accepts or rejects each one; "
				+ "ends your turn. Do not repeat open or rejected proposals.";
		}
		@Override public JsonObject getInputSchema() {
			// The step item schema is inserted at %s through formatted, which is the only
			// placeholder in the text block. It allows up to 40 steps per planned test case.
			return new JsonObject(("""
				{
				  "type": "object", "additionalProperties": false, "required": ["plannedTestCases"],
				  "properties": {
				    "plannedTestCases": {
				      "type": "array", "minItems": 1, "maxItems": 20,
				      "items": {
				        "type": "object", "additionalProperties": false, "required": ["title", "purpose", "rationale", "steps"],
				        "properties": {
				          "title": { "type": "string", "minLength": 1, "maxLength": 120,
				            "description": "In the language of the Peripheral test case." },
				          "purpose": { "type": "string", "minLength": 1, "maxLength": 1000,
				            "description": "What this test case proves." },
				          "rationale": { "type": "string", "minLength": 1, "maxLength": 1000,
				            "description": "The PRA rule, requirement or guardrail it rests on." },
				          "steps": %s,
				          "withoutBaseSteps": { "type": "boolean",
				            "description": "True when this test case must not start with the base steps / preconditions, such as a test of logging in itself." }
				        }
				      }
				    }
				  }
				}
				""").formatted("{ \"type\": \"array\", \"maxItems\": 40,\n"
					+ "  \"description\": \"The logical test steps, in order. Each is a text, or a step template with values for its parameters; prefer a step template where one fits, so steps keep one style.\",\n"
					+ "  \"items\": { \"type\": \"object\", \"additionalProperties\": false,\n"
					+ "    \"properties\": {\n"
					+ "      \"text\": { \"type\": \"string\", \"maxLength\": 1000, \"description\": \"One step; leave out for a template.\" },\n"
					+ "      \"templateId\": { \"type\": \"string\", \"description\": \"A step template, listed under Step templates.\" },\n"
					+ "      \"values\": { \"type\": \"object\", \"additionalProperties\": { \"type\": \"string\" },\n"
					+ "        \"description\": \"For a template: per parameter its value, which may be a ${variable} or a ${function(…)}.\" }\n"
					+ "    } } }\n"));
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// A string id that is not blank is required, so an unsaved test case cannot get
			// proposals.
			Object id = context.getPeripheral() == null ? null : context.getPeripheral().get("id");
			if (!(id instanceof String peripheralId) || peripheralId.isBlank())
				return new JsonObject().put("error", "No Peripheral test case: grill-me runs from the Peripheral editor.");
			try {
				// The folder is looked up before validation. If it cannot be found, the exception
				// turns into an error reply.
				Path dir = PeripheralStorage.findTestCaseDir(projectId, peripheralId);
				JsonArray ids = new JsonArray();
				JsonArray proposals = new JsonArray();
				// The usable templates and known variables are computed once for all planned test
				// cases.
				Set<String> usable = usableTemplateIds(context, projectId);
				Set<String> variables = knownVariables(context);
				// Every planned test case is checked before any is saved.
				for (Object item : input.getJsonArray("plannedTestCases", new JsonArray())) {
					// The first invalid planned test case returns an error before anything is
					// saved.
					String invalid = LogicalSteps.invalid(((JsonObject) item).getJsonArray("steps", new JsonArray()), usable);
					if (invalid == null)
						invalid = LogicalSteps.unknownVariables(((JsonObject) item).getJsonArray("steps", new JsonArray()), variables);
					if (invalid != null)
						return new JsonObject().put("error", invalid);
				}
				// The editor's base steps are rendered as lines with the "B" prefix, matching how
				// the prompt numbered them.
				PeripheralTestCase editor = ObjectMapper.getMapper().convertValue(context.getPeripheral(), PeripheralTestCase.class);
				// These base lines go with each proposal's steps into
				// LogicalSteps.withoutNumbersAndBase before saving.
				List<LogicalSteps.Line> base = LogicalSteps.lines(editor.getBaseSteps(), StepTemplates.byId(projectId), new ArrayList<>(), "B");
				for (Object item : input.getJsonArray("plannedTestCases", new JsonArray())) {
					JsonObject planned = (JsonObject) item;
					// Each proposal is saved one by one with the source "grill-me". If saving
					// fails midway, the proposals already saved stay saved, and the reply reports
					// the error.
					JsonObject proposal = TestPlanProposals.add(dir, planned.getString("title"), planned.getString("purpose"),
						planned.getString("rationale"), "grill-me", null,
						LogicalSteps.withoutNumbersAndBase(planned.getJsonArray("steps", new JsonArray()), base),
						planned.getBoolean("withoutBaseSteps", false));
					// The ids and the full proposal objects are returned in input order.
					ids.add(proposal.getString("id"));
					proposals.add(proposal);
				}
				return new JsonObject().put("proposalIds", ids).put("proposals", proposals);
			} catch (Exception e) {
				LOG.error("Grill-me could not save the test plan proposals", e);
				return new JsonObject().put("error", "The proposals could not be saved: " + e.getMessage());
			}
		}
	}

	/**
	 * Proposes a step template: a named block of steps that several planned test cases share, with the rows it
	 * replaces. The tester accepts or rejects it; an accepted template is saved for the whole project.
	 */
	static final class ProposeStepTemplate implements GPTTool {

		private final ChatContext context;

		ProposeStepTemplate(ChatContext context) { this.context = context; }

		@Override public boolean waitsForUser() { return true; }
		@Override public String getName() { return "propose_step_template"; }
		@Override public String getDescription() {
			return "Propose a new step template: a named block of logical test steps that planned test cases "
				+ "share, such as preconditions or logging in as a role. Write ${name} where a test case "
				+ "fills in its own value. Give where it replaces rows: per planned test case (or \"base\" for "
				+ "the base steps / preconditions) the row numbers it replaces and "
				+ "the values there. The tester accepts or rejects it; an accepted template is saved "
				+ "for the whole project. Only when no listed step template fits. Ends your turn.";
		}
		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{
				  "type": "object", "additionalProperties": false, "required": ["name", "steps", "rationale", "replacements"],
				  "properties": {
				    "name": { "type": "string", "minLength": 1, "maxLength": 120 },
				    "steps": { "type": "array", "minItems": 1, "maxItems": 20, "items": { "type": "string", "minLength": 1 } },
				    "rationale": { "type": "string", "minLength": 1, "maxLength": 1000 },
				    "replacements": {
				      "type": "array", "maxItems": 20,
				      "items": {
				        "type": "object", "additionalProperties": false, "required": ["plannedTestCaseId", "rows"],
				        "properties": {
				          "plannedTestCaseId": { "type": "string" },
				          "rows": { "type": "array", "minItems": 1, "items": { "type": "integer", "minimum": 1 },
				            "description": "The row numbers it replaces, next to each other." },
				          "values": { "type": "object", "additionalProperties": { "type": "string" } }
				        }
				      }
				    }
				  }
				}
				""");
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// As with the test plan, the proposal needs a saved test case id.
			Object id = context.getPeripheral() == null ? null : context.getPeripheral().get("id");
			if (!(id instanceof String peripheralId) || peripheralId.isBlank())
				return new JsonObject().put("error", "No Peripheral test case: grill-me runs from the Peripheral editor.");
			// A blank name, after stripping, or an empty step list is refused.
			String name = input.getString("name", "").strip();
			JsonArray steps = input.getJsonArray("steps", new JsonArray());
			if (name.isEmpty() || steps.isEmpty())
				return new JsonObject().put("error", "A step template needs a name and at least one step.");
			// Each replacement must use known variables and name existing rows of a planned test case or the base steps.
			Set<String> variables = knownVariables(context);
			for (Object item : input.getJsonArray("replacements", new JsonArray())) {
				JsonObject replacement = (JsonObject) item;
				// The replacement's values are wrapped in one template step with the placeholder
				// templateId "new", so the usual variable check applies to them.
				String unknown = LogicalSteps.unknownVariables(new JsonArray()
					.add(new JsonObject().put("templateId", "new")
						.put("values", replacement.getJsonObject("values", new JsonObject()))), variables);
				if (unknown != null)
					return new JsonObject().put("error", unknown);
				// "base" stands for the base steps and is accepted alongside the editor's planned
				// ids.
				String plannedId = replacement.getString("plannedTestCaseId");
				if (!planIds(context).contains(plannedId) && !"base".equals(plannedId))
					return new JsonObject().put("error", "Unknown planned test case '" + plannedId
						+ "' in replacements; use \"base\" for the base steps.");
				// Rows must lie between 1 and the step count, and a non-number counts as -1. With
				// three steps, [2,3] passes, while [4] fails with "has rows 1 to 3; 4 is not one".
				int rows = stepCount(context, plannedId);
				for (Object row : replacement.getJsonArray("rows", new JsonArray())) {
					int number = row instanceof Number n ? n.intValue() : -1;
					if (number < 1 || number > rows)
						return new JsonObject().put("error", "Planned test case " + plannedId
							+ " has rows 1 to " + rows + "; " + row + " is not one.");
				}
			}
			try {
				// The proposal is saved with the replacements as given, in the test case's folder.
				JsonObject proposal = StepTemplateProposals.add(PeripheralStorage.findTestCaseDir(projectId, peripheralId),
					name, steps, input.getString("rationale"), input.getJsonArray("replacements", new JsonArray()), "grill-me", null);
				// The proposal's id is returned as templateId.
				return new JsonObject().put("templateId", proposal.getString("id")).put("shown", 1);
			} catch (Exception e) {
				LOG.error("Grill-me could not save the step template proposal", e);
				return new JsonObject().put("error", "The proposal could not be saved: " + e.getMessage());
			}
		}
	}

	/**
	 * Proposes corrections of entries in the memory that contradict what the tester decided. Grill-me never writes
	 * to the memory itself.
	 */
	static final class ProposeMemoryCorrections implements GPTTool {

		/**
		 * The tool ends the turn; an accepted correction is written to memory.md.
		 */
		@Override public boolean waitsForUser() { return true; }
		@Override public String getName() { return "propose_memory_corrections"; }
		@Override public String getDescription() {
			return "Propose to correct or remove entries of memory.md that contradict what the tester decided "
				+ "(the Peripheral test case, their answers, the glossary or another Peripheral test case). "
				+ "Copy the entry exactly from memory.md as find; give the corrected entry as replacement, "
				+ "or an empty replacement to remove it. The tester accepts or rejects each; an accepted "
				+ "one is written to memory.md. Ends your turn.";
		}
		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{
				  "type": "object", "additionalProperties": false, "required": ["corrections"],
				  "properties": {
				    "corrections": {
				      "type": "array", "minItems": 1, "maxItems": 10,
				      "items": {
				        "type": "object", "additionalProperties": false,
				        "required": ["find", "replacement", "rationale"],
				        "properties": {
				          "find": { "type": "string", "minLength": 1, "maxLength": 2000,
				            "description": "The exact text of the entry in memory.md, copied from the file." },
				          "replacement": { "type": "string", "maxLength": 2000,
				            "description": "The corrected entry in English, or empty to remove it." },
				          "rationale": { "type": "string", "minLength": 1, "maxLength": 500,
				            "description": "What it contradicts: the tester's decision and where it is." }
				        }
				      }
				    }
				  }
				}
				""");
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// Checks the corrections against the current text of memory.md, read at the time of
			// the call.
			return check(input.getJsonArray("corrections", new JsonArray()),
				ProjectKnowledgeTool.read(projectId, "memory.md"));
		}

		/** Each find text must occur exactly once in the memory and only once among the corrections. */
		static JsonObject check(JsonArray corrections, String memory) {
			// The find texts already accepted, compared exactly, including case and spaces.
			List<String> seen = new ArrayList<>();
			for (Object item : corrections) {
				// A find that is missing or blank is refused; an empty replacement is allowed and
				// means removal.
				if (!(item instanceof JsonObject correction) || correction.getString("find", "").isBlank())
					return new JsonObject().put("error", "Each correction is an object with find, replacement and rationale.");
				String find = correction.getString("find");
				// The occurrence check runs before the duplicate check. So a find that occurs
				// twice in memory.md is refused for that reason, even when it is also repeated.
				if (!ProjectKnowledgeTool.occursOnce(memory, find))
					return new JsonObject().put("error", "The find text must occur exactly once in memory.md; copy the "
						+ "entry from the file (project_knowledge read or search): " + cut(find));
				if (seen.contains(find))
					return new JsonObject().put("error", "Each entry once: " + cut(find));
				seen.add(find);
			}
			// "shown" counts every correction once all of them passed.
			return new JsonObject().put("shown", corrections.size());
		}

		private static String cut(String text) {
			// Error messages quote at most 120 characters of the find, followed by an ellipsis.
			return text.length() > 120 ? text.substring(0, 120) + "…" : text;
		}
	}

	/** Proposes glossary terms: what the application's words mean. Each term may be proposed once. */
	static final class ProposeGlossaryTerms implements GPTTool {

		/**
		 * The tool ends the turn; an accepted term is written to glossary.md.
		 */
		@Override public boolean waitsForUser() { return true; }
		@Override public String getName() { return "propose_glossary_terms"; }
		@Override public String getDescription() {
			return "Propose terms of the application for the project glossary (glossary.md): terms the tester "
				+ "clarified, or terms the requirements use ambiguously. Check the glossary in your prompt "
				+ "first (search it with project_knowledge only when it is too long to be listed there); "
				+ "for a term that is already there, propose the sharper definition, which replaces the "
				+ "entry. The tester accepts or rejects "
				+ "each term; an accepted one is written to glossary.md. Ends your turn.";
		}
		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{
				  "type": "object", "additionalProperties": false, "required": ["terms"],
				  "properties": {
				    "terms": {
				      "type": "array", "minItems": 1, "maxItems": 10,
				      "items": {
				        "type": "object", "additionalProperties": false,
				        "required": ["term", "definition", "rationale"],
				        "properties": {
				          "term": { "type": "string", "minLength": 1, "maxLength": 80,
				            "description": "The term as the application uses it." },
				          "definition": { "type": "string", "minLength": 1, "maxLength": 1000,
				            "description": "In English: what it means in this application, in one or two sentences. No test data." },
				          "avoid": { "type": "array", "maxItems": 10,
				            "items": { "type": "string", "minLength": 1 },
				            "description": "Other words for the same thing that should not be used." },
				          "rationale": { "type": "string", "minLength": 1, "maxLength": 500,
				            "description": "Where it came from: the tester's answer or the requirement." }
				        }
				      }
				    }
				  }
				}
				""");
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// Validation only: nothing is written here.
			JsonArray terms = input.getJsonArray("terms", new JsonArray());
			List<String> seen = new ArrayList<>();
			for (Object item : terms) {
				// Both term and definition must be non-blank; rationale and avoid are not checked
				// here.
				if (!(item instanceof JsonObject term) || term.getString("term", "").isBlank()
					|| term.getString("definition", "").isBlank())
					return new JsonObject().put("error", "Each term is an object with term, definition and rationale.");
				// Terms are compared stripped and in lower case with Locale.ROOT, so " Order" and
				// "order" count as the same term.
				String key = term.getString("term").strip().toLowerCase(Locale.ROOT);
				if (seen.contains(key))
					return new JsonObject().put("error", "Each term once; '" + term.getString("term") + "' is twice.");
				seen.add(key);
			}
			// "shown" is the number of terms given.
			return new JsonObject().put("shown", terms.size());
		}
	}

	/** Proposes withdrawing markings whose lesson is now in the Peripheral test case; only known marking ids, each once. */
	static final class ProposeMarkingWithdrawals implements GPTTool {

		private final ChatContext context;

		ProposeMarkingWithdrawals(ChatContext context) { this.context = context; }

		@Override public boolean waitsForUser() { return true; }
		@Override public String getName() { return "propose_marking_withdrawals"; }
		@Override public String getDescription() {
			return "Propose to withdraw markings whose lesson is now in the Peripheral test case: in the goal, "
				+ "a guardrail or the purpose of a planned test case. Give each marking id with a rationale "
				+ "that names where its lesson is. The tester accepts or rejects each; an accepted withdrawal "
				+ "is applied when the test case is saved. Ends your turn.";
		}
		@Override public JsonObject getInputSchema() {
			return new JsonObject("""
				{
				  "type": "object", "additionalProperties": false, "required": ["markings"],
				  "properties": {
				    "markings": {
				      "type": "array", "minItems": 1, "maxItems": 10,
				      "items": {
				        "type": "object", "additionalProperties": false, "required": ["markingId", "rationale"],
				        "properties": {
				          "markingId": { "type": "string", "description": "The id of the marking, as listed under Markings." },
				          "rationale": { "type": "string", "minLength": 1, "maxLength": 500,
				            "description": "Where its lesson is now in the test case." }
				        }
				      }
				    }
				  }
				}
				""");
		}

		@Override
		public JsonObject execute(JsonObject input, String projectId) {
			// Known ids come from the saved markings. An unsaved test case, or a failed read,
			// leaves this empty, so every id is then refused.
			Set<String> known = new HashSet<>();
			Object peripheralId = context.getPeripheral() == null ? null : context.getPeripheral().get("id");
			try {
				if (peripheralId != null)
					Markings.read(PeripheralStorage.findTestCaseDir(projectId, String.valueOf(peripheralId)))
						.forEach(m -> known.add(((JsonObject) m).getString("id")));
			} catch (Exception e) {
				LOG.warn("Grill-me could not read the markings", e);
			}
			JsonArray markings = input.getJsonArray("markings", new JsonArray());
			List<String> seen = new ArrayList<>();
			for (Object item : markings) {
				// A non-object item gives a null id and is reported as unknown.
				String id = item instanceof JsonObject marking ? marking.getString("markingId") : null;
				if (id == null || !known.contains(id))
					return new JsonObject().put("error", "Unknown marking '" + id + "'. Use the ids listed under Markings.");
				// A repeated id is refused only after it has passed the known-id check.
				if (seen.contains(id))
					return new JsonObject().put("error", "Each marking once; '" + id + "' is twice.");
				seen.add(id);
			}
			// The withdrawals are only shown here; the description says an accepted one is applied
			// when the test case is saved.
			return new JsonObject().put("shown", markings.size());
		}
	}
}
