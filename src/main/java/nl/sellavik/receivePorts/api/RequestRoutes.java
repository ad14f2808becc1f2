package nl.sellavik.receivePorts.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import josf.model.StorableObjectModel;
import josf.model.apiModelling.Request;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.utility.IdSequence;

import org.hashids.Hashids;

/** API requests, stored as `<project>/apis/requests/<id>/request.json`. */
public class RequestRoutes {

    private static Hashids hashids = new Hashids("request", 3, "acefghkopqrstxy123456789");
    private static final ModelTreeStorage storage = new ModelTreeStorage("request.json", "apis", "requests");
    private static Logger LOG = Logger.getLogger(RequestRoutes.class.getName());

    private static String projectId(RoutingContext routingContext) {
        return routingContext.request().headers().get("project-id");
    }

    private static void respond(RoutingContext routingContext, int statusCode, Object body) {
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(body));
    }

    /** The request, or null when it is not there. */
    public static Request read(String projectId, String requestId) {
        try {
            return storage.read(projectId, requestId, Request.class);
        } catch (IOException requestNotFound) {
            LOG.error(requestNotFound);
        }
        return null;
    }

    public static List<Request> readAllModelsV3(String projectId) {
        return storage.all(projectId, Request.class);
    }

    private static List<Request> getRequests(String projectId, String resourceId) {
        return readAllModelsV3(projectId).stream().filter(request -> resourceId.equals(request.apiResourceId)).collect(Collectors.toList());
    }

    public static void read(RoutingContext routingContext) {
        String requestId = routingContext.request().getParam("id");
        try {
            if (StringUtils.IsNullBlankOrEmtpy(requestId)) throw new IllegalArgumentException("Provide a request ID to retrieve");
            Path dir = storage.find(projectId(routingContext), requestId)
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Unable to find request with ID `%s`", requestId)));
            respond(routingContext, 200, new JsonObject(Files.readString(dir.resolve("request.json"))));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading request file", requestId, e).getErrorResponse());
        }
    }

    public static void readAll(RoutingContext routingContext) {
        String resourceId = routingContext.request().getParam("id");
        if (StringUtils.IsNullBlankOrEmtpy(resourceId)) {
            respond(routingContext, 422, new ErrorResponse("1", "Provide a resource ID to retrieve").getErrorResponse());
            return;
        }
        respond(routingContext, 200, new JsonObject().put("requests", getRequests(projectId(routingContext), resourceId)));
    }

    public static void readAllV3(RoutingContext routingContext) {
        respond(routingContext, 200, readAllModelsV3(projectId(routingContext)));
    }

    public static void readStorableObjectRequests(RoutingContext routingContext) {
        String resourceId = routingContext.request().getParam("resourceId");
        List<StorableObjectModel> requests = getRequests(projectId(routingContext), resourceId).stream().map(request -> {
            StorableObjectModel model = new StorableObjectModel();
            model.setId(request.id);
            model.setTitle(request.title);
            model.setDescription(request.description);
            model.setObjectType("request");
            return model;
        }).collect(Collectors.toList());
        try {
            routingContext.response().setStatusCode(200)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(ObjectMapper.getMapper().writeValueAsString(requests));
        } catch (JsonProcessingException e) {
            respond(routingContext, 422, new ErrorResponse("1", e.getMessage()).getErrorResponse());
        }
    }

    public static void create(RoutingContext routingContext) {
        createOrUpdate(routingContext);
    }

    public static void update(RoutingContext routingContext) {
        createOrUpdate(routingContext);
    }

    private static void createOrUpdate(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        try {
            Request model = ObjectMapper.getMapper().readValue(request.encode(), Request.class);
            if (StringUtils.IsNullBlankOrEmtpy(model.apiResourceId)) throw new IllegalArgumentException("Unable to create a request without a resource.");
            if (model.id == null) model.id = hashids.encode(System.currentTimeMillis(), IdSequence.next());
            storage.write(projectId(routingContext), "", model.id, model);
            respond(routingContext, 200, new JsonObject(ObjectMapper.getMapper().writeValueAsString(model)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Request file request incorrect", request, e).getErrorResponse());
        }
    }

    public static void delete(RoutingContext routingContext) {
        try {
            storage.moveToTrash(projectId(routingContext), routingContext.request().getParam("id"));
            respond(routingContext, 200, new JsonObject().put("status", "OK"));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 400, new ErrorResponse("0", e.getMessage()).getErrorResponse());
        }
    }

    /** Moves every request of the resource to the trash. */
    public static void deleteByResource(String projectId, String resourceId) {
        deleteByResources(projectId, Set.of(resourceId));
    }

    public static void deleteByResources(String projectId, Set<String> resourceIds) {
        readAllModelsV3(projectId).stream().filter(request -> resourceIds.contains(request.apiResourceId)).forEach(request -> {
            try {
                storage.moveToTrash(projectId, request.id);
            } catch (IOException moveException) {
                LOG.error("Error during deleting request.", moveException);
            }
        });
    }

    /** Copies every request of one resource to another resource, with new ids. */
    public static void duplicateByResource(String projectId, String resourceId, String newResourceId) throws IOException {
        for (Request request : getRequests(projectId, resourceId)) {
            request.id = hashids.encode(System.currentTimeMillis(), IdSequence.next());
            request.apiResourceId = newResourceId;
            storage.write(projectId, "", request.id, request);
        }
    }

    /** [{file, title}] of the stored models with a step that sends this request. */
    public static void getRequestReferences(RoutingContext routingContext) {
        String requestId = routingContext.request().getParam("id");
        respond(routingContext, 200, ModelTreeStorage.usages(projectId(routingContext), "apiAction", "requestId", requestId));
    }

    /**
     * Body {variableId}: removes the input of that variable from every step that sends this request;
     * answers the changed files.
     */
    public static void removeVariableInReferredObjects(RoutingContext routingContext) {
        String requestId = routingContext.request().getParam("id");
        String variableId = routingContext.body().asJsonObject().getString("variableId");
        JsonArray changed = new JsonArray();
        ModelTreeStorage.forEachReferringFile(projectId(routingContext), "apiAction", "requestId", requestId, (file, json) -> {
            boolean removed = false;
            for (JsonObject step : ModelTreeStorage.findSteps(json, "apiAction", "requestId", requestId)) {
                JsonArray variables = step.getJsonArray("variables");
                if (variables != null) removed |= variables.getList().removeIf(variable -> variableId.equals(new JsonObject(Json.encode(variable)).getString("id")));
            }
            if (removed) changed.add(file);
            return removed;
        });
        respond(routingContext, 200, changed);
    }
}
