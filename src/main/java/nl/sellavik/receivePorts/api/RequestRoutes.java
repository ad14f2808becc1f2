/*
 * HTTP handlers and helpers for API requests, kept in one flat ModelFolder in which each request
 * points at its resource through apiResourceId. Lookups by resource always read every request and
 * filter them in memory. The delete and duplicate helpers take plain project and resource ids, so
 * resource and host code can call them. The reference handlers search other stored models for
 * apiAction steps whose requestId matches, either to list those models or to strip one variable
 * from those steps.
 */
package nl.sellavik.receivePorts.api;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import josf.model.apiModelling.Request;
import josf.model.base.ModelFolder;
import josf.util.Logger;
import josf.util.StringUtils;

/** API requests, stored as `<project>/apis/requests/<id>/request.json`. */
public class RequestRoutes {

    private static final ModelFolder STORE = new ModelFolder("apis/requests", "request.json", "request");
    private static Logger LOG = Logger.getLogger(RequestRoutes.class.getName());

    /** The request, or null when it is not there. */
    public static Request read(String projectId, String requestId) {
        return STORE.read(projectId, requestId, Request.class);
    }

    public static List<Request> readAllModelsV3(String projectId) {
        return STORE.readAll(projectId, Request.class);
    }

    private static List<Request> getRequests(String projectId, String resourceId) {
        // Reads every request of the project and keeps those whose apiResourceId equals the given
        // id; requests without a resource never match.
        return readAllModelsV3(projectId).stream().filter(request -> resourceId.equals(request.apiResourceId)).collect(Collectors.toList());
    }

    public static void read(RoutingContext routingContext) {
        String requestId = routingContext.request().getParam("id");
        ModelFolder.answer(routingContext, 422, "Error reading request file", requestId,
                () -> STORE.read(STORE.find(ModelFolder.projectId(routingContext), requestId)));
    }

    public static void readAll(RoutingContext routingContext) {
        // Here the id path parameter is a resource id, not a request id.
        String resourceId = routingContext.request().getParam("id");
        ModelFolder.answer(routingContext, () -> new JsonObject().put("requests", getRequests(ModelFolder.projectId(routingContext), resourceId)));
    }

    public static void readAllV3(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> readAllModelsV3(ModelFolder.projectId(routingContext)));
    }

    public static void readStorableObjectRequests(RoutingContext routingContext) {
        String resourceId = routingContext.request().getParam("resourceId");
        ModelFolder.answer(routingContext, () -> getRequests(ModelFolder.projectId(routingContext), resourceId).stream()
                .map(request -> ModelFolder.storable(request.id, request.title, request.description, "request")).toList());
    }

    public static void create(RoutingContext routingContext) {
        createOrUpdate(routingContext);
    }

    public static void update(RoutingContext routingContext) {
        createOrUpdate(routingContext);
    }

    /**
     * Create and update share one path: both require apiResourceId and call save the same way,
     * with an empty folder path.
     */
    private static void createOrUpdate(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, 422, "Request file request incorrect", request, () -> {
            if (StringUtils.IsNullBlankOrEmtpy(request.getString("apiResourceId"))) throw new IllegalArgumentException("Unable to create a request without a resource.");
            return STORE.save(ModelFolder.projectId(routingContext), "", request, Request.class);
        });
    }

    public static void delete(RoutingContext routingContext) {
        // Failures answer 400, with no message or detail given by this handler.
        ModelFolder.answer(routingContext, 400, null, null,
                () -> STORE.trash(ModelFolder.projectId(routingContext), routingContext.request().getParam("id")));
    }

    /** Moves every request of the resource to the trash. */
    public static void deleteByResource(String projectId, String resourceId) {
        deleteByResources(projectId, Set.of(resourceId));
    }

    public static void deleteByResources(String projectId, Set<String> resourceIds) {
        // All requests are read once and matched against the whole set, so several resources cost
        // a single pass. Each trash failure is logged and skipped, so the remaining requests still
        // move.
        readAllModelsV3(projectId).stream().filter(request -> resourceIds.contains(request.apiResourceId)).forEach(request -> {
            try {
                STORE.trash(projectId, request.id);
            } catch (IOException | IllegalArgumentException moveException) {
                LOG.error("Error during deleting request.", moveException);
            }
        });
    }

    /** Copies every request of one resource to another resource, with new ids. */
    public static void duplicateByResource(String projectId, String resourceId, String newResourceId) throws IOException {
        // Each request comes fresh from storage and gets a new id and the new resource id before
        // it is written, so the originals keep their files. The first write failure throws and
        // stops the loop, and copies written before it remain.
        for (Request request : getRequests(projectId, resourceId)) {
            request.id = STORE.newId();
            request.apiResourceId = newResourceId;
            STORE.write(projectId, "", request.id, request);
        }
    }

    /** [{file, title}] of the stored models with a step that sends this request. */
    public static void getRequestReferences(RoutingContext routingContext) {
        String requestId = routingContext.request().getParam("id");
        // Steps are matched by the action type apiAction and the field requestId.
        ModelFolder.answer(routingContext, () -> ModelFolder.stepUsages(ModelFolder.projectId(routingContext), "apiAction", "requestId", requestId));
    }

    /**
     * Body {variableId}: removes the input of that variable from every step that sends this request;
     * answers the changed files.
     */
    public static void removeVariableInReferredObjects(RoutingContext routingContext) {
        String requestId = routingContext.request().getParam("id");
        String variableId = routingContext.body().asJsonObject().getString("variableId");
        // Collects the files that lost the variable; the answer is always 200 with this list,
        // which is empty when nothing matched.
        JsonArray changed = new JsonArray();
        ModelFolder.forEachReferringFile(ModelFolder.projectId(routingContext), "apiAction", "requestId", requestId, (file, json) -> {
            boolean removed = false;
            for (JsonObject step : ModelFolder.findSteps(json, "apiAction", "requestId", requestId)) {
                JsonArray variables = step.getJsonArray("variables");
                // Each entry is encoded and parsed again so its id reads the same whether it is
                // stored as a map or a JsonObject, and removal works on the array's backing list.
                // The non-short-circuit |= keeps every matching step processed after an earlier
                // removal.
                if (variables != null) removed |= variables.getList().removeIf(variable -> variableId.equals(new JsonObject(Json.encode(variable)).getString("id")));
            }
            if (removed) changed.add(file);
            // The return value tells forEachReferringFile whether this file changed.
            return removed;
        });
        ModelFolder.respond(routingContext, 200, changed);
    }
}
