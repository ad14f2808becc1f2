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

    private static String projectId(RoutingContext routingContext) {
        return routingContext.request().headers().get("project-id");
    }

    public static String newTestCaseId() {
        return STORE.newId();
    }

    public static List<TraditionalTestCase> readAll(String projectId) {
        return STORE.readAll(projectId, TraditionalTestCase.class);
    }

    public static void read(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        ModelFolder.answer(routingContext, () -> STORE.readWithPath(projectId, STORE.find(projectId, routingContext.request().getParam("id"))));
    }

    public static void getTestcaseByPath(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        ModelFolder.answer(routingContext, () -> STORE.readWithPath(projectId, STORE.resolve(projectId, routingContext.request().getParam("path"))));
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.tree(projectId(routingContext)));
    }

    public static void createTestcase(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.create(projectId(routingContext), routingContext.body().asJsonObject()));
    }

    public static void update(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.update(projectId(routingContext), routingContext.body().asJsonObject()));
    }

    public static void createDirectory(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.createDirectory(projectId(routingContext), routingContext.body().asJsonObject().getString("path")));
    }

    public static void moveToTrash(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.moveToTrash(projectId(routingContext),
                routingContext.request().getParam("path"), routingContext.request().getParam("id")));
    }

    public static void rename(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, () -> STORE.rename(projectId(routingContext), body.getString("path"), body.getString("name")));
    }

    public static void move(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, () -> STORE.move(projectId(routingContext), body.getString("path"), body.getString("destination")));
    }

    public static void duplicate(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.duplicate(projectId(routingContext),
                routingContext.request().getParam("path"), routingContext.request().getParam("title")));
    }

    /** The test cases carrying the tag. */
    public static void getTestCasesByTagname(RoutingContext routingContext) {
        String tag = routingContext.request().getParam("tag");
        ModelFolder.answer(routingContext, () -> STORE.readAll(projectId(routingContext)).stream()
                .filter(testCase -> testCase.getJsonArray("tags", new JsonArray()).contains(tag)).toList());
    }

    /** The test cases holding the query in any value (title, description, tags, steps, ...), case-insensitive. */
    public static void getTestCasesByFilterQuery(RoutingContext routingContext) {
        String query = routingContext.request().getParam("query").toLowerCase(Locale.ROOT);
        ModelFolder.answer(routingContext, () -> STORE.readAll(projectId(routingContext)).stream()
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
            STORE.readAll(projectId(routingContext)).forEach(testCase ->
                    testCase.getJsonArray("tags", new JsonArray()).forEach(tag -> tags.add(String.valueOf(tag))));
            return tags;
        });
    }
}
