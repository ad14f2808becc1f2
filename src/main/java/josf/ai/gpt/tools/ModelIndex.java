package josf.ai.gpt.tools;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.base.TraditionalTestCase;
import josf.model.pageObjects.PageAction;
import josf.model.pageObjects.PageActionVariable;
import josf.model.pageObjects.PageObjectModel;
import josf.util.JsonArrays;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

/**
 * Reads the project's page actions, API requests, queries and test cases and turns them into one
 * uniform entry shape. Nothing is executed; the model is only looked at.
 */
public final class ModelIndex {

    /**
     * These strings are both the selectable types passed to read and the value of Entry.type.
     */
    public static final String PAGE_ACTION = "page_action";
    public static final String API_REQUEST = "api_request";
    public static final String QUERY = "query";
    public static final String TEST_CASE = "test_case";
    public static final Set<String> ALL_TYPES =
            Set.of(PAGE_ACTION, API_REQUEST, QUERY, TEST_CASE);

    private ModelIndex() {}

    /** One step of a model entry, already rendered as text. */
    public record Step(String text, String action, boolean ui, boolean navigates,
                       boolean waits, boolean verifies) {
    }

    /** One model element, whatever its type, in one shape. */
    public record Entry(String id, String type, String title, String description,
                        String context, // page object title or database display name
                        String resourceId, String method, String path, // api request identity; null otherwise
                        List<JsonObject> inputs,
                        List<Step> steps,
                        Set<String> variables, // variable references the steps use
                        String searchText) { // extra text searched along with the steps

        public List<String> inputNames() {
            return inputs.stream().map(i -> i.getString("name")).toList();
        }

        /** The kinds of the steps, e.g. "UI", or "UI + DB" when steps of several kinds are chained. */
        public String kind() {
            // Each step's text must hold a "[kind]" tag. All steps built in this class do, and any
            // indent comes before the bracket.
            Set<String> kinds = new LinkedHashSet<>();
            for (Step step : steps) {
                String text = step.text();
                kinds.add(text.substring(text.indexOf('[') + 1, text.indexOf(']')));
            }
            // Groups only contain other steps, so they never count as a kind. The result is null
            // when there are no steps or only groups.
            kinds.remove("group");
            return kinds.isEmpty() ? null : String.join(" + ", kinds);
        }

        /** True if the entry touches the browser. */
        public boolean hasUi() {
            return steps.stream().anyMatch(Step::ui);
        }

        /** True if the first UI step of the entry navigates to a page itself. */
        public boolean navigatesItself() {
            // This is false when the entry has no UI step at all.
            return steps.stream().filter(Step::ui).findFirst().map(Step::navigates).orElse(false);
        }

        /** The variables the steps use that the entry's own inputs do not supply. */
        public Set<String> needs() {
            // The variables are copied, so removing the input names leaves the entry unchanged.
            Set<String> needs = new LinkedHashSet<>(variables);
            inputNames().forEach(needs::remove);
            return needs;
        }

        /** This entry as one search hit. */
        public JsonObject hit() {
            JsonObject hit = new JsonObject()
                    .put("id", id)
                    .put("type", type)
                    .put("title", title)
                    .put("description", description);
            if (PAGE_ACTION.equals(type)) {
                hit.put("pageObject", context).put("kind", kind());
            } else if (API_REQUEST.equals(type)) {
                hit.put("resourceId", resourceId).put("path", path).put("method", method);
            } else if (QUERY.equals(type)) {
                hit.put("database", context);
            }
            if (!inputs.isEmpty()) {
                hit.put("inputs", new JsonArray(inputNames()));
            }
            return hit;
        }

        /** The first {@code max} steps as short lines, with a pointer to the rest. */
        public List<String> stepLines(int max) {
            List<String> lines = new ArrayList<>();
            // With 5 steps and max 3, this gives lines "1." to "3." plus "… 2 more steps
            // (get_model_detail)".
            for (int i = 0; i < steps.size() && i < max; i++) {
                lines.add((i + 1) + ". " + steps.get(i).text());
            }
            if (steps.size() > max) {
                lines.add("… " + (steps.size() - max) + " more steps (get_model_detail)");
            }
            return lines;
        }
    }

    /** An entry, how well it matches the words it was searched with, and which words matched. */
    public record Match(Entry entry, int score, List<String> matched) {
    }

    /** The readable names of the requests, queries and page actions that steps refer to, by id. */
    public record Lookup(Map<String, String> requests,
                         Map<String, String> queries,
                         Map<String, String> pageActions) {
        public static Lookup none() {
            return new Lookup(Map.of(), Map.of(), Map.of());
        }
    }

    /**
     * Gathers the selected model types. A failing read of requests, queries or test cases leaves
     * those out rather than failing the whole read.
     */
    public static List<Entry> read(String projectId, Set<String> types) {
        List<Entry> entries = new ArrayList<>();
        Map<String, String> requestNames = new HashMap<>();
        Map<String, String> queryNames = new HashMap<>();
        Map<String, String> pageActionNames = new HashMap<>();
        List<Request> requests = List.of();
        Map<String, Resource> resources = new HashMap<>();
        try {
            // Resources are keyed by id so each request can find its parent. If this read fails,
            // requests stay empty and neither request names nor request entries appear.
            ResourceRoutes.readAllModelsV3(projectId).forEach(r -> resources.put(r.id, r));
            requests = RequestRoutes.readAllModelsV3(projectId);
            for (Request request : requests) {
                Resource parent = resources.get(request.apiResourceId);
                requestNames.put(request.id, requestLabel(request.title, parent));
            }
        } catch (RuntimeException ignored) {
        }
        List<DatabaseConfiguration> databases = List.of();
        try {
            // If this read fails, no query names and no query entries appear.
            databases = DatabaseConfigurationController.all(projectId);
            for (DatabaseConfiguration database : databases) {
                for (DatabaseQuery query : queries(database)) {
                    queryNames.put(query.getQueryId(),
                            "query \"" + query.getTitle() + "\" on " + database.getDisplayName());
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Page action names are always needed, even when page actions as such were not asked for,
        // since steps refer to page actions by id.
        List<PageObjectModel> pages = PageObjectController.readAllModels(projectId);
        // Unlike the other reads, a failing page-object read is not caught and fails the whole
        // read.
        for (PageObjectModel page : pages) {
            for (PageAction action : actions(page)) {
                pageActionNames.put(action.getId(), "\"" + action.getTitle() + "\"");
            }
        }
        // The lookup is complete before any entry is built, so steps can name requests and queries
        // even when those types were not selected.
        Lookup lookup = new Lookup(requestNames, queryNames, pageActionNames);

        if (types.contains(PAGE_ACTION)) {
            for (PageObjectModel page : pages) {
                for (PageAction action : actions(page)) {
                    // The steps are re-encoded into plain json so describe can read them by field
                    // name.
                    JsonArray steps = action.getSteps() == null
                            ? new JsonArray()
                            : new JsonArray(Json.encode(action.getSteps()));
                    entries.add(pageAction(action.getId(), action.getTitle(), action.getDescription(),
                            page.getTitle(), inputs(action.getVariableList()), steps, lookup));
                }
            }
        }
        if (types.contains(TEST_CASE)) {
            try {
                for (TraditionalTestCase testCase : TraditionalTestCaseRoutes.readAll(projectId)) {
                    // Test cases get no steps, inputs or variables, so only the title and
                    // description can match them when ranking.
                    entries.add(new Entry(testCase.id, TEST_CASE, testCase.title, testCase.description,
                            null, null, null, null, List.<JsonObject>of(), List.<Step>of(), Set.<String>of(), ""));
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (types.contains(API_REQUEST)) {
            for (Request request : requests) {
                Resource resource = resources.get(request.apiResourceId);
                // Missing post-conditions give no check steps. The request itself is still the
                // lead step.
                JsonArray checks = request.postCondition != null && request.postCondition.steps != null
                        ? new JsonArray(Json.encode(request.postCondition.steps))
                        : new JsonArray();
                entries.add(apiRequest(request.id, request.apiResourceId, request.title, request.description,
                        resource == null ? null : resource.path,
                        resource == null || resource.method == null ? null : resource.method.name(),
                        inputs(request.getVariableList()), checks, lookup));
            }
        }
        if (types.contains(QUERY)) {
            for (DatabaseConfiguration database : databases) {
                for (DatabaseQuery query : queries(database)) {
                    entries.add(query(query.getQueryId(), query.getTitle(), query.getDescription(),
                            database.getDisplayName(), query.getExecutionString(), inputs(query.getQueryVariableList())));
                }
            }
        }
        return entries;
    }

    // ===== entry construction, one per model type =====

    /** Builds a page-action entry and fills its steps from the model's stored step json. */
    public static Entry pageAction(String id, String title, String description, String pageObject,
                                   List<JsonObject> inputs, JsonArray steps, Lookup lookup) {
        List<Step> into = new ArrayList<>();
        Set<String> variables = new LinkedHashSet<>();
        describe(steps, lookup, "", into, variables);
        return new Entry(id, PAGE_ACTION, title, description, pageObject, null, null, null,
                inputs, into, variables, "");
    }

    public static Entry apiRequest(String id, String resourceId, String title, String description,
                                   String path, String method, List<JsonObject> inputs, JsonArray checks,
                                   Lookup lookup) {
        // The request itself is the lead step.
        List<Step> into = new ArrayList<>();
        // The lead step is never marked as UI, so an API request never counts for hasUi or
        // navigatesItself.
        into.add(new Step("[API] " + nullToEmpty(method) + " " + nullToEmpty(path)
                + " \"" + nullToEmpty(title) + "\"", MODEL_ACTION + id, false, false, false, false));
        Set<String> variables = new LinkedHashSet<>();
        describe(checks, lookup, "", into, variables); // the stored post-condition steps
        return new Entry(id, API_REQUEST, title, description, null, resourceId, method, path,
                inputs, into, variables, nullToEmpty(path));
    }

    public static Entry query(String id, String title, String description, String database,
                              String sql, List<JsonObject> inputs) {
        // Whitespace is collapsed, so "SELECT *\n  FROM t" becomes "SELECT * FROM t", and the step
        // shows at most 240 characters.
        String statement = nullToEmpty(sql).strip().replaceAll("\\s+", " ");
        List<Step> into = List.of(new Step("[DB] " + cut(statement, 240),
                MODEL_ACTION + id, false, false, false, false));
        Set<String> variables = new LinkedHashSet<>();
        // No step stores anything here, so every ${...} in the statement counts as needed.
        collect(statement, variables);
        // The full statement is kept as search text; the step shows it cut short.
        return new Entry(id, QUERY, title, description, database, null, null, null,
                inputs, into, variables, statement);
    }

    // ===== step rendering =====

    /** Renders the stored step json into steps and collects the variables the steps use; a variable
     *  an earlier step stores does not count as used by a later step. */
    public static void describe(JsonArray steps, Lookup lookup, String indent, List<Step> into,
                                Set<String> variables) {
        // Each top-level call starts with an empty stored set. Nested groups share it, so a store
        // inside a group also covers later steps outside it.
        describe(steps, lookup, indent, into, variables, new HashSet<>());
    }

    private static void describe(JsonArray steps, Lookup lookup, String indent, List<Step> into,
                                 Set<String> variables, Set<String> stored) {
        for (Object item : steps) {
            // Non-objects and disabled steps are dropped entirely: they add no step and no
            // variables.
            if (!(item instanceof JsonObject step) || step.getBoolean("isDisabled", false)) {
                continue;
            }
            JsonObject group = step.getJsonObject("testStepGroup");
            JsonObject web = step.getJsonObject("webAction");
            JsonObject api = step.getJsonObject("apiAction");
            JsonObject database = step.getJsonObject("databaseAction");
            JsonObject page = step.getJsonObject("pageActionReference");
            // The first matching key wins, in this order: group, page action, API, database, web,
            // data sheet. API or database steps without an id fall through to the later branches.
            // A step matching none is dropped.
            if (group != null) {
                into.add(new Step(indent + "[group] " + nullToEmpty(group.getString("groupName")),
                        "group", false, false, false, false));
                // Nested steps are indented two more spaces.
                describe(JsonArrays.orEmpty(group, "testSteps"), lookup, indent + "  ", into, variables, stored);
            } else if (page != null) {
                String pageActionId = page.getString("pageActionId", "");
                into.add(new Step(indent + "[page action] "
                        + lookup.pageActions().getOrDefault(pageActionId, pageActionId)
                        + described(page.getString("userDescription")), MODEL_ACTION + pageActionId, false, false, false, false));
                // Values passed to a referenced page action count as used variables.
                collectValues(page.getJsonArray("variables"), variables, stored);
            } else if (api != null && api.getString("requestId") != null) {
                String requestId = api.getString("requestId");
                into.add(new Step(indent + "[API] "
                        + lookup.requests().getOrDefault(requestId, "request " + requestId)
                        + described(api.getString("userDescription")), MODEL_ACTION + requestId, false, false, false, false));
                collectValues(api.getJsonArray("variables"), variables, stored);
            } else if (database != null && database.getString("queryId") != null) {
                String queryId = database.getString("queryId");
                into.add(new Step(indent + "[DB] "
                        + lookup.queries().getOrDefault(queryId, "query " + queryId),
                        MODEL_ACTION + queryId, false, false, false, false));
                collectValues(database.getJsonArray("variables"), variables, stored);
            } else if (web != null) {
                into.add(webStep(web, indent, variables, stored));
            } else if (step.getJsonObject("dataSheetReference") != null) {
                into.add(new Step(indent + "[data sheet] a row of a data sheet", "data-sheet",
                        false, false, false, false));
            }
        }
    }

    private static Step webStep(JsonObject web, String indent, Set<String> variables, Set<String> stored) {
        String actionId = nullToEmpty(web.getString("actionId"));
        String subActionId = nullToEmpty(web.getString("subActionId"));
        // The sub-action is preferred when it is non-blank.
        String action = subActionId.isBlank() ? actionId : subActionId;
        boolean verifies = actionId.contains("verify") || subActionId.contains("verify");
        boolean waits = actionId.contains("wait") || subActionId.contains("wait");
        // Only the action id decides UI. Verify, wait and navigate are substring checks that also
        // look at the sub-action.
        boolean ui = actionId.startsWith("web-");
        JsonObject target = web.getJsonObject("object");
        JsonObject testData = web.getJsonObject("testdata");
        String object = target == null ? "" : nullToEmpty(target.getString("object"));
        String data = testData == null ? "" : nullToEmpty(testData.getString("data"));
        // Variable references in the target and the data count as used.
        collect(object, variables, stored);
        collect(data, variables, stored);
        StringBuilder text = new StringBuilder(indent).append('[').append(kind(actionId)).append("] ").append(action);
        if (!object.isBlank()) {
            text.append(" on ").append(cut(object, MAX_VALUE));
        }
        if (!data.isBlank()) {
            text.append(verifies ? " expects \"" : " with \"").append(cut(data, MAX_VALUE)).append('"');
            // A verification without a ${...} reference is marked as comparing with a fixed value.
            if (verifies && !data.contains("${")) {
                text.append(" (fixed value)");
            }
        }
        List<String> options = new ArrayList<>();
        for (Object item : web.getJsonArray("options", new JsonArray())) {
            if (!(item instanceof JsonObject option)) {
                continue;
            }
            Object value = option.getValue("value");
            // True gives the bare option name and a non-zero number gives "name n". False and zero
            // are left out. String values are not shown, but their variables are collected.
            if (Boolean.TRUE.equals(value)) {
                options.add(option.getString("name"));
            } else if (value instanceof Number number) {
                if (number.doubleValue() != 0) {
                    options.add(option.getString("name") + " " + number);
                }
            } else if (value instanceof String string) {
                if (!string.isBlank()) {
                    collect(string, variables, stored);
                }
            }
        }
        if (!options.isEmpty()) {
            text.append(" (").append(String.join(", ", options)).append(')');
        }
        text.append(described(web.getString("userDescription")));
        // A bare-name or "name = value" target or data marks that name as stored for the steps
        // after this one.
        stores(object, stored);
        stores(data, stored);
        // Only the sub-action decides whether the step navigates.
        return new Step(text.toString(), action, ui, subActionId.contains("navigate"), waits, verifies);
    }

    /** The step kind shown in brackets, from the part of the action id before the first dash. */
    private static String kind(String actionId) {
        // For example, "web-click" gives "web" and then "UI". An empty id gives "step". An unknown
        // family is shown as it is.
        String family = actionId.contains("-") ? actionId.substring(0, actionId.indexOf('-')) : actionId;
        return switch (family) {
            case "web" -> "UI";
            case "api" -> "API";
            case "db", "database" -> "DB";
            case "" -> "step";
            default -> family;
        };
    }

    // ===== ranking: plain keyword matching =====

    private static final Set<String> STOP_WORDS = Set.of("and", "the", "for", "with", "that", "this", "from", "into", "are", "not",
            "een", "het", "van", "met", "dat", "die", "dit", "deze", "naar", "voor", "bij", "aan", "uit", "tot", "als",
            "wat", "wordt", "worden", "zijn", "niet", "geen", "wel", "ook", "dan", "nog", "maar", "via", "door");

    /**
     * Any character that is not a letter or digit splits words.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    public static List<String> keywords(String text) {
        Set<String> keywords = new LinkedHashSet<>();
        // Duplicates are dropped and first-seen order is kept.
        Set<String> words = new LinkedHashSet<>();
        if (text == null) {
            return List.of();
        }
        Matcher matcher = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String word = matcher.group();
            words.add(word);
            // Keywords need 3 or more characters, must not be a stop word and must not be all
            // digits. They are stemmed before use.
            if (word.length() >= 3 && !STOP_WORDS.contains(word)
                    && !word.chars().allMatch(Character::isDigit)) {
                keywords.add(stem(word));
            }
        }
        // Without any keyword (only stop words, short words or numbers) all words are used as they are.
        return new ArrayList<>(keywords.isEmpty() ? words : keywords);
    }

    /**
     * Strips a trailing "en" or a single trailing "s" from longer words, so inflected forms still
     * match as substrings.
     */
    static String stem(String word) {
        // For example, "bestellingen" becomes "bestelling", "orders" becomes "order", and "class"
        // and "gas" stay as they are.
        if (word.length() > 5 && word.endsWith("en")) {
            return word.substring(0, word.length() - 2);
        }
        if (word.length() > 4 && word.endsWith("s") && !word.endsWith("ss")) {
            return word.substring(0, word.length() - 1);
        }
        return word;
    }

    /**
     * Scores the words the entry was found by, weighted by where they were found: in the title
     * weighs most, in the description, context, path, method or input names less, in the search
     * text and the steps least.
     */
    public static Match match(Entry entry, List<String> keywords) {
        String title = lower(entry.title());
        String near = lower(String.join(" ", nullToEmpty(entry.description()),
                nullToEmpty(entry.context()), nullToEmpty(entry.path()), nullToEmpty(entry.method()),
                String.join(" ", entry.inputNames())));
        // The search text and the rendered steps weigh least.
        StringBuilder far = new StringBuilder(lower(entry.searchText()));
        entry.steps().forEach(s -> far.append(' ').append(lower(s.text())));

        int score = 0;
        List<String> matched = new ArrayList<>();
        for (String keyword : keywords) {
            // Each keyword counts once, at its strongest place. With "login" in the title and
            // "user" only in the steps, the score is 3 + 1 = 4.
            int weight = title.contains(keyword) ? 3
                    : near.contains(keyword) ? 2
                    : far.indexOf(keyword) >= 0 ? 1 : 0;
            if (weight > 0) {
                score += weight;
                matched.add(keyword);
            }
        }
        return new Match(entry, score, matched);
    }

    /** Entries that score at least one keyword, strongest first; the input order breaks ties. */
    public static List<Entry> rank(List<Entry> entries, String query) {
        // The same list instance comes back, unfiltered.
        if (query == null || query.isBlank()) {
            return entries; // no keywords to rank by: the input order is kept
        }
        List<String> keywords = keywords(query);
        return entries.stream()
                .map(entry -> match(entry, keywords))
                .filter(m -> m.score() > 0)
                .sorted(Comparator.<Match>comparingInt(Match::score).reversed())
                .map(Match::entry)
                .toList();
    }

    // ===== helpers =====

    /** The stored input variables of a model element, as plain json. */
    static List<JsonObject> inputs(List<PageActionVariable> variables) {
        if (variables == null) {
            return List.of();
        }
        return variables.stream()
                .map(v -> new JsonObject().put("name", v.getName()).put("id", v.getId()))
                .toList();
    }

    private static List<PageAction> actions(PageObjectModel pageObject) {
        return pageObject.getActionList() == null ? List.of() : pageObject.getActionList();
    }

    private static List<DatabaseQuery> queries(DatabaseConfiguration database) {
        return database.getQueries() == null ? List.of() : database.getQueries();
    }

    /** A request's readable label: method, path and the quoted title. */
    private static String requestLabel(String title, Resource resource) {
        String method = resource == null || resource.method == null ? "" : resource.method.name() + " ";
        String path = resource == null ? "" : nullToEmpty(resource.path) + " ";
        return method + path + "\"" + nullToEmpty(title) + "\"";
    }

    /** Collects ${var} references out of the string values of a list of value references. */
    private static void collectValues(JsonArray references, Set<String> variables, Set<String> stored) {
        if (references == null) {
            return;
        }
        for (Object item : references) {
            // Only string values can hold references; other values are skipped.
            if (item instanceof JsonObject reference && reference.getValue("value") instanceof String value) {
                collect(value, variables, stored);
            }
        }
    }

    /**
     * A name cannot contain braces or parentheses, so "${a${b}}" yields only "b". Names are
     * stripped, so "${ x }" gives "x".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^{}()]+)}");

    private static void collect(String text, Set<String> variables) {
        collect(text, variables, Set.of());
    }

    private static void collect(String text, Set<String> variables, Set<String> stored) {
        if (text == null) {
            return;
        }
        Matcher matcher = VARIABLE.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1).strip();
            // A variable an earlier step stores is not needed up front.
            if (!stored.contains(name)) {
                variables.add(name);
            }
        }
    }

    /** A bare variable name, as a step stores into it. */
    private static final Pattern NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.-]*");

    /** A leading assignment {@code name = value}; {@code ==} does not count as one. */
    private static final Pattern ASSIGNMENT = Pattern.compile("\\s*([\\p{L}_][\\p{L}\\p{N}_.-]*)\\s*=[^=].*", Pattern.DOTALL);

    /** The longest target or data value shown in a rendered step. */
    private static final int MAX_VALUE = 120;

    private static void stores(String field, Set<String> stored) {
        String value = field.strip();
        // A whole value like "orderId" is a stored name. Otherwise a leading "total = 5" stores
        // "total", while "a == b" stores nothing.
        if (NAME.matcher(value).matches()) {
            stored.add(value);
            return;
        }
        java.util.regex.Matcher assignment = ASSIGNMENT.matcher(field);
        if (assignment.matches()) {
            stored.add(assignment.group(1));
        }
    }

    private static String described(String description) {
        // A non-blank description is appended after a dash, stripped.
        return description == null || description.isBlank() ? "" : " — " + description.strip();
    }

    private static String cut(String text, int max) {
        // The result is never longer than max, and the ellipsis takes one place. A 130-character
        // value with max 120 gives 119 characters plus "…".
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    private static String lower(String text) {
        return nullToEmpty(text).toLowerCase(Locale.ROOT);
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /** Prefix of a step's action that refers to another model element by id. */
    public static final String MODEL_ACTION = "model:";
}
