/*
 * HTTP handlers for the values of variables per environment, plus a lookup that turns them into a
 * name-to-value map. activateAndLoad ties the pieces together. It records the active environment
 * in the project settings via EnvironmentModelRoutes, sets it on a running test context and copies
 * the map into that context's buffers.
 */
package nl.sellavik.receivePorts.environments;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import josf.test.TestContext;

import nl.sellavik.receivePorts.TestContextRoutes;

import webApp.Starter;

/**
 * The values of the variables per environment (environments/environment-variables.json):
 * {id, environmentId, variableId, value}.
 */
public class EnvironmentVariableRoutes {

    /** Variable name → value in the environment, in the order of the variables. */
    public static Map<String, String> getVariablesByEnvironmentId(String projectId, String environmentId) {
        try {
            JsonArray values = EnvironmentFiles.read(projectId, EnvironmentFiles.VALUES);
            // The map keeps insertion order, which follows variables.json, so names come out in
            // variable order.
            Map<String, String> variables = new LinkedHashMap<>();
            for (Object item : EnvironmentFiles.read(projectId, EnvironmentFiles.VARIABLES)) {
                JsonObject variable = (JsonObject) item;
                for (Object valueItem : values) {
                    JsonObject value = (JsonObject) valueItem;
                    // For example, variables [{id v1, name host}, {id v2, name port}] with the
                    // single value {environmentId e1, variableId v2, value 8080} give {port=8080}
                    // for e1; host has no value there and is left out.
                    if (environmentId.equals(value.getString("environmentId"))
                            && variable.getString("id").equals(value.getString("variableId"))) {
                        // A matching entry without a value stores the empty string; when two
                        // entries match, the later one wins.
                        variables.put(variable.getString("name"), value.getString("value", ""));
                    }
                }
            }
            return variables;
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so the method can be called without handling
            // it.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Body {id}: makes the environment active for the project and for the context, and loads its
     * variables into the context's buffers; answers the context.
     */
    public static void activateAndLoad(RoutingContext routingContext) {
        TestContext ctx = Starter.contextMap.get(routingContext.pathParam("contextId"));
        // An unknown context answers 404 before anything is changed.
        if (ctx == null) {
            EnvironmentFiles.answer(routingContext, 404, new JsonObject());
            return;
        }
        try {
            String environmentId = routingContext.body().asJsonObject().getString("id");
            // The project settings are written first, then the context's preferences; if loading
            // the variables then fails, both already point to the new environment while the
            // buffers stay unchanged.
            EnvironmentModelRoutes.setActive(ctx.getProjectId(), environmentId);
            ctx.getPreferences().activeEnvironmentId = environmentId;
            // putAll overwrites buffers that have the same names and leaves all others, including
            // ones loaded from an earlier environment.
            ctx.getBuffers().putAll(getVariablesByEnvironmentId(ctx.getProjectId(), environmentId));
            EnvironmentFiles.answer(routingContext, 200, TestContextRoutes.buildJSONcontext(ctx));
        } catch (IOException | RuntimeException e) {
            EnvironmentFiles.fail(routingContext, e);
        }
    }

    public static void readAll(RoutingContext routingContext) {
        EnvironmentFiles.readAll(routingContext, EnvironmentFiles.VALUES);
    }

    public static void readVariable(RoutingContext routingContext) {
        try {
            String environmentId = routingContext.pathParam("environmentId");
            String variableId = routingContext.pathParam("variableId");
            for (Object item : EnvironmentFiles.read(EnvironmentFiles.projectId(routingContext), EnvironmentFiles.VALUES)) {
                JsonObject value = (JsonObject) item;
                // The first value for the environment and variable pair is answered; when none
                // matches, the answer is 404.
                if (environmentId.equals(value.getString("environmentId")) && variableId.equals(value.getString("variableId"))) {
                    EnvironmentFiles.answer(routingContext, 200, value);
                    return;
                }
            }
            EnvironmentFiles.answer(routingContext, 404, new JsonObject());
        } catch (IOException | RuntimeException e) {
            EnvironmentFiles.fail(routingContext, e);
        }
    }

    public static void update(RoutingContext routingContext) {
        EnvironmentFiles.update(routingContext, EnvironmentFiles.VALUES);
    }

    public static void create(RoutingContext routingContext) {
        EnvironmentFiles.create(routingContext, EnvironmentFiles.VALUES);
    }

    public static void delete(RoutingContext routingContext) {
        EnvironmentFiles.delete(routingContext, EnvironmentFiles.VALUES);
    }
}
