package nl.sellavik.receivePorts.environments;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import josf.util.AtomicFiles;

import webApp.Starter;

/**
 * The project's environments/ files, each a JSON object holding one list:
 * environments.json {environments: [{id, name, description}]}, variables.json
 * {variables: [{id, name, description}]} and environment-variables.json
 * {environmentVariables: [{id, environmentId, variableId, value}]}.
 */
class EnvironmentFiles {
    static final String ENVIRONMENTS = "environments";
    static final String VARIABLES = "variables";
    static final String VALUES = "environmentVariables";

    static Path file(String projectId, String list) {
        String name = switch (list) {
            case ENVIRONMENTS -> "environments.json";
            case VARIABLES -> "variables.json";
            default -> "environment-variables.json";
        };
        return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation(), "environments", name);
    }

    static JsonArray read(String projectId, String list) throws IOException {
        Path file = file(projectId, list);
        if (!Files.exists(file)) return new JsonArray();
        return new JsonObject(Files.readString(file)).getJsonArray(list, new JsonArray());
    }

    static void write(String projectId, String list, JsonArray items) throws IOException {
        AtomicFiles.writeString(file(projectId, list), new JsonObject().put(list, items).encodePrettily());
    }

    static JsonObject find(JsonArray items, String id) {
        for (Object item : items) {
            if (item instanceof JsonObject object && id.equals(object.getString("id"))) return object;
        }
        return null;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static String projectId(RoutingContext routingContext) {
        return routingContext.request().getHeader("project-id");
    }

    static void answer(RoutingContext routingContext, int status, Object body) {
        routingContext.response().setStatusCode(status)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(body instanceof JsonArray array ? array.encodePrettily()
                        : body instanceof JsonObject object ? object.encodePrettily() : String.valueOf(body));
    }

    static void fail(RoutingContext routingContext, Exception error) {
        answer(routingContext, 422, new nl.sellavik.models.ErrorResponse("1", error.getMessage()).getErrorResponse());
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
        try {
            JsonObject item = rc.body().asJsonObject();
            if (item.getString("id") == null) item.put("id", newId());
            JsonArray items = read(projectId(rc), list);
            items.add(item);
            write(projectId(rc), list, items);
            answer(rc, 201, item);
        } catch (IOException | RuntimeException e) {
            fail(rc, e);
        }
    }

    static void update(RoutingContext rc, String list) {
        try {
            JsonObject item = rc.body().asJsonObject();
            JsonArray items = read(projectId(rc), list);
            JsonObject existing = find(items, item.getString("id", ""));
            if (existing == null) {
                answer(rc, 404, new JsonObject());
                return;
            }
            existing.mergeIn(item);
            write(projectId(rc), list, items);
            answer(rc, 200, existing);
        } catch (IOException | RuntimeException e) {
            fail(rc, e);
        }
    }

    static void delete(RoutingContext rc, String list) {
        try {
            String id = rc.pathParam("id");
            JsonArray items = read(projectId(rc), list);
            JsonObject existing = find(items, id);
            if (existing == null) {
                answer(rc, 404, new JsonObject());
                return;
            }
            items.remove(existing);
            write(projectId(rc), list, items);
            answer(rc, 200, new JsonObject().put("id", id));
        } catch (IOException | RuntimeException e) {
            fail(rc, e);
        }
    }

    /** The body is the ids in the new order; ids left out keep their place after them. */
    static void reorder(RoutingContext rc, String list) {
        try {
            JsonArray order = rc.body().asJsonArray();
            JsonArray items = read(projectId(rc), list);
            JsonArray sorted = new JsonArray();
            for (Object id : order) {
                JsonObject item = find(items, String.valueOf(id));
                if (item != null) sorted.add(item);
            }
            for (Object item : items) {
                if (!sorted.contains(item)) sorted.add(item);
            }
            write(projectId(rc), list, sorted);
            answer(rc, 200, sorted);
        } catch (IOException | RuntimeException e) {
            fail(rc, e);
        }
    }
}
