package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;

import josf.model.base.ModelFolder;
import josf.model.datadriven.DataDrivenStorage;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

/**
 * Data sheets, stored as {@code data-storage/<folders>/<id>/data-storage.json}. Test cases and page actions use one
 * through a data-sheet step ({@code dataSheetReference.dataSheetReferenceID}) or as test case data
 * ({@code dataDrivenStorageId}); peripheral test cases through their data sources.
 */
public class DataDrivenStorageController {

    public static final ModelFolder STORE = new ModelFolder("data-storage", "data-storage.json", "data-storage");
    private static final ModelFolder PERIPHERAL = new ModelFolder("peripheral", "peripheral-test-case.json", "peripheral");
    private static final List<String> REFERENCES = List.of("dataSheetReferenceID", "dataDrivenStorageId");
    private static final Logger LOG = Logger.getLogger(DataDrivenStorageController.class);

    private static String projectId(RoutingContext routingContext) {
        return routingContext.request().headers().get("project-id");
    }

    /** The data sheet, or null when it is not (or no longer) there. */
    public static DataDrivenStorage read(String projectId, String id) {
        try {
            return ObjectMapper.getMapper().readValue(STORE.read(STORE.find(projectId, id)).encode(), DataDrivenStorage.class);
        } catch (Exception notFound) {
            LOG.warn("Data sheet `" + id + "` not read: " + notFound.getMessage());
            return null;
        }
    }

    public static void read(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        ModelFolder.answer(routingContext, () -> STORE.readWithPath(projectId, STORE.find(projectId, routingContext.request().getParam("id"))));
    }

    public static void getModelByPath(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        ModelFolder.answer(routingContext, () -> STORE.readWithPath(projectId, STORE.resolve(projectId, routingContext.request().getParam("path"))));
    }

    public static void readAll(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.readAll(projectId(routingContext)));
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.tree(projectId(routingContext)));
    }

    public static void create(RoutingContext routingContext) {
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

    /** The test cases, page object models and peripheral test cases using the data sheet. */
    public static void usage(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        String id = routingContext.request().getParam("id");
        ModelFolder.answer(routingContext, () -> {
            List<JsonObject> usages = new ArrayList<>(TraditionalTestCaseRoutes.STORE.usages(projectId, "test-case", model -> ModelFolder.refersTo(model, REFERENCES, id)));
            usages.addAll(PageObjectController.STORE.usages(projectId, "page-object", model -> ModelFolder.refersTo(model, REFERENCES, id)));
            usages.addAll(PERIPHERAL.usages(projectId, "peripheral-test-case", model -> ModelFolder.refersTo(model, REFERENCES, id)));
            return usages;
        });
    }
}
