/*
 * Shared storage and HTTP plumbing for a project's three environment lists, each kept as one JSON
 * file under the project's environments folder. Every edit runs through change: it reads the whole
 * list, lets a Change edit it in memory, writes it back and then answers. A null from the Change
 * answers 404 and skips the write. The route classes pick a list by name and call readAll, create,
 * update, delete or reorder. They also reuse projectId, answer and fail.
 */
package nl.sellavik.receivePorts.environments;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import josf.model.base.ModelFolder;
import josf.util.AtomicFiles;

import webApp.Starter;

/**
 * The project's environments/ files, each a JSON object holding one list:
 * environments.json {environments: [{id, name, description}]}, variables.json
 * {variables: [{id, name, description}]} and environment-variables.json
 * {environmentVariables: [{id, environmentId, variableId, value}]}.
 */
class EnvironmentFiles {
    /**
     * Each list name is also the JSON key inside its file and selects the file in file().
     */
    static final String ENVIRONMENTS = "environments";
    static final String VARIABLES = "variables";
    static final String VALUES = "environmentVariables";

    static Path file(String projectId, String list) {
        String name = switch (list) {
            case ENVIRONMENTS -> "environments.json";
            case VARIABLES -> "variables.json";
            // Any name other than the first two, VALUES included, maps to
            // environment-variables.json.
            default -> "environment-variables.json";
        };
        return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation(), "environments", name);
    }

    static JsonArray read(String projectId, String list) throws IOException {
        Path file = file(projectId, list);
        // A missing file reads as an empty list, so the first create works on a project that has
        // no file yet.
        if (!Files.exists(file)) return new JsonArray();
        // A file without the key also gives an empty list.
        return new JsonObject(Files.readString(file)).getJsonArray(list, new JsonArray());
    }

    static void write(String projectId, String list, JsonArray items) throws IOException {
        AtomicFiles.writeString(file(projectId, list), new JsonObject().put(list, items).encodePrettily());
    }

    static JsonObject find(JsonArray items, String id) {
        for (Object item : items) {
            // Entries that are not objects are skipped; the id must not be null, since equals is
            // called on it.
            if (item instanceof JsonObject object && id.equals(object.getString("id"))) return object;
        }
        return null;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static String projectId(RoutingContext routingContext) {
        // The project comes from the project-id header.
        return routingContext.request().getHeader("project-id");
    }

    static void answer(RoutingContext routingContext, int status, Object body) {
        ModelFolder.respond(routingContext, status, body);
    }

    static void fail(RoutingContext routingContext, Exception error) {
        // Every failure answers 422 with error code 1 and the exception's message.
        answer(routingContext, 422, new nl.sellavik.models.ErrorResponse("1", error.getMessage()).getErrorResponse());
    }

    interface Change {
        /** Changes the items; answers the body to answer, or null when the item is not there. */
        Object apply(JsonArray items);
    }

    /** Stores the list as the change leaves it and answers its body with the status (404 when it finds nothing). */
    static void change(RoutingContext rc, String list, int status, Change change) {
        try {
            JsonArray items = read(projectId(rc), list);
            Object body = change.apply(items);
            // Nothing is written when the item is missing, so a 404 leaves the file as it was.
            if (body == null) {
                answer(rc, 404, new JsonObject());
                return;
            }
            write(projectId(rc), list, items);
            answer(rc, status, body);
        } catch (IOException | RuntimeException e) {
            fail(rc, e);
        }
    }

    /** Read, create, update, delete and reorder of one list. */
    static void readAll(RoutingContext rc, String list) {
        try {
            answer(rc, 200, read(projectId(rc), list));
        } catch (IOException | RuntimeException e) {
            fail(rc, e);
        }
    }

    static void create(RoutingContext rc, String list) {
        change(rc, list, 201, items -> {
            JsonObject item = rc.body().asJsonObject();
            // An id given in the body is kept as it is; only a missing id gets a random UUID.
            if (item.getString("id") == null) item.put("id", newId());
            items.add(item);
            return item;
        });
    }

    static void update(RoutingContext rc, String list) {
        change(rc, list, 200, items -> {
            JsonObject item = rc.body().asJsonObject();
            // A body without id looks up the empty string, which finds nothing and answers 404.
            JsonObject existing = find(items, item.getString("id", ""));
            // mergeIn copies the body's fields over the stored ones and keeps the stored fields
            // the body leaves out; the merged item is the answer.
            return existing == null ? null : existing.mergeIn(item);
        });
    }

    static void delete(RoutingContext rc, String list) {
        String id = rc.pathParam("id");
        change(rc, list, 200, items -> {
            JsonObject existing = find(items, id);
            if (existing == null) return null;
            items.remove(existing);
            return new JsonObject().put("id", id);
        });
    }

    /** The body is the ids in the new order; ids left out keep their place after them. */
    static void reorder(RoutingContext rc, String list) {
        change(rc, list, 200, items -> {
            JsonArray order = rc.body().asJsonArray();
            JsonArray sorted = new JsonArray();
            for (Object id : order) {
                // For example, items [A, B, C] and the body [C, X, A] give [C, A, B]: the unknown
                // X is dropped, and B keeps its place after the listed ones.
                JsonObject item = find(items, String.valueOf(id));
                if (item != null) sorted.add(item);
            }
            for (Object item : items) {
                if (!sorted.contains(item)) sorted.add(item);
            }
            // The same array is refilled rather than replaced, because change writes the array it
            // passed in.
            items.clear().addAll(sorted);
            return items;
        });
    }
}
