/*
 * Exposes the data sheet store over HTTP by handing every read, write and folder route straight to
 * the shared STORE, while read(projectId, id) gives other code typed access to one sheet. usage is
 * the only route with its own logic. It asks three stores, the traditional test cases, the page
 * object models and the peripheral test cases, for the models that refer to the requested sheet
 * id. It checks both reference keys and joins the three lists into one answer.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;

import josf.model.base.ModelFolder;
import josf.model.datadriven.DataDrivenStorage;

import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

/**
 * Data sheets, stored as {@code data-storage/<folders>/<id>/data-storage.json}. Test cases and page actions use one
 * through a data-sheet step ({@code dataSheetReference.dataSheetReferenceID}) or as test case data
 * ({@code dataDrivenStorageId}); peripheral test cases through their data sources.
 */
public class DataDrivenStorageController {

    /**
     * Public so that other controllers can query the same folder, the way usage here queries
     * TraditionalTestCaseRoutes.STORE and PageObjectController.STORE.
     */
    public static final ModelFolder STORE = new ModelFolder("data-storage", "data-storage.json", "data-storage");
    /**
     * A view over the peripheral test case files that this class keeps private and uses only to
     * find usages.
     */
    private static final ModelFolder PERIPHERAL = new ModelFolder("peripheral", "peripheral-test-case.json", "peripheral");
    /**
     * Every refersTo check gets both keys, so a model counts as a user whether it names the sheet
     * in a data-sheet step or as its test case data.
     */
    private static final List<String> REFERENCES = List.of("dataSheetReferenceID", "dataDrivenStorageId");

    /** The data sheet, or null when it is not (or no longer) there. */
    public static DataDrivenStorage read(String projectId, String id) {
        return STORE.read(projectId, id, DataDrivenStorage.class);
    }

    public static void read(RoutingContext routingContext) {
        STORE.read(routingContext);
    }

    public static void getModelByPath(RoutingContext routingContext) {
        STORE.getModelByPath(routingContext);
    }

    public static void readAll(RoutingContext routingContext) {
        STORE.readAll(routingContext);
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        STORE.getDirectoryStructure(routingContext);
    }

    public static void create(RoutingContext routingContext) {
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

    /** The test cases, page object models and peripheral test cases using the data sheet. */
    public static void usage(RoutingContext routingContext) {
        // The project id and sheet id are read before the answer lambda, so the lambda only
        // captures plain strings.
        String projectId = ModelFolder.projectId(routingContext);
        String id = routingContext.request().getParam("id");
        ModelFolder.answer(routingContext, () -> {
            // Copied into a mutable ArrayList because the next two lists are appended to it. The
            // answer lists test cases first, then page objects, then peripheral test cases.
            List<JsonObject> usages = new ArrayList<>(TraditionalTestCaseRoutes.STORE.usages(projectId, "test-case", model -> ModelFolder.refersTo(model, REFERENCES, id)));
            usages.addAll(PageObjectController.STORE.usages(projectId, "page-object", model -> ModelFolder.refersTo(model, REFERENCES, id)));
            usages.addAll(PERIPHERAL.usages(projectId, "peripheral-test-case", model -> ModelFolder.refersTo(model, REFERENCES, id)));
            return usages;
        });
    }
}
