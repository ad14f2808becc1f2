/*
 * HTTP handlers for API hosts. Each handler reads the project id from the request and uses one
 * shared ModelFolder for storage. Most answers come from lambdas handed to ModelFolder.answer,
 * together with a status and a message for failures. The typed reads also serve other code, and
 * the definition handlers read a host, change one field and write it back. Trashing a host first
 * has ResourceRoutes delete its resources. Duplicating a host copies each resource under the new
 * host and then copies that resource's requests through RequestRoutes.
 */
package nl.sellavik.receivePorts.api;

import io.vertx.core.WorkerExecutor;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import josf.model.apiModelling.Host;
import josf.model.apiModelling.Resource;
import josf.model.base.ModelFolder;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;

/** API hosts, stored as `<project>/apis/hosts/<folders>/<id>/host.json`. */
public class ApiHostController {

    /**
     * Every handler here shares this store; its folder, file name and type name fix where hosts
     * live inside each project.
     */
    private static final ModelFolder STORE = new ModelFolder("apis/hosts", "host.json", "host");

    public static Host read(String projectId, String hostId) {
        return STORE.read(projectId, hostId, Host.class);
    }

    public static List<Host> readAllModelsV3(String projectId) {
        return STORE.readAll(projectId, Host.class);
    }

    public static void read(RoutingContext routingContext) {
        String hostId = routingContext.request().getParam("id");
        // The host is first located by id, since it may sit in nested folders, and then read from
        // that location; the id is passed to answer alongside 422 and the message.
        ModelFolder.answer(routingContext, 422, "Error reading host file", hostId,
                () -> STORE.read(STORE.find(ModelFolder.projectId(routingContext), hostId)));
    }

    public static void readAll(RoutingContext routingContext) {
        // Same list as readAllV3, but wrapped under a hosts key instead of sent as a bare array.
        ModelFolder.answer(routingContext, () -> new JsonObject().put("hosts", readAllModelsV3(ModelFolder.projectId(routingContext))));
    }

    public static void readAllV3(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> readAllModelsV3(ModelFolder.projectId(routingContext)));
    }

    public static void readStorableObjectHosts(RoutingContext routingContext) {
        // Reduces each host to the storable shape built from its id, title and description, tagged
        // with the type name host.
        ModelFolder.answer(routingContext, () -> readAllModelsV3(ModelFolder.projectId(routingContext)).stream()
                .map(host -> ModelFolder.storable(host.id, host.title, host.description, "host")).toList());
    }

    /** Body: a host, with an optional `path` of the folder to create it in. */
    public static void create(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        // A body without path uses the empty string, the same folder argument update always
        // passes; the whole body is also handed to answer with the 422 and message.
        ModelFolder.answer(routingContext, 422, "Host file request incorrect", request,
                () -> STORE.save(ModelFolder.projectId(routingContext), request.getString("path", ""), request, Host.class));
    }

    public static void update(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, 422, "Host file request incorrect", request, () -> {
            // An update must name its host: a null, blank or empty id fails before save is
            // reached. The folder argument is always empty here, unlike create, which takes it
            // from the body.
            if (StringUtils.IsNullBlankOrEmtpy(request.getString("id"))) throw new IllegalArgumentException("Provide a host ID to update");
            return STORE.save(ModelFolder.projectId(routingContext), "", request, Host.class);
        });
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        // Answers the folder tree of the project's hosts, with 422 and the message when building
        // it fails.
        ModelFolder.answer(routingContext, 422, "Error reading hosts", null, () -> STORE.tree(ModelFolder.projectId(routingContext)));
    }

    /** The host at `:path` (its folder path and id, as in the directory structure). */
    public static void getModelByPath(RoutingContext routingContext) {
        String path = routingContext.request().getParam("path");
        // The path carries the folders and the id, as in the tree, and is resolved directly
        // instead of searched by id.
        ModelFolder.answer(routingContext, 422, "Error reading host file", path,
                () -> STORE.read(STORE.resolve(ModelFolder.projectId(routingContext), path)));
    }

    /**
     * Moves the host to the trash on the given executor, after its resources and their requests.
     */
    public static void moveToTrash(RoutingContext routingContext, WorkerExecutor executor) {
        // Project id and host id are read here, on the calling thread, and the blocking task uses
        // only these captured strings.
        String projectId = ModelFolder.projectId(routingContext);
        String id = routingContext.request().getParam("id");
        executor.executeBlocking(() -> {
            // The trash check runs first, so a clash with an entry already in the trash fails
            // before any resource is touched.
            if (Files.exists(STORE.root(projectId).resolve(ModelFolder.TRASH).resolve(id)))
                throw new IOException("Host file already present in trash folder");
            Path dir = STORE.find(projectId, id);
            // Resources are deleted before the host moves, so if the move then fails the host
            // stays in place while its resources are already gone.
            ResourceRoutes.deleteByHost(projectId, id);
            return STORE.moveToTrash(projectId, STORE.relative(projectId, dir), id);
        }).onComplete(result -> {
            // Success answers 200 with whatever STORE.moveToTrash returned; any failure, the trash
            // clash included, answers 400 with error code 0 and the exception's message.
            if (result.succeeded()) ModelFolder.respond(routingContext, 200, result.result());
            else ModelFolder.respond(routingContext, 400, new ErrorResponse("0", result.cause().getMessage()).getErrorResponse());
        });
    }

    /** Body: {path, name}: renames the folder at path. */
    public static void rename(RoutingContext routingContext) {
        STORE.renameWithStatus(routingContext);
    }

    /** Body: {from, to}: moves a folder or host into the folder `to`. */
    public static void move(RoutingContext routingContext) {
        STORE.moveWithStatus(routingContext);
    }

    /** Body: {path}. */
    public static void createDirectory(RoutingContext routingContext) {
        STORE.createDirectoryWithStatus(routingContext);
    }

    /** Copies the host at `:path` under the title `:title`, with copies of its resources and requests. */
    public static void duplicate(RoutingContext routingContext) {
        String projectId = ModelFolder.projectId(routingContext);
        String path = routingContext.request().getParam("path");
        ModelFolder.answer(routingContext, 422, "Unable to duplicate host", path, () -> {
            // The last segment of the resolved path is the original host's id, which is needed
            // because resources are looked up by host id.
            String originalId = STORE.resolve(projectId, path).getFileName().toString();
            // The copy's JSON supplies the new host id that the copied resources are attached to.
            JsonObject host = STORE.duplicate(projectId, path, routingContext.request().getParam("title"));
            // The path field is dropped from the copy before it is answered.
            host.remove("path");
            for (Resource resource : ResourceRoutes.getResourcesFromHost(projectId, originalId)) {
                // The original resource id is taken before copying, so requests are read from the
                // old resource and attached to the copy. For example, resource r1 copied as r2
                // gets every request of r1 copied with apiResourceId r2.
                String resourceId = resource.id;
                Resource copy = ResourceRoutes.duplicate(projectId, resource, host.getString("id"));
                RequestRoutes.duplicateByResource(projectId, resourceId, copy.id);
            }
            return host;
        });
    }

    /** Stores the body text as the host's raw API definition. */
    public static void addRawDefinitionToHost(RoutingContext routingContext) {
        setDefinition(routingContext, host -> host.rawDefinition = routingContext.body().asString());
    }

    /** Stores the `url` of the body as the host's definition URL. */
    public static void addURLDefinitionToHost(RoutingContext routingContext) {
        // The body is parsed only when setDefinition applies the change inside the answer lambda;
        // a body without url stores null.
        setDefinition(routingContext, host -> host.definitionUrl = routingContext.body().asJsonObject().getString("url"));
    }

    private static void setDefinition(RoutingContext routingContext, java.util.function.Consumer<Host> change) {
        String projectId = ModelFolder.projectId(routingContext);
        String hostId = routingContext.request().getParam("hostId");
        ModelFolder.answer(routingContext, 422, "Unable to store the definition", hostId, () -> {
            // Read, change, write: the whole host is written back under its own id with an empty
            // folder path, so only the field set by the change differs from what was read.
            Host host = read(projectId, hostId);
            change.accept(host);
            return STORE.write(projectId, "", host.id, host);
        });
    }

    /** {rawDefinition, definitionUrl} of the host, as stored. */
    public static void getDefinitions(RoutingContext routingContext) {
        String hostId = routingContext.request().getParam("hostId");
        ModelFolder.answer(routingContext, 422, "Error reading host file", hostId, () -> {
            Host host = read(ModelFolder.projectId(routingContext), hostId);
            // Either field may be null when it was never set; put keeps the key with a null value.
            return new JsonObject().put("rawDefinition", host.rawDefinition).put("definitionUrl", host.definitionUrl);
        });
    }
}
