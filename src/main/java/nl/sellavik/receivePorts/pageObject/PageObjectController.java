/*
 * Keeps page object models in a ModelFolder and serves their routes, mostly by delegating to
 * STORE. Create, update and duplicate first run the body through withIds, so every page object,
 * page action and action variable has an id that steps can refer to. getTestObject scans every
 * model for one page object by id. The usage part searches and rewrites both traditional test
 * cases (their steps) and page object models (their actionList) for steps that name a page action
 * or page object. The resolve, delete and variable routes each hand rewrite a per-step function,
 * and every route answers through ModelFolder.answer.
 */
package nl.sellavik.receivePorts.pageObject;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import josf.model.base.ModelFolder;
import josf.model.pageObjects.PageObject;
import josf.model.pageObjects.PageObjectModel;
import josf.model.pageObjects.exceptions.PageObjectNotFoundException;
import josf.peripheral.GeneratedTestCase;

import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

/**
 * Page object models, stored as {@code page-objects/<folders>/<id>/page-object.json}. A model holds page objects
 * (objectList: locators of one element) and page actions (actionList: steps with input variables). Steps refer to a
 * page object by {@code webAction.object.pageObjectReference} and to a page action by
 * {@code pageActionReference.pageActionId}, in traditional test cases and in other page actions.
 */
public class PageObjectController {

    /**
     * The third argument, "page-object", is the same kind string that usages and rewrite pass to
     * STORE when they scan page object models.
     */
    public static final ModelFolder STORE = new ModelFolder("page-objects", "page-object.json", "page-object");

    /**
     * Each call reads every model of the project again; getTestObject, the storable listings and
     * removeVariableInReferredObjects all go through it.
     */
    public static List<PageObjectModel> readAllModels(String projectId) {
        return STORE.readAll(projectId, PageObjectModel.class);
    }

    /** The page object with this id, from whichever model holds it. */
    public static PageObject getTestObject(String projectId, String pageObjectReference) throws PageObjectNotFoundException {
        // Checks models and their objects in readAll order and returns the first match, so a
        // duplicated id resolves to whichever model comes first; objects without an id are
        // skipped.
        for (PageObjectModel model : readAllModels(projectId))
            for (PageObject pageObject : model.getObjectList())
                if (pageObject.getId() != null && pageObject.getId().equals(pageObjectReference)) return pageObject;
        // Also reached for a null reference, since no id equals null; resolvePageObjects relies on
        // this throw to stop before any file is rewritten.
        throw new PageObjectNotFoundException(String.format("The page object with ID `%s` does not exist (anymore)", pageObjectReference));
    }

    public static void readStorableObjectPages(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> readAllModels(ModelFolder.projectId(routingContext)).stream()
                .map(model -> ModelFolder.storable(model.getId(), model.getTitle(), model.getDescription(), "page")).toList());
    }

    public static void readStorableObjectPageActions(RoutingContext routingContext) {
        String pageId = routingContext.request().getParam("pageId");
        // Only the model whose id equals pageId contributes, so an unknown pageId gives an empty
        // list rather than an error.
        ModelFolder.answer(routingContext, () -> readAllModels(ModelFolder.projectId(routingContext)).stream()
                .filter(model -> pageId.equals(model.getId()))
                .flatMap(model -> model.getActionList().stream())
                .map(action -> ModelFolder.storable(action.getId(), action.getTitle(), action.getDescription(), "page-action")).toList());
    }

    public static void readAll(RoutingContext routingContext) {
        STORE.readAll(routingContext);
    }

    public static void read(RoutingContext routingContext) {
        STORE.read(routingContext);
    }

    public static void getModelByPath(RoutingContext routingContext) {
        STORE.getModelByPath(routingContext);
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        STORE.getDirectoryStructure(routingContext);
    }

    public static void create(RoutingContext routingContext) {
        // With renew false only items without an id get one, so ids the client sent survive create
        // and update, and the steps that refer to them keep matching.
        ModelFolder.answer(routingContext, () -> STORE.create(ModelFolder.projectId(routingContext), withIds(routingContext.body().asJsonObject(), false)));
    }

    public static void update(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> STORE.update(ModelFolder.projectId(routingContext), withIds(routingContext.body().asJsonObject(), false)));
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

    /** The copy's page objects and page actions get new ids too, so references stay unambiguous. */
    public static void duplicate(RoutingContext routingContext) {
        String projectId = ModelFolder.projectId(routingContext);
        ModelFolder.answer(routingContext, () -> {
            // The copy comes back still holding the original's inner ids; its path tells where to
            // write it again.
            JsonObject copy = STORE.duplicate(projectId, routingContext.request().getParam("path"), routingContext.request().getParam("title"));
            // withIds with renew true gives every inner item of copy a new id in place, so the
            // returned copy already shows them; without this, getTestObject and the usage search
            // would match both models.
            STORE.write(STORE.resolve(projectId, copy.getString("path")), withIds(copy, true));
            return copy;
        });
    }

    /** Gives the model's page objects, page actions and variables an id where they have none (or all new ids). */
    private static JsonObject withIds(JsonObject model, boolean renew) {
        // All items are gathered in one list: each objectList entry, each page action and each
        // variable of each page action; a missing array counts as empty.
        List<JsonObject> items = new ArrayList<>();
        model.getJsonArray("objectList", new JsonArray()).forEach(item -> items.add((JsonObject) item));
        model.getJsonArray("actionList", new JsonArray()).forEach(action -> {
            items.add((JsonObject) action);
            ((JsonObject) action).getJsonArray("variableList", new JsonArray()).forEach(variable -> items.add((JsonObject) variable));
        });
        // Example: objectList [{id:"a"},{}] with renew false keeps "a" and gives the second item a
        // new id; with renew true both get new ones. An empty string id is not null, so it is
        // kept.
        items.stream().filter(item -> renew || item.getString("id") == null).forEach(item -> item.put("id", STORE.newId()));
        return model;
    }

    // ===== usage of page actions and page objects in test cases and page actions =====

    private static JsonObject body(RoutingContext routingContext) {
        return routingContext.body().asJsonObject();
    }

    /**
     * key is the field to match, pageActionId or pageObjectReference; test cases are searched in
     * their steps and page object models in their actionList, and the test case hits come first in
     * the result.
     */
    private static List<JsonObject> usages(String projectId, String key, String id) {
        List<JsonObject> usages = new ArrayList<>(TraditionalTestCaseRoutes.STORE.usages(projectId, "test-case",
                model -> ModelFolder.refersTo(model.getValue("steps"), List.of(key), id)));
        usages.addAll(STORE.usages(projectId, "page-object", model -> ModelFolder.refersTo(model.getValue("actionList"), List.of(key), id)));
        return usages;
    }

    /**
     * The callers pass per-step functions that return the step, a replacement, or null to drop it;
     * test cases are rewritten before page object models, and both change lists are joined.
     */
    private static List<JsonObject> rewrite(String projectId, Function<JsonObject, JsonObject> change) throws IOException {
        List<JsonObject> changed = new ArrayList<>(TraditionalTestCaseRoutes.STORE.rewrite(projectId, "test-case", change));
        changed.addAll(STORE.rewrite(projectId, "page-object", change));
        return changed;
    }

    private static boolean refersToAction(JsonObject step, String pageActionId) {
        // A missing or non-object pageActionReference gives no match; calling equals on
        // pageActionId keeps a missing inner id from throwing.
        JsonObject reference = step.getValue("pageActionReference") instanceof JsonObject r ? r : null;
        return reference != null && pageActionId.equals(reference.getString("pageActionId"));
    }

    private static boolean refersToObject(JsonObject step, String pageObjectId) {
        JsonObject web = step.getValue("webAction") instanceof JsonObject w ? w : null;
        JsonObject object = web != null && web.getValue("object") instanceof JsonObject o ? o : null;
        // Only a reference typed pageObjectReference counts, so a step that resolvePageObjects has
        // turned into a raw object no longer matches.
        return object != null && "pageObjectReference".equals(object.getString("type")) && pageObjectId.equals(object.getString("pageObjectReference"));
    }

    public static void collectPageActionUsage(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> usages(ModelFolder.projectId(routingContext), "pageActionId", routingContext.request().getParam("id")));
    }

    public static void collectPageObjectUsage(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> usages(ModelFolder.projectId(routingContext), "pageObjectReference", routingContext.request().getParam("id")));
    }

    /** Body {id}: every step referring to the page action becomes a step group holding the action's steps. */
    public static void resolvePageActions(RoutingContext routingContext) {
        String projectId = ModelFolder.projectId(routingContext);
        String id = body(routingContext).getString("id");
        ModelFolder.answer(routingContext, () -> {
            JsonObject action = null;
            // Raw JSON models are scanned without a break, so if two actions share the id, the
            // last one found is used.
            for (JsonObject model : STORE.readAll(projectId))
                for (Object candidate : model.getJsonArray("actionList", new JsonArray()))
                    if (id.equals(((JsonObject) candidate).getString("id"))) action = (JsonObject) candidate;
            if (action == null) throw new IllegalArgumentException(String.format("Unable to find page action `%s`", id));
            JsonObject found = action;
            // Example: an action titled Login with three steps turns each referring step into a
            // fresh empty step holding a group named Login with a copy of those three steps, so
            // later edits of the action do not reach it; the reference's own variables are not
            // carried over.
            return rewrite(projectId, step -> !refersToAction(step, id) ? step : GeneratedTestCase.emptyStep()
                    .put("testStepGroup", new JsonObject().put("groupType", 0).put("groupName", found.getString("title"))
                            .put("testSteps", found.getJsonArray("steps", new JsonArray()).copy()).putNull("groupCondition"))
                    .put("userDescription", "Step group:" + found.getString("title")));
        });
    }

    /** Body {id}: every step referring to the page action is removed. */
    public static void deletePageActions(RoutingContext routingContext) {
        String id = body(routingContext).getString("id");
        // Returning null drops a referring step; every other step comes back as it is.
        ModelFolder.answer(routingContext, () -> rewrite(ModelFolder.projectId(routingContext), step -> refersToAction(step, id) ? null : step));
    }

    /** Body {id}: every step using the page object gets its first locator as a raw object instead. */
    public static void resolvePageObjects(RoutingContext routingContext) {
        String projectId = ModelFolder.projectId(routingContext);
        String id = body(routingContext).getString("id");
        ModelFolder.answer(routingContext, () -> {
            // Throws PageObjectNotFoundException for an unknown id before any file is rewritten.
            PageObject pageObject = getTestObject(projectId, id);
            // Only the first locator is kept; a page object with none leaves an empty locator.
            String locator = pageObject.getTestObjects().isEmpty() ? "" : pageObject.getTestObjects().get(0).object;
            return rewrite(projectId, step -> {
                // The step is changed in place and returned; with type raw and a null reference,
                // it no longer matches refersToObject.
                if (refersToObject(step, id))
                    step.getJsonObject("webAction").getJsonObject("object").put("type", "raw").put("object", locator).putNull("pageObjectReference");
                return step;
            });
        });
    }

    /** Body {id}: every step using the page object is removed. */
    public static void deletePageObjects(RoutingContext routingContext) {
        String id = body(routingContext).getString("id");
        ModelFolder.answer(routingContext, () -> rewrite(ModelFolder.projectId(routingContext), step -> refersToObject(step, id) ? null : step));
    }

    /** The references to the page action keep only the variables the action still has. */
    public static void removeVariableInReferredObjects(RoutingContext routingContext) {
        String projectId = ModelFolder.projectId(routingContext);
        String actionId = routingContext.request().getParam("actionId");
        ModelFolder.answer(routingContext, () -> {
            // kept holds the variable ids the stored action has now, so this must run after the
            // action's change is saved; an unknown actionId makes kept empty, and every reference
            // then loses all its variables.
            List<String> kept = readAllModels(projectId).stream().flatMap(model -> model.getActionList().stream())
                    .filter(action -> actionId.equals(action.getId()))
                    .flatMap(action -> action.getVariableList().stream()).map(variable -> variable.getId()).toList();
            return rewrite(projectId, step -> {
                if (refersToAction(step, actionId)) {
                    JsonObject reference = step.getJsonObject("pageActionReference");
                    JsonArray variables = new JsonArray();
                    // Order is kept; non-object entries and ids not in kept are dropped. Example:
                    // [{id:a},{id:b}] with kept [a] becomes [{id:a}].
                    for (Object variable : reference.getJsonArray("variables", new JsonArray()))
                        if (variable instanceof JsonObject v && kept.contains(v.getString("id"))) variables.add(v);
                    reference.put("variables", variables);
                }
                // Every step is returned, so this route never removes a step.
                return step;
            });
        });
    }
}
