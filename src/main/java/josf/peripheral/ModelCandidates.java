package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import josf.ai.gpt.tools.ModelIndex;
import josf.util.JsonArrays;
import josf.util.Logger;

/**
 * Models that may already cover a subgoal of the test case that is being
 * generated.
 *
 * <p>
 * Three sources propose candidates. The first looks at the text of the
 * catalog: a model a logical step names by quoting its title, or a model whose
 * index entry shares keywords with the subgoal. The second reads the test
 * cases promoted from the peripheral: a model the tester runs for similar
 * logical steps. The third reads the last run of the test case itself: a model
 * that run ran, or a page action whose steps the run recorded by hand for
 * similar logical steps. None of them looks at the page.
 * </p>
 *
 * <p>
 * What was found becomes an appendix to the generation prompt, listing each
 * model with its steps. It never takes a decision.
 * </p>
 *
 * @see ModelIndex
 */
final class ModelCandidates {

	private static final Logger LOG = Logger.getLogger(ModelCandidates.class);

	/**
	 * Most candidates the agent is shown for one subgoal, besides the named ones.
	 */
	static final int MAX = 3;

	/**
	 * Score for a model one of the logical steps names by its title.
	 */
	static final int NAMED_WEIGHT = 20;

	/**
	 * Weakest score that becomes a candidate, unless the model is named.
	 */
	static final int MIN_SCORE = 4;

	/**
	 * Jaccard similarity from which other logical steps count as similar.
	 */
	static final double SIMILAR = 0.6;

	/**
	 * Weight of "the tester or the last run used this model for similar
	 * logical steps". See
	 * {@link ModelIndex#match(josf.ai.gpt.tools.ModelIndex.Entry, List)
	 * ModelIndex.match(...)} for the keyword points this is compared with.
	 */
	static final int USAGE_WEIGHT = 8;

	/**
	 * Weight of the steps the last run recorded by hand, scaled by the share
	 * of a page action model's steps among them.
	 */
	static final int SHAPE_WEIGHT = 8;

	/**
	 * Fraction of a model's own steps the last run must have recorded for
	 * it to be suggested.
	 */
	static final double SHAPE_SHARE = .50;

	/**
	 * One model the agent may use.
	 *
	 * @param model    the entry of the catalog.
	 * @param score    relevance to sort the candidates by.
	 * @param reasons  why it is shown.
	 * @param problems what may keep it from fitting the subgoal.
	 * @param notes    facts about the way the tester uses it that are not
	 *                 reasons to use it.
	 */
	static record Candidate(ModelIndex.Entry model, int score, List<String> reasons,
			List<String> problems, List<String> notes) {

		JsonObject toJson() {
			return new JsonObject().put("id", model.id()).put("type", model.type())
					.put("title", model.title()).put("score", score)
					.put("reasons", new JsonArray(reasons)).put("problems", new JsonArray(problems))
					.put("notes", new JsonArray(notes));
		}
	}

	/**
	 * The subgoal being generated: its title, instruction and logical steps,
	 * whether the browser is still fresh and which variables exist.
	 */
	static record Subgoal(String title, String instruction, List<String> stepTexts,
			boolean freshBrowser, Predicate<String> variableExists) {
	}

	/**
	 * A group of a promoted test case of the tester: the logical steps it was
	 * generated from and the models its steps use.
	 *
	 * @param stepTexts the texts of the logical steps of the group.
	 * @param modelIds  the models its steps name.
	 */
	static record TesterGroup(String testCaseId, String testCaseTitle, List<String> stepTexts,
			Set<String> modelIds) {
	}

	/**
	 * One subgoal group of the last run: the logical steps it covers and the
	 * actions of its steps.
	 */
	static record Recorded(List<String> stepTexts, List<String> actions) {
	}

	private final List<ModelIndex.Entry> models;

	private final List<TesterGroup> testerGroups;

	private final List<Recorded> recorded;

	ModelCandidates(List<ModelIndex.Entry> models, List<TesterGroup> testerGroups,
			List<Recorded> recorded) {
		this.models = models;
		this.testerGroups = testerGroups;
		this.recorded = recorded;
	}

	static ModelCandidates none() {
		return new ModelCandidates(List.of(), List.of(), List.of());
	}

	boolean isEmpty() {
		return this.models.isEmpty();
	}

	/**
	 * The most relevant models for one subgoal, best first.
	 */
	List<Candidate> find(Subgoal subgoal) {
		var candidates = List.<Candidate>of();
		// With an empty catalog no source can propose anything, and the result stays an empty
		// immutable list.
		if (models.isEmpty() == false) {
			var steps = String.join(" ", nullToEmpty(subgoal.title()),
					nullToEmpty(subgoal.instruction()), String.join(" ", subgoal.stepTexts()));
			var scored = new ArrayList<Candidate>();
			var testerGroup = mostSimilar(this.testerGroups, TesterGroup::stepTexts,
					subgoal.stepTexts());
			var last = mostSimilar(this.recorded, Recorded::stepTexts, subgoal.stepTexts());
			var keywords = ModelIndex.keywords(steps);
			var named = named(this.models,
					String.join("\n", nullToEmpty(subgoal.title()),
							nullToEmpty(subgoal.instruction()), String.join("\n",
									subgoal.stepTexts())));

			for (var entry : models) {
				var matched = ModelIndex.match(entry, keywords);

				var score = matched.score();
				var reasons = new ArrayList<String>();
				var notes = new ArrayList<String>();

				// A step of the subgoal naming the model by its title.
				if (named.contains(entry.id())) {
					score += NAMED_WEIGHT;
					reasons.add("the logical steps name it");
				}
				if (matched.matched().isEmpty() == false) {
					// At most six matched keywords are listed.
					reasons.add("its text matches "
							+ String.join(", ", matched.matched().stream().limit(6).toList()));
				}

				// A model the tester uses for similar logical steps. Used only by
				// OTHER groups of the same test case is kept as a note, not a
				// reason.
				if (testerGroup != null && testerGroup.modelIds().contains(entry.id())) {
					score += USAGE_WEIGHT;
					reasons.add("the tester runs it for similar logical steps in test case \""
							+ testerGroup.testCaseTitle() + "\"");
				}
				else if (testerGroup != null && this.testerGroups.stream()
						.anyMatch(g -> g.testCaseId().equals(testerGroup.testCaseId())
								&& g.modelIds().contains(entry.id()))) {
					notes.add("in test case \"" + testerGroup.testCaseTitle()
							+ "\" the tester runs it for other logical steps, but does similar logical steps to these without it");
				}

				// What the last run did for similar logical steps.
				if (last != null) {
					var modelActions = actions(entry);
					if (last.actions().contains("model:" + entry.id())) {
						score += USAGE_WEIGHT;
						reasons.add("the last run ran it for similar logical steps");
					}
					else if ("page_action".equals(entry.type()) && modelActions.size() >= 2) {
						// Share of the model's own steps that the last run
						// recorded by hand, in the same order.
						var overlap = commonInOrder(modelActions, last.actions());
						var share = (double) overlap / modelActions.size();
						if (share >= SHAPE_SHARE) {
							// The share is at least SHAPE_SHARE here, so this adds 4 to 8 points:
							// 2 of 4 steps gives round(8 × 0.5) = 4, 3 of 4 gives 6, and all of
							// them give 8. Four alone already reaches MIN_SCORE.
							score += (int) Math.round(SHAPE_WEIGHT * share);
							reasons.add(overlap + " of its " + modelActions.size()
									+ " steps are in the steps the last run recorded by hand for similar logical steps");
						}
					}
				}

				// A named model is kept whatever its score, even below MIN_SCORE.
				if (score >= MIN_SCORE || named.contains(entry.id())) {
					scored.add(new Candidate(entry, score, reasons, problems(entry, subgoal),
							notes));
				}
			}
			// List.sort is stable, so candidates with equal scores keep the catalog order.
			scored.sort(Comparator.comparingInt(Candidate::score).reversed());

			// Every model the logical steps name is a candidate. The rest fill
			// up to MAX, keeping only those that score at least half of the
			// best of them.
			var result = new ArrayList<>(scored.stream()
					.filter(c -> named.contains(c.model().id())).toList());
			var unnamed = scored.stream().filter(c -> named.contains(c.model().id()) == false)
					.toList();
			var top = unnamed.isEmpty() ? 0 : unnamed.get(0).score();
			// Unnamed candidates must score at least half of the best unnamed one, and they fill
			// only the places the named ones leave under MAX. With a top score of 12, a 6 stays
			// and a 5 goes. With three or more named models, no unnamed one is added.
			unnamed.stream().filter(c -> c.score() * 2 >= top)
					.limit(Math.max(0, MAX - result.size())).forEach(result::add);
			candidates = result;
		}
		return candidates;
	}

	/**
	 * The models a logical step NAMES, by quoting their title
	 * (&quot;Click on &quot;SAVE&quot;&quot;). Of the models sharing a title,
	 * only those whose context is quoted too are taken; when none is, all of
	 * them are.
	 */
	static Set<String> named(List<ModelIndex.Entry> models, String text) {
		// Curly quotes count as straight ones.
		var quotedText = text.replace('\u201c', '"').replace('\u201d', '"').replace('\u201e', '"')
				.toLowerCase(Locale.ROOT);
		var byTitle = new LinkedHashMap<String, List<ModelIndex.Entry>>();
		for (var model : models) {
			if (model.title() != null && model.title().isBlank() == false
					&& quotedText.contains(quoted(model.title()))) {
				// Titles that differ only in case or surrounding blanks fall into one group.
				byTitle.computeIfAbsent(model.title().strip().toLowerCase(Locale.ROOT),
						t -> new ArrayList<>()).add(model);
			}
		}
		var named = new LinkedHashSet<String>();
		for (var sameTitle : byTitle.values()) {
			// The context tells apart models that share a title. With two "Save" models on
			// "Invoice" and "Order", Click "Save" on "Invoice" names only the first. When neither
			// context is quoted, both are named.
			var inContext = sameTitle.stream()
					.filter(m -> m.context() != null
							&& quotedText.contains(quoted(m.context())))
					.toList();
			(inContext.isEmpty() ? sameTitle : inContext).forEach(m -> named.add(m.id()));
		}
		return named;
	}

	private static String quoted(String title) {
		return "\"" + title.strip().toLowerCase(Locale.ROOT) + "\"";
	}

	/**
	 * What may keep the model from fitting the subgoal: variables it uses that
	 * do not exist yet, or a page it needs while none is open.
	 */
	static List<String> problems(ModelIndex.Entry model, Subgoal subgoal) {
		var problems = new ArrayList<String>();

		// Every variable the model needs must already exist; the missing ones are shown as
		// ${name}.
		var missing = model.needs().stream().filter(v -> subgoal.variableExists().test(v) == false)
				.toList();
		if (missing.isEmpty() == false) {
			problems.add("it uses "
					+ String.join(", ", missing.stream().map(v -> "${" + v + "}").toList())
					+ ", which does not exist in this test case yet");
		}
		// Only a model with a UI that does not navigate needs a page that is already open.
		if (subgoal.freshBrowser() && model.hasUi() && model.navigatesItself() == false) {
			problems
					.add("it works on a page that is already open and does not navigate, but no page is open yet");
		}
		return problems;
	}

	private static List<String> actions(ModelIndex.Entry model) {
		return model.steps().stream().map(ModelIndex.Step::action)
				.filter(a -> "group".equals(a) == false).toList();
	}

	/**
	 * Longest common subsequence of the two lists: the steps two flows share in
	 * the same ORDER.
	 */
	static int commonInOrder(List<String> a, List<String> b) {
		var lengths = new int[a.size() + 1][b.size() + 1];
		for (var i = 1; i <= a.size(); i++) {
			for (var j = 1; j <= b.size(); j++) {
				// Example: [open, type, save] and [open, click, save] share 2 steps in order. An
				// empty list gives 0.
				lengths[i][j] = a.get(i - 1).equals(b.get(j - 1)) ? lengths[i - 1][j - 1] + 1
						: Math.max(lengths[i - 1][j], lengths[i][j - 1]);
			}
		}
		return lengths[a.size()][b.size()];
	}

	/**
	 * Of the items, the first most similar one whose logical steps reach a
	 * similarity of at least {@value #SIMILAR} with the ones being generated;
	 * null when none does.
	 */
	static <T> T mostSimilar(List<T> items, Function<T, List<String>> stepsOf,
			List<String> stepsToMatch) {
		var best = (T) null;
		// With no logical steps to match, the result is null, so neither usage source applies.
		if (stepsToMatch.isEmpty() == false) {
			var bestSimilarity = SIMILAR;
			for (var item : items) {
				var similarity = similarity(stepsOf.apply(item), stepsToMatch);
				// Ties keep the earlier item: the first one to reach SIMILAR is taken, and a later
				// one replaces it only with a strictly higher similarity. Because the bar starts
				// at SIMILAR, nothing below 0.6 is ever returned.
				if (similarity >= bestSimilarity && (best == null || similarity > bestSimilarity)) {
					best = item;
					bestSimilarity = similarity;
				}
			}
		}
		return best;
	}

	static double similarity(List<String> a, List<String> b) {
		var wordsA = words(a);
		var wordsB = words(b);
		var similarity = 0d;
		if (wordsA.isEmpty() == false && wordsB.isEmpty() == false) {
			var intersection = new LinkedHashSet<>(wordsA);
			intersection.retainAll(wordsB);

			var union = new LinkedHashSet<>(wordsA);
			union.addAll(wordsB);
			// This is the Jaccard index of the keyword sets. {click, save} and {click, save,
			// order} give 2/3 ≈ 0.67, which reaches SIMILAR. If either set is empty the result is
			// 0, so that item can never count as similar.
			similarity = (double) intersection.size() / union.size();
		}
		return similarity;
	}

	private static Set<String> words(List<String> steps) {
		var words = new LinkedHashSet<String>();
		for (var step : steps) {
			// ${var} references are left out of the words.
			words.addAll(ModelIndex.keywords(step.replaceAll("\\$\\{[^}]*}", " ")));
		}
		return words;
	}

	/**
	 * The appendix to the generation prompt.
	 */
	static String section(List<Candidate> candidates) {
		var text = "";
		// An empty list of candidates gives an empty string, so the prompt gets no heading.
		if (candidates.isEmpty() == false) {
			var section = new StringBuilder("## Existing models that may cover this subgoal\n"
					+ "JOSF found these for this subgoal by their text, by where the tester uses them and by the steps an earlier run recorded for similar logical steps. It did not look at the page. "
					+ "Each runs as one step with its own fixed steps: you cannot change, skip or add a step inside it, but you can add your own steps before and after it. Use one when all its steps hold here and it checks nothing this test case leaves out; otherwise build the steps yourself.\n\n");
			var number = 1;
			for (var candidate : candidates) {
				var model = candidate.model();
				section.append(number++).append(". ").append(heading(model))
						.append(": step-type ").append(stepType(model)).append(", referenceId ")
						.append(model.id()).append('\n');
				if (model.inputs().isEmpty() == false) {
					section.append("   Input parameters: ").append(String.join(", ",
							model.inputs().stream().map(
									i -> i.getString("name") + " (id " + i.getString("id") + ")")
									.toList()))
							.append('\n');
				}
				if (model.hasUi()) {
					section.append("   Starts: ").append(model.navigatesItself()
							? "it navigates itself"
							: "on a page that is already open (it does not navigate)")
							.append('\n');
				}
				if (candidate.reasons().isEmpty() == false) {
					section.append("   Found because: ")
							.append(String.join("; ", candidate.reasons())).append('\n');
				}
				section.append("   JOSF checked: ").append(candidate.problems().isEmpty()
						? "no problem found"
						: String.join("; ", candidate.problems())).append('\n');
				for (var note : candidate.notes()) {
					section.append("   Note: ").append(note).append('\n');
				}
				section.append("   Steps:\n");
				for (var line : model.stepLines(CARD_STEPS)) {
					section.append("     ").append(line).append('\n');
				}
			}

			text = section.append('\n').toString();
		}
		return text;
	}

	/**
	 * The heading of a model in the appendix, with the context its title does
	 * not carry.
	 */
	private static String heading(ModelIndex.Entry model) {
		// The type must not be null, since a switch on a null String throws a
		// NullPointerException.
		return switch (model.type()) {
			case "page_action" -> {
				var about = new ArrayList<String>();
				if (model.context() != null) {
					about.add("page object " + model.context());
				}
				if (model.kind() != null) {
					about.add(model.kind());
				}
				yield "Page action \"" + model.title() + "\""
						+ (about.isEmpty() ? "" : " (" + String.join(", ", about) + ")");
			}
			case "api_request" -> "API request \"" + model.title() + "\" ("
					+ nullToEmpty(model.method()) + " " + nullToEmpty(model.path()) + ")";
			case "query" -> "Query \"" + model.title() + "\""
					+ (model.context() == null ? "" : " on " + model.context());
			default -> model.title();
		};
	}

	/**
	 * The step-type a model is used with in the test steps of a test case.
	 */
	static String stepType(ModelIndex.Entry model) {
		// Any type other than the two named ones is given the query step-type.
		return switch (model.type()) {
			case "page_action" -> "page-action";
			case "api_request" -> "api-request";
			default -> "query";
		};
	}

	/**
	 * Reads the catalog models of the allowed step types, the groups of the
	 * test cases promoted from the peripheral and the steps of the last run.
	 * @param plan the planned logical steps per test case title, used for
	 *             promoted test cases whose run origin is not found.
	 */
	static ModelCandidates load(String projectId, java.nio.file.Path testCaseDir,
			String peripheralId, String lastRunId,
			java.util.Map<String, List<LogicalSteps.Line>> plan,
			Predicate<String> allowsStepType) {

		var types = new LinkedHashSet<String>();
		// The allowed step types are written with hyphens and the catalog types with underscores.
		// When no type is allowed, the catalog is not read and there are no candidates.
		if (allowsStepType.test("page-action")) {
			types.add("page_action");
		}
		if (allowsStepType.test("api-request")) {
			types.add("api_request");
		}
		if (allowsStepType.test("query")) {
			types.add("query");
		}

		var candidates = none();
		if (types.isEmpty() == false) {
			var models = ModelIndex.read(projectId, types);
			if (models.isEmpty() == false) {
				var testerGroups = List.<TesterGroup>of();
				var recorded = List.<Recorded>of();
				// A failure reading either source is logged and leaves that source empty; the
				// catalog models are still matched by their text.
				try {
					testerGroups = testerGroups(
							PeripheralStorage.projectRoot(projectId).resolve("traditional"),
							testCaseDir, peripheralId, plan);
				}
				catch (java.io.IOException | RuntimeException e) {
					LOG.warn("Could not read the promoted test cases of " + peripheralId, e);
				}
				try {
					// Without a last run, only the text and the usage by the tester count.
					if (lastRunId != null) {
						recorded = recorded(testCaseDir.resolve("runs").resolve(lastRunId));
					}
				}
				catch (java.io.IOException | RuntimeException e) {
					LOG.warn("Could not read the steps of run " + lastRunId, e);
				}
				candidates = new ModelCandidates(models, testerGroups, recorded);
			}
		}
		return candidates;
	}

	/**
	 * The actions of each subgoal group of a run, with the logical steps of
	 * that subgoal.
	 */
	static List<Recorded> recorded(java.nio.file.Path runDir) throws java.io.IOException {
		var recorded = new ArrayList<Recorded>();
		for (var origin : origins(runDir).values()) {
			for (var subgoal : origin.subgoals().entrySet()) {
				var group = origin.groups().get(subgoal.getKey());
				// A subgoal without a generated group or without logical steps gives nothing to
				// compare, so it is left out.
				if (group != null && subgoal.getValue().isEmpty() == false) {
					recorded.add(new Recorded(subgoal.getValue(), recordedActions(group)));
				}
			}
		}
		return recorded;
	}

	/**
	 * The groups of the test cases promoted from the peripheral that use a
	 * model, outside trash and history, each with the logical steps it was
	 * generated from.
	 *
	 * <p>
	 * The logical steps are read from the run the promoted case came from.
	 * When that run or case is not found, the promoted title is looked up in
	 * the plan: either the planned title itself, or
	 * &quot;&lt;prefix&gt; - &lt;planned title&gt;&quot;. A promoted case
	 * found in neither is left out.
	 * </p>
	 */
	static List<TesterGroup> testerGroups(java.nio.file.Path traditionalRoot,
			java.nio.file.Path testCaseDir, String peripheralId,
			java.util.Map<String, List<LogicalSteps.Line>> plan) throws java.io.IOException {
		var groups = new ArrayList<TesterGroup>();
		if (peripheralId != null && java.nio.file.Files.isDirectory(traditionalRoot)) {
			var runs = new java.util.HashMap<String, Map<Integer, Origin>>();

			List<java.nio.file.Path> files;
			try (var walk = java.nio.file.Files.walk(traditionalRoot)) {
				// Only test-case.json files outside trash and outside any history directory are
				// read. They are sorted by path, so the order of the tester groups does not depend
				// on the walk. That order decides which of two equally similar groups mostSimilar
				// keeps.
				files = walk
						.filter(p -> p.getFileName().toString().equals("test-case.json"))
						.filter(p -> traditionalRoot.relativize(p).toString().startsWith("trash")
								== false)
						.filter(p -> p.toString()
								.contains(java.io.File.separator + "history"
										+ java.io.File.separator)
								== false)
						.sorted().toList();
			}

			for (var file : files) {
				JsonObject promoted;
				try {
					promoted = new JsonObject(java.nio.file.Files.readString(file,
							StandardCharsets.UTF_8));
				}
				catch (RuntimeException e) {
					// not valid JSON: skip it
					continue;
				}
				var from = promoted.getJsonObject("origin");
				var steps = promoted.getJsonArray("steps", new JsonArray());
				// Cases from another peripheral, cases without an origin and cases whose steps run
				// no model are skipped, since they could give no usage reason.
				if (from == null || peripheralId.equals(from.getString("peripheralId")) == false
						|| modelIds(steps).isEmpty()) {
					continue;
				}

				var origin = (Origin) null;
				var runId = from.getString("runId");
				var index = from.getInteger("testCaseIndex");
				if (runId != null && index != null) {
					// The run the case came from; each run is read once.
					var run = runs.get(runId);
					if (run == null) {
						// An IOException while reading one run ends this whole method. load then
						// logs it and keeps no tester groups.
						run = origins(testCaseDir.resolve("runs").resolve(runId));
						runs.put(runId, run);
					}
					origin = run.get(index);
				}
				var title = promoted.getString("title", "");
				if (origin == null) {
					// Otherwise find the title of the promoted case in the plan
					// and align its groups with the planned logical steps.
					var planned = planned(plan, title);
					origin = planned == null ? null : fromPlan(steps, planned);
				}
				if (origin != null) {
					groups.addAll(align(promoted.getString("id", file.toString()),
							title, steps, origin));
				}
			}
		}
		return groups;
	}

	/**
	 * The planned logical steps of the promoted case: those whose title equals
	 * the promoted title or ends it after &quot; - &quot;, ignoring case; null
	 * when none does.
	 */
	static List<LogicalSteps.Line> planned(java.util.Map<String, List<LogicalSteps.Line>> plan,
			String promotedTitle) {
		var title = promotedTitle.toLowerCase(Locale.ROOT).strip();
		for (var entry : plan.entrySet()) {
			var planned = entry.getKey().toLowerCase(Locale.ROOT).strip();
			// An empty planned title is skipped, because " - " plus nothing would match any title
			// that ends in " - ". A promoted "Smoke - Login" matches the planned "login". The
			// first matching entry in the iteration order of the map wins.
			if (planned.isEmpty() == false
					&& (title.equals(planned) || title.endsWith(" - " + planned))) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * The origin of a promoted test case computed from its plan. Each
	 * testStepGroup whose name starts with a plan number (&quot;B3&quot;) or a
	 * range of them (&quot;B3-B5&quot;, also with an en dash) covers those
	 * logical steps. Planned logical steps no group covers, before a group or
	 * after the last, become pseudo groups &quot;#0&quot;, &quot;#1&quot;, ...
	 * @param promotedSteps the steps of the promoted case, in order.
	 * @param planned       the logical steps of its plan, in order.
	 * @return the group order and the logical step texts of each group,
	 *         without generated groups.
	 */
	static Origin fromPlan(JsonArray promotedSteps, List<LogicalSteps.Line> planned) {
		var numbers = planned.stream().map(LogicalSteps.Line::number).toList();
		var groupOrder = new ArrayList<String>();
		var subgoals = new HashMap<String, List<String>>();
		var covered = 0;
		var gap = 0;
		for (var item : promotedSteps) {
			var group = item instanceof JsonObject step
					? step.getJsonObject("testStepGroup")
					: null;
			if (group != null) {
				var name = group.getString("groupName", "");
				// Only the first word of the group name is matched as a label: "B4-B5 Order" gives
				// "B4-B5".
				var label = LABEL.matcher(name.contains(" ") ? name.substring(0, name.indexOf(' '))
						: name);
				if (label.matches()) {
					// indexOf gives -1 for a number the plan does not have. Since covered is never
					// negative, such a label fails the check below.
					var first = numbers.indexOf(label.group(1));
					var last = label.group(2) == null ? first : numbers.indexOf(label.group(2));
					// A label that is unknown, repeats or goes back before the
					// steps already covered is left out.
					if (first >= covered && last >= first) {
						// Example: with plan numbers B1 to B5 and groups "B2 Login" and "B4-B5
						// Order", "#0" gets B1, "B2 Login" gets B2, "#1" gets B3 and "B4-B5 Order"
						// gets B4 and B5. Nothing is left for a last pseudo group.
						if (first > covered) {
							var ungrouped = "#" + gap++;
							groupOrder.add(ungrouped);
							subgoals.put(ungrouped, texts(planned.subList(covered, first)));
						}
						groupOrder.add(name);
						subgoals.put(name, texts(planned.subList(first, last + 1)));
						covered = last + 1;
					}
				}
			}
		}
		if (covered < planned.size()) {
			var remaining = "#" + gap;
			groupOrder.add(remaining);
			subgoals.put(remaining, texts(planned.subList(covered, planned.size())));
		}
		// The origin built here carries no JSON groups; align reads only its order and its logical
		// steps.
		return new Origin(groupOrder, Map.of(), subgoals);
	}

	private static final Pattern LABEL = Pattern
			.compile("^(B?\\d+(?:\\.\\d+)*)(?:[\u2013-](B?\\d+(?:\\.\\d+)*))?$");

	private static List<String> texts(List<LogicalSteps.Line> lines) {
		return lines.stream().map(LogicalSteps.Line::text).toList();
	}

	/**
	 * The groups of a promoted test case with the logical steps of the origin
	 * group each one kept. Steps between two kept groups that are not in a
	 * kept group count for the origin groups they replace, when that is
	 * exactly one. Groups without logical steps are left out.
	 */
	static List<TesterGroup> align(String testCaseId, String title, JsonArray promotedSteps,
			Origin origin) {
		var groups = new ArrayList<TesterGroup>();
		var originNames = new ArrayList<>(origin.groupOrder());
		var gap = new ArrayList<JsonObject>();
		var originAt = 0;
		for (var item : promotedSteps) {
			if (item instanceof JsonObject step) {
				var group = step.getJsonObject("testStepGroup");
				var kept = group == null ? -1 : originNames.indexOf(group.getString("groupName", ""));
				// A step outside any origin group, or in a group at or before one already passed,
				// goes to the gap. indexOf finds the first of repeated names, so a second group
				// with the same name lands here too. Items that are not objects are skipped
				// without joining the gap.
				if (kept < originAt) {
					gap.add(step);
					continue;
				}
				// The gap is charged to the origin groups skipped between the last kept group and
				// this one. With origin groups A, B, C and promoted groups A, x, y, C, the models
				// of x and y get the logical steps of B. Had two origin groups been skipped, those
				// models would count for neither.
				closeGap(testCaseId, title, gap, originNames.subList(originAt, kept), origin, groups);
				var name = originNames.get(kept);
				groups.add(new TesterGroup(testCaseId, title, origin.subgoalSteps(name),
						modelIds(JsonArrays.orEmpty(group, "testSteps"))));
				originAt = kept + 1;
			}
		}
		closeGap(testCaseId, title, gap, originNames.subList(originAt, originNames.size()), origin,
				groups);
		// An origin group whose logical steps were not found yields a group without step texts,
		// and such groups are dropped.
		return groups.stream().filter(g -> g.stepTexts().isEmpty() == false).toList();
	}

	private static void closeGap(String testCaseId, String title, List<JsonObject> gap,
			List<String> originGroups, Origin origin, List<TesterGroup> into) {
		if (gap.isEmpty() == false && originGroups.size() == 1) {
			into.add(new TesterGroup(testCaseId, title, origin.subgoalSteps(originGroups.get(0)),
					modelIds(new JsonArray(new ArrayList<Object>(gap)))));
		}
		// The gap is cleared in every case, so its steps count toward at most one group.
		gap.clear();
	}

	/**
	 * The ids of the models the steps run, in order.
	 */
	static Set<String> modelIds(JsonArray steps) {
		var ids = new LinkedHashSet<String>();
		// The steps are wrapped as a group so that recordedActions reads them the same way as a
		// group of a run. The set keeps each id once, in the order of first use.
		for (var action : recordedActions(new JsonObject().put("testSteps", steps))) {
			// An action that runs a model carries the "model:" prefix, and find looks for the same
			// form among the actions of the last run.
			if (action.startsWith("model:")) {
				ids.add(action.substring("model:".length()));
			}
		}
		return ids;
	}

	private static List<String> recordedActions(JsonObject group) {
		var steps = new ArrayList<ModelIndex.Step>();
		ModelIndex.describe(JsonArrays.orEmpty(group, "testSteps"), ModelIndex.Lookup.none(), "",
				steps, new LinkedHashSet<>());
		// Null actions and "group" entries are left out of the list.
		return steps.stream().map(ModelIndex.Step::action)
				.filter(a -> a != null && "group".equals(a) == false).toList();
	}

	/**
	 * Which logical steps each group of a test case was generated from.
	 *
	 * @param groupOrder the group names, in order.
	 * @param groups     the generated JSON group of each name, when known.
	 * @param subgoals   the logical step texts of each group name.
	 */
	static record Origin(List<String> groupOrder, Map<String, JsonObject> groups,
			Map<String, List<String>> subgoals) {

		/**
		 * The logical steps of a group, empty when unknown.
		 */
		List<String> subgoalSteps(String groupName) {
			return subgoals.getOrDefault(groupName, List.of());
		}
	}

	/**
	 * The origin of each generated test case of a run, by its number: the
	 * groups of testcases/&lt;n&gt;.json, and for each subgoal of
	 * testcase-inputs.json the group named by its title (or ending with it).
	 */
	static java.util.Map<Integer, Origin> origins(java.nio.file.Path runDir)
			throws java.io.IOException {
		var origins = new java.util.HashMap<Integer, Origin>();
		var inputs = runDir.resolve("testcase-inputs.json");
		// Without testcase-inputs.json the run yields no origins. A listed test case whose file is
		// missing is skipped.
		if (java.nio.file.Files.exists(inputs)) {
			var entries = new JsonArray(java.nio.file.Files.readString(inputs,
					StandardCharsets.UTF_8));
			for (var item : entries) {
				var entry = item instanceof JsonObject object ? object : null;
				if (entry != null && entry.getInteger("testCase") != null) {
					var testcase = runDir.resolve("testcases")
							.resolve(entry.getInteger("testCase") + ".json");
					if (java.nio.file.Files.exists(testcase)) {
						var generated = new JsonObject(java.nio.file.Files.readString(testcase,
								StandardCharsets.UTF_8));
						var order = new ArrayList<String>();
						var infos = new HashMap<String, JsonObject>();
						for (var step : generated.getJsonArray("steps", new JsonArray())) {
							if (step instanceof JsonObject json
									&& json.getJsonObject("testStepGroup") != null) {
								var info = json.getJsonObject("testStepGroup");
								order.add(info.getString("groupName", ""));
								// When group names repeat, the order lists each one, but infos
								// keeps the JSON of the last.
								infos.put(info.getString("groupName", ""), info);
							}
						}

						var logical = new HashMap<String, List<String>>();
						for (var subgoal : entry.getJsonArray("subgoals", new JsonArray())) {
							if (subgoal instanceof JsonObject json) {
								var title = json.getString("title", "");
								// The logical steps of a subgoal go to the first group whose name
								// is its title, or ends with a space and the title, as "B2 Login"
								// does for "Login". A subgoal with no matching group gets no
								// logical steps.
								order.stream()
										.filter(
												name -> name.equals(title)
														|| name.endsWith(" " + title))
										.findFirst().ifPresent(
												name -> logical.put(name,
														stepTexts(json.getString("steps"))));
							}
						}
						origins.put(entry.getInteger("testCase"),
								new Origin(order, infos, logical));
					}
				}
			}
		}
		return origins;
	}

	/**
	 * The texts of the numbered lines of a rendered text (&quot;1.&quot; or
	 * &quot;B1.&quot;) and of its indented template steps (&quot;B1.1&quot;).
	 * An indented line that is neither continues the step above.
	 */
	static List<String> stepTexts(String rendered) {
		var texts = new ArrayList<String>();
		if (rendered != null) {
			for (var line : rendered.split("\n")) {
				var row = ROW.matcher(line);
				var templateStep = TEMPLATE_STEP.matcher(line);
				// ROW is tried first. An indented template line never matches it, because ROW
				// allows no leading whitespace. An unindented "B1.1 text" matches neither pattern
				// and is dropped.
				if (row.matches()) {
					texts.add(withoutColon(row.group(2).strip()));
				}
				else if (templateStep.matches()) {
					// Template step: test step group ("B1.5.5.2") text.
					texts.add(templateStep.group(2).strip());
				}
				else if (texts.isEmpty() == false && line.startsWith("   ") && line.isBlank() == false) {
					texts.set(texts.size() - 1,
							texts.get(texts.size() - 1) + " " + line.strip());
				}
			}
		}
		return texts;
	}

	private static final Pattern ROW = Pattern.compile("^(B?\\d+)\\.\\s+(.*)$");

	// Indented template steps: "B1.5.5.2 Click on ...".
	private static final Pattern TEMPLATE_STEP = Pattern.compile("^\\s+(B?\\d+(?:\\.\\d+)+)\\s+(.*)$");

	/**
	 * The text without a colon at its end.
	 */
	private static String withoutColon(String text) {
		return text.endsWith(":") ? text.substring(0, text.length() - 1) : text;
	}

	/**
	 * Most model steps an appendix entry shows.
	 */
	static final int CARD_STEPS = 12;

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
