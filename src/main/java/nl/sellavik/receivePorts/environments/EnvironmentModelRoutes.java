/*
 * HTTP handlers for the environments list, which EnvironmentFiles stores, plus activation, which
 * records the chosen environment id in the project's settings. setActive is shared with
 * EnvironmentVariableRoutes, which also activates an environment for a running test context.
 */
package nl.sellavik.receivePorts.environments;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;

import josf.test.TestPreferences;

import nl.sellavik.receivePorts.JosfSettingsRoutes;

import webApp.Starter;

/**
 * The project's environments (environments/environments.json): {id, name, description}. The active
 * one is the activeEnvironmentId of the project's settings.
 */
public class EnvironmentModelRoutes {
    public static void read(RoutingContext routingContext) {
        EnvironmentFiles.readAll(routingContext, EnvironmentFiles.ENVIRONMENTS);
    }

    public static void update(RoutingContext routingContext) {
        EnvironmentFiles.update(routingContext, EnvironmentFiles.ENVIRONMENTS);
    }

    public static void create(RoutingContext routingContext) {
        EnvironmentFiles.create(routingContext, EnvironmentFiles.ENVIRONMENTS);
    }

    public static void reorder(RoutingContext routingContext) {
        EnvironmentFiles.reorder(routingContext, EnvironmentFiles.ENVIRONMENTS);
    }

    public static void delete(RoutingContext routingContext) {
        EnvironmentFiles.delete(routingContext, EnvironmentFiles.ENVIRONMENTS);
    }

    /** Body {id}: makes it the project's active environment; answers the settings. */
    public static void activate(RoutingContext routingContext) {
        setActive(routingContext, routingContext.body().asJsonObject().getString("id"));
    }

    public static void deactivate(RoutingContext routingContext) {
        // Deactivation stores null as the active id.
        setActive(routingContext, null);
    }

    private static void setActive(RoutingContext routingContext, String environmentId) {
        try {
            TestPreferences settings = setActive(EnvironmentFiles.projectId(routingContext), environmentId);
            // Answers the full settings object as mapped to JSON, not just the id.
            EnvironmentFiles.answer(routingContext, 200, JsonObject.mapFrom(settings));
        } catch (IOException | RuntimeException e) {
            EnvironmentFiles.fail(routingContext, e);
        }
    }

    /**
     * Reads the project's settings, sets the id and writes them back through JosfSettingsRoutes;
     * the object returned is the one that was written.
     */
    static TestPreferences setActive(String projectId, String environmentId) throws IOException {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        TestPreferences settings = JosfSettingsRoutes.getSettings(location);
        settings.activeEnvironmentId = environmentId;
        JosfSettingsRoutes.update(location, settings);
        return settings;
    }
}
