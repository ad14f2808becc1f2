package nl.sellavik.receivePorts.databases;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.api.ModelTreeStorage;
import nl.sellavik.utility.IdSequence;

import org.hashids.Hashids;

/** Database configurations with their queries, stored as `<project>/databases/<folders>/<id>/database.json`. */
public class DatabaseConfigurationController {

    private static Hashids hashids = new Hashids("database", 3, "acefghkopqrstxy123456789");
    private static final ModelTreeStorage storage = new ModelTreeStorage("database.json", "databases");
    private static Logger LOG = Logger.getLogger(DatabaseConfigurationController.class.getName());

    private static String projectId(RoutingContext routingContext) {
        return routingContext.request().headers().get("project-id");
    }

    private static void respond(RoutingContext routingContext, int statusCode, Object body) {
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(body));
    }

    /** The configuration, or null when it is not there. */
    public static DatabaseConfiguration read(String projectId, String id) {
        try {
            return storage.read(projectId, id, DatabaseConfiguration.class);
        } catch (IOException notFound) {
            LOG.error(notFound);
        }
        return null;
    }

    public static List<DatabaseConfiguration> all(String projectId) {
        return storage.all(projectId, DatabaseConfiguration.class);
    }

    public static void read(RoutingContext routingContext) {
        String id = routingContext.request().getParam("id");
        try {
            if (StringUtils.IsNullBlankOrEmtpy(id)) throw new IllegalArgumentException("Provide a database ID to retrieve");
            Path dir = storage.find(projectId(routingContext), id)
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Unable to find database with ID `%s`", id)));
            respond(routingContext, 200, new JsonObject(Files.readString(dir.resolve("database.json"))));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading database file", id, e).getErrorResponse());
        }
    }

    public static void readAll(RoutingContext routingContext) {
        respond(routingContext, 200, all(projectId(routingContext)));
    }

    /** Body: a configuration, with an optional `path` of the folder to create it in. */
    public static void create(RoutingContext routingContext) {
        write(routingContext, routingContext.body().asJsonObject().getString("path", ""));
    }

    public static void update(RoutingContext routingContext) {
        write(routingContext, "");
    }

    private static void write(RoutingContext routingContext, String folder) {
        JsonObject request = routingContext.body().asJsonObject();
        try {
            DatabaseConfiguration configuration = ObjectMapper.getMapper().readValue(request.encode(), DatabaseConfiguration.class);
            if (configuration.getId() == null) configuration.setId(hashids.encode(System.currentTimeMillis(), IdSequence.next()));
            if (configuration.getQueries() != null)
                for (DatabaseQuery query : configuration.getQueries())
                    if (query.getQueryId() == null) query.setQueryId(hashids.encode(System.currentTimeMillis(), IdSequence.next()));
            storage.write(projectId(routingContext), folder, configuration.getId(), configuration);
            respond(routingContext, 200, new JsonObject(ObjectMapper.getMapper().writeValueAsString(configuration)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Database file request incorrect", request, e).getErrorResponse());
        }
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        try {
            respond(routingContext, 200, storage.tree(projectId(routingContext)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading databases", null, e).getErrorResponse());
        }
    }

    /** The configuration at `:path` (its folder path and id, as in the directory structure). */
    public static void getModelByPath(RoutingContext routingContext) {
        String path = routingContext.request().getParam("path");
        try {
            respond(routingContext, 200, new JsonObject(storage.readByPath(projectId(routingContext), path)));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Error reading database file", path, e).getErrorResponse());
        }
    }

    public static void moveToTrash(RoutingContext routingContext) {
        try {
            storage.moveToTrash(projectId(routingContext), routingContext.request().getParam("id"));
            respond(routingContext, 200, new JsonObject().put("status", "OK"));
        } catch (IOException | IllegalArgumentException e) {
            respond(routingContext, 400, new ErrorResponse("0", e.getMessage()).getErrorResponse());
        }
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

    /** Body: {from, to}: moves a folder or configuration into the folder `to`. */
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

    /** Copies the configuration at `:path` under the display name `:title`, in the same folder. */
    public static void duplicate(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        String path = routingContext.request().getParam("path");
        try {
            DatabaseConfiguration configuration = ObjectMapper.getMapper().readValue(storage.readByPath(projectId, path), DatabaseConfiguration.class);
            Path folder = storage.find(projectId, configuration.getId()).orElseThrow().getParent();
            configuration.setId(hashids.encode(System.currentTimeMillis(), IdSequence.next()));
            configuration.setDisplayName(routingContext.request().getParam("title"));
            storage.write(projectId, storage.base(projectId).relativize(folder).toString(), configuration.getId(), configuration);
            respond(routingContext, 200, new JsonObject(ObjectMapper.getMapper().writeValueAsString(configuration)));
        } catch (IOException | RuntimeException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Unable to duplicate database", path, e).getErrorResponse());
        }
    }

    /** [{file, title}] of the stored models with a step that runs the query `:id`. */
    public static void collectQueryUsage(RoutingContext routingContext) {
        String queryId = routingContext.request().getParam("id");
        respond(routingContext, 200, ModelTreeStorage.usages(projectId(routingContext), "databaseAction", "queryId", queryId));
    }
}
