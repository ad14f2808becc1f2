package nl.sellavik.receivePorts.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.WorkerExecutor;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import josf.model.StorableObjectModel;
import josf.model.apiModelling.Host;
import josf.model.apiModelling.Resource;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.utility.IdSequence;

import org.hashids.Hashids;

/** API hosts, stored as `<project>/apis/hosts/<folders>/<id>/host.json`. */
public class ApiHostController {

    private static Hashids hashids = new Hashids("host", 3, "acefghkopqrstxy123456789");
    private static final ModelTreeStorage storage = new ModelTreeStorage("host.json", "apis", "hosts");
    private static Logger LOG = Logger.getLogger(ApiHostController.class.getName());

    private static String projectId(RoutingContext routingContext) {
        return routingContext.request().headers().get("project-id");
    }

    private static void respond(RoutingContext routingContext, int statusCode, Object body) {
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(body));
    }

    public static Host read(String projectId, String hostId) {
        try {
            return storage.read(projectId, hostId, Host.class);
        } catch (IOException hostNotFound) {
            LOG.error(hostNotFound);
        }
        return null;
    }

    public static List<Host> readAllModelsV3(String projectId) {
        return storage.all(projectId, Host.class);
    }

    public static void read(RoutingContext routingContext) {
        String hostId = routingContext.request().getParam("id");
        try {
            if (StringUtils.IsNullBlankOrEmtpy(hostId)) throw new IllegalArgumentException("Provide a host ID to retrieve");
            Path dir = storage.find(projectId(routingContext), hostId)
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Unable to find host with ID `%s`", hostId)));
            respond(routingContext, 200, new JsonObject(Files.readString(dir.resolve("host.json"))));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading host file", hostId, e).getErrorResponse());
        }
    }

    public static void readAll(RoutingContext routingContext) {
        respond(routingContext, 200, new JsonObject().put("hosts", readAllModelsV3(projectId(routingContext))));
    }

    public static void readAllV3(RoutingContext routingContext) {
        respond(routingContext, 200, readAllModelsV3(projectId(routingContext)));
    }

    public static void readStorableObjectHosts(RoutingContext routingContext) {
        List<StorableObjectModel> hosts = readAllModelsV3(projectId(routingContext)).stream().map(host -> {
            StorableObjectModel model = new StorableObjectModel();
            model.setId(host.id);
            model.setTitle(host.title);
            model.setDescription(host.description);
            model.setObjectType("host");
            return model;
        }).collect(Collectors.toList());
        try {
            routingContext.response().setStatusCode(200)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(ObjectMapper.getMapper().writeValueAsString(hosts));
        } catch (JsonProcessingException e) {
            respond(routingContext, 422, new ErrorResponse("1", e.getMessage()).getErrorResponse());
        }
    }

    /** Body: a host, with an optional `path` of the folder to create it in. */
    public static void create(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        try {
            Host host = ObjectMapper.getMapper().readValue(request.encode(), Host.class);
            if (host.id == null) host.id = hashids.encode(System.currentTimeMillis(), IdSequence.next());
            storage.write(projectId(routingContext), request.getString("path", ""), host.id, host);
            respond(routingContext, 200, new JsonObject(Json.encode(host)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Host file request incorrect", request, e).getErrorResponse());
        }
    }

    public static void update(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        try {
            Host host = ObjectMapper.getMapper().readValue(request.encode(), Host.class);
            if (StringUtils.IsNullBlankOrEmtpy(host.id)) throw new IllegalArgumentException("Provide a host ID to update");
            storage.write(projectId(routingContext), "", host.id, host);
            respond(routingContext, 200, new JsonObject(Json.encode(host)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Host file request incorrect", request, e).getErrorResponse());
        }
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        try {
            respond(routingContext, 200, storage.tree(projectId(routingContext)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading hosts", null, e).getErrorResponse());
        }
    }

    /** The host at `:path` (its folder path and id, as in the directory structure). */
    public static void getModelByPath(RoutingContext routingContext) {
        String path = routingContext.request().getParam("path");
        try {
            respond(routingContext, 200, new JsonObject(storage.readByPath(projectId(routingContext), path)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading host file", path, e).getErrorResponse());
        }
    }

    /**
     * Moves the host to the trash on the given executor, after its resources and their requests.
     */
    public static void moveToTrash(RoutingContext routingContext, WorkerExecutor executor) {
        String projectId = projectId(routingContext);
        String id = routingContext.request().getParam("id");
        executor.executeBlocking(() -> {
            if (Files.exists(ModelTreeStorage.resolveWithin(storage.trash(projectId), id)))
                throw new IOException("Host file already present in trash folder");
            storage.find(projectId, id).orElseThrow(() -> new IOException(String.format("Unable to find host with ID `%s`", id)));
            ResourceRoutes.deleteByHost(projectId, id);
            storage.moveToTrash(projectId, id);
            return new JsonObject().put("status", "OK");
        }).onComplete(result -> {
            if (result.succeeded()) respond(routingContext, 200, result.result());
            else respond(routingContext, 400, new ErrorResponse("0", result.cause().getMessage()).getErrorResponse());
        });
    }

    /** Body: {path, name}: renames the folder at path. */
    public static void rename(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        try {
            storage.rename(projectId(routingContext), request.getString("path"), request.getString("name"));
            respond(routingContext, 200, new JsonObject().put("status", "OK"));
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            respond(routingContext, 400, new ErrorResponse("0", "Unable to rename", request, e).getErrorResponse());
        }
    }

    /** Body: {from, to}: moves a folder or host into the folder `to`. */
    public static void move(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        try {
            storage.move(projectId(routingContext), request.getString("from"), request.getString("to", ""));
            respond(routingContext, 200, new JsonObject().put("status", "OK"));
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            respond(routingContext, 400, new ErrorResponse("0", "Unable to move", request, e).getErrorResponse());
        }
    }

    /** Body: {path}. */
    public static void createDirectory(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        try {
            storage.createDirectory(projectId(routingContext), request.getString("path"));
            respond(routingContext, 200, new JsonObject().put("status", "OK"));
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            respond(routingContext, 400, new ErrorResponse("0", "Unable to create folder", request, e).getErrorResponse());
        }
    }

    /** Copies the host at `:path` under the title `:title`, with copies of its resources and requests. */
    public static void duplicate(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        String path = routingContext.request().getParam("path");
        try {
            Host host = ObjectMapper.getMapper().readValue(storage.readByPath(projectId, path), Host.class);
            String originalId = host.id;
            host.id = hashids.encode(System.currentTimeMillis(), IdSequence.next());
            host.title = routingContext.request().getParam("title");
            Path folder = storage.find(projectId, originalId).orElseThrow().getParent();
            storage.write(projectId, storage.base(projectId).relativize(folder).toString(), host.id, host);
            for (Resource resource : ResourceRoutes.getResourcesFromHost(projectId, originalId)) {
                String resourceId = resource.id;
                Resource copy = ResourceRoutes.duplicate(projectId, resource, host.id);
                RequestRoutes.duplicateByResource(projectId, resourceId, copy.id);
            }
            respond(routingContext, 200, new JsonObject(Json.encode(host)));
        } catch (IOException | RuntimeException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Unable to duplicate host", path, e).getErrorResponse());
        }
    }

    /** Stores the body text as the host's raw API definition. */
    public static void addRawDefinitionToHost(RoutingContext routingContext) {
        setDefinition(routingContext, host -> host.rawDefinition = routingContext.body().asString());
    }

    /** Stores the `url` of the body as the host's definition URL. */
    public static void addURLDefinitionToHost(RoutingContext routingContext) {
        setDefinition(routingContext, host -> host.definitionUrl = routingContext.body().asJsonObject().getString("url"));
    }

    private static void setDefinition(RoutingContext routingContext, java.util.function.Consumer<Host> change) {
        String projectId = projectId(routingContext);
        String hostId = routingContext.request().getParam("hostId");
        try {
            Host host = storage.read(projectId, hostId, Host.class);
            change.accept(host);
            storage.write(projectId, "", host.id, host);
            respond(routingContext, 200, new JsonObject(Json.encode(host)));
        } catch (IOException | RuntimeException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Unable to store the definition", hostId, e).getErrorResponse());
        }
    }

    /** {rawDefinition, definitionUrl} of the host, as stored. */
    public static void getDefinitions(RoutingContext routingContext) {
        String hostId = routingContext.request().getParam("hostId");
        try {
            Host host = storage.read(projectId(routingContext), hostId, Host.class);
            respond(routingContext, 200, new JsonObject().put("rawDefinition", host.rawDefinition).put("definitionUrl", host.definitionUrl));
        } catch (IOException | RuntimeException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading host file", hostId, e).getErrorResponse());
        }
    }
}
