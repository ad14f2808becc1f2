/*
 * HTTP handlers for database configurations, each holding a list of queries, stored in nested
 * folders through one ModelFolder. Create and update pass through one helper that gives every
 * query without a queryId a fresh one, so each query can be referred to by id. Duplication instead
 * renews every query id, so the copy shares none with the original. collectQueryUsage relies on
 * those ids when it searches other models for databaseAction steps.
 */
package nl.sellavik.receivePorts.databases;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.nio.file.Path;
import java.util.List;

import josf.model.base.ModelFolder;

import nl.sellavik.models.databases.DatabaseConfiguration;

/** Database configurations with their queries, stored as `<project>/databases/<folders>/<id>/database.json`. */
public class DatabaseConfigurationController {

    private static final ModelFolder STORE = new ModelFolder("databases", "database.json", "database");

    /** The configuration, or null when it is not there. */
    public static DatabaseConfiguration read(String projectId, String id) {
        return STORE.read(projectId, id, DatabaseConfiguration.class);
    }

    public static List<DatabaseConfiguration> all(String projectId) {
        return STORE.readAll(projectId, DatabaseConfiguration.class);
    }

    public static void read(RoutingContext routingContext) {
        String id = routingContext.request().getParam("id");
        ModelFolder.answer(routingContext, 422, "Error reading database file", id,
                () -> STORE.read(STORE.find(ModelFolder.projectId(routingContext), id)));
    }

    public static void readAll(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> all(ModelFolder.projectId(routingContext)));
    }

    /** Body: a configuration, with an optional `path` of the folder to create it in. */
    public static void create(RoutingContext routingContext) {
        // Create takes the target folder from the body's path, or the empty string when it is
        // absent; update always passes the empty string.
        write(routingContext, routingContext.body().asJsonObject().getString("path", ""));
    }

    public static void update(RoutingContext routingContext) {
        write(routingContext, "");
    }

    /** Queries without a queryId get one. */
    private static void write(RoutingContext routingContext, String folder) {
        JsonObject request = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, 422, "Database file request incorrect", request, () -> {
            // Ids are added to a copy, so the body handed to answer stays as received. For
            // example, queries [{sql}, {queryId: q1}] are saved as [{sql, queryId: new}, {queryId:
            // q1}]; a queryId set explicitly to null also counts as missing.
            JsonObject configuration = request.copy();
            for (Object query : configuration.getJsonArray("queries", new JsonArray()))
                if (((JsonObject) query).getValue("queryId") == null) ((JsonObject) query).put("queryId", STORE.newId());
            return STORE.save(ModelFolder.projectId(routingContext), folder, configuration, DatabaseConfiguration.class);
        });
    }

    public static void getDirectoryStructure(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, 422, "Error reading databases", null, () -> STORE.tree(ModelFolder.projectId(routingContext)));
    }

    /** The configuration at `:path` (its folder path and id, as in the directory structure). */
    public static void getModelByPath(RoutingContext routingContext) {
        String path = routingContext.request().getParam("path");
        ModelFolder.answer(routingContext, 422, "Error reading database file", path,
                () -> STORE.read(STORE.resolve(ModelFolder.projectId(routingContext), path)));
    }

    public static void moveToTrash(RoutingContext routingContext) {
        // Failures answer 400, with no message or detail given by this handler.
        ModelFolder.answer(routingContext, 400, null, null,
                () -> STORE.trash(ModelFolder.projectId(routingContext), routingContext.request().getParam("id")));
    }

    /** Body: {path, name}: renames the folder at path. */
    public static void rename(RoutingContext routingContext) {
        STORE.renameWithStatus(routingContext);
    }

    /** Body: {from, to}: moves a folder or configuration into the folder `to`. */
    public static void move(RoutingContext routingContext) {
        STORE.moveWithStatus(routingContext);
    }

    /** Body: {path}. */
    public static void createDirectory(RoutingContext routingContext) {
        STORE.createDirectoryWithStatus(routingContext);
    }

    /** Copies the configuration at `:path` under the display name `:title`, in the same folder; its queries get new ids. */
    public static void duplicate(RoutingContext routingContext) {
        String path = routingContext.request().getParam("path");
        ModelFolder.answer(routingContext, 422, "Unable to duplicate database", path, () -> {
            // The copy is written next to the original, in the same folder, under its new id.
            Path item = STORE.resolve(ModelFolder.projectId(routingContext), path);
            JsonObject copy = STORE.read(item).put("id", STORE.newId()).put("displayName", routingContext.request().getParam("title"));
            // Unlike write, this renews every query id, existing ones included, so searches by
            // queryId never mix the copy with the original.
            for (Object query : copy.getJsonArray("queries", new JsonArray())) ((JsonObject) query).put("queryId", STORE.newId());
            STORE.write(item.resolveSibling(copy.getString("id")), copy);
            return copy;
        });
    }

    /** [{file, title}] of the stored models with a step that runs the query `:id`. */
    public static void collectQueryUsage(RoutingContext routingContext) {
        String queryId = routingContext.request().getParam("id");
        // Steps are matched by the action type databaseAction and the field queryId.
        ModelFolder.answer(routingContext, () -> ModelFolder.stepUsages(ModelFolder.projectId(routingContext), "databaseAction", "queryId", queryId));
    }
}
