package nl.sellavik.testcases.traditional;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import josf.model.base.ModelFolder;
import josf.model.base.TraditionalTestCase;

/**
 * Traditional test cases, stored as {@code traditional/<folders>/<id>/test-case.json} (the layout promoted peripheral
 * test cases are written in).
 */
public class TraditionalTestCaseRoutes {

    public static final ModelFolder STORE = new ModelFolder("traditional", "test-case.json", "testcase");

    public static String newTestCaseId() {
        return STORE.newId();
    }

    public static List<TraditionalTestCase> readAll(String projectId) {
        return STORE.readAll(projectId, TraditionalTestCase.class);
    }

    public static void read(RoutingContext routingContext) {
        STORE.read(routingContext);
    }

    public static void getTestcaseByPath(RoutingContext routingContext) {
        STORE.getModelByPath(routingContext);
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        STORE.getDirectoryStructure(routingContext);
    }

    public static void createTestcase(RoutingContext routingContext) {
        STORE.create(routingContext);
    }

    public static void update(RoutingContext routingContext) {
        STORE.update(routingContext);
    }

    public static void createDirectory(RoutingContext routingContext) {
        STORE.createDirectory(routingContext);
    }

    public static void moveToTrash(RoutingContext routingContext) {
        STORE.moveToTrash(routingContext);
    }

    public static void rename(RoutingContext routingContext) {
        STORE.rename(routingContext);
    }

    public static void move(RoutingContext routingContext) {
        STORE.move(routingContext);
    }

    public static void duplicate(RoutingContext routingContext) {
        STORE.duplicate(routingContext);
    }

    /** The test cases carrying the tag. */
    public static void getTestCasesByTagname(RoutingContext routingContext) {
        String tag = routingContext.request().getParam("tag");
        ModelFolder.answer(routingContext, () -> STORE.readAll(ModelFolder.projectId(routingContext)).stream()
                .filter(testCase -> testCase.getJsonArray("tags", new JsonArray()).contains(tag)).toList());
    }

    /** The test cases holding the query in any value (title, description, tags, steps, ...), case-insensitive. */
    public static void getTestCasesByFilterQuery(RoutingContext routingContext) {
        String query = routingContext.request().getParam("query").toLowerCase(Locale.ROOT);
        ModelFolder.answer(routingContext, () -> STORE.readAll(ModelFolder.projectId(routingContext)).stream()
                .filter(testCase -> holds(testCase, query)).toList());
    }

    private static boolean holds(Object json, String query) {
        if (json instanceof JsonObject object) return object.fieldNames().stream().anyMatch(key -> holds(object.getValue(key), query));
        if (json instanceof JsonArray array) return array.stream().anyMatch(item -> holds(item, query));
        return json != null && json.toString().toLowerCase(Locale.ROOT).contains(query);
    }

    /** Every tag in use, sorted. */
    public static void getAllAvailableTags(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> {
            TreeSet<String> tags = new TreeSet<>();
            STORE.readAll(ModelFolder.projectId(routingContext)).forEach(testCase ->
                    testCase.getJsonArray("tags", new JsonArray()).forEach(tag -> tags.add(String.valueOf(tag))));
            return tags;
        });
    }
}
