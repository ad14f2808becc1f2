/*
 * Keeps a project's settings as TestPreferences JSON under its project folder. The HTTP handlers
 * turn the project-id header into a project location through the workspace, then call getSettings
 * or update. An IllegalArgumentException or IOException, such as an unknown project or a body that
 * does not parse, becomes a 422 answer with the exception's message.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.test.TestPreferences;
import josf.util.AtomicFiles;
import josf.util.Logger;
import josf.util.ObjectMapper;

import webApp.Starter;

/**
 * The settings of a project, kept in settings/settings.json inside the project folder.
 */
public class JosfSettingsRoutes {

    private static final Logger LOG = Logger.getLogger(JosfSettingsRoutes.class);

    private static Path settingsFile(String location) {
        // For example, a project located at /work/shop has its settings at
        // /work/shop/settings/settings.json.
        return Paths.get(location, "settings", "settings.json");
    }

    /** The project's settings; fresh default settings when the project has no settings file yet. */
    public static TestPreferences getSettings(String location) throws IOException {
        Path file = settingsFile(location);
        if (!Files.exists(file)) {
            return new TestPreferences();
        }
        // A settings file that exists but does not parse throws an IOException, which read turns
        // into a 422 answer.
        return ObjectMapper.getMapper().readValue(file.toFile(), TestPreferences.class);
    }

    /** Writes the settings file, creating the settings folder (and the project folder) when missing. */
    public static void update(String location, TestPreferences settings) throws IOException {
        AtomicFiles.writeJson(settingsFile(location), settings);
    }

    /** GET /api/settings: the settings of the project in the project-id header. */
    public static void read(RoutingContext routingContext) {
        try {
            String location = location(routingContext);
            send(routingContext, 200, ObjectMapper.getMapper().writeValueAsString(getSettings(location)));
        } catch (IllegalArgumentException | IOException e) {
            LOG.error("Unable to read the project settings", e);
            send(routingContext, 422, new JsonObject().put("error", e.getMessage()).encode());
        }
    }

    /** PUT /api/settings: replaces the settings of the project in the project-id header with the body. */
    public static void update(RoutingContext routingContext) {
        try {
            String location = location(routingContext);
            // The body is parsed before anything is written, so a body that fails to parse leaves
            // the stored settings unchanged.
            TestPreferences settings = ObjectMapper.getMapper().readValue(routingContext.body().asString(), TestPreferences.class);
            update(location, settings);
            // The answer reads the file back instead of echoing the body, so the client sees the
            // settings as they were stored.
            send(routingContext, 200, ObjectMapper.getMapper().writeValueAsString(getSettings(location)));
        } catch (IllegalArgumentException | IOException e) {
            LOG.error("Unable to update the project settings", e);
            send(routingContext, 422, new JsonObject().put("error", e.getMessage()).encode());
        }
    }

    /** An unknown or missing project id throws IllegalArgumentException. */
    private static String location(RoutingContext routingContext) {
        return Starter.getWorkspace().getProject(routingContext.request().getHeader("project-id")).getLocation();
    }

    /**
     * The body must already be encoded JSON text, because it is sent unchanged.
     */
    private static void send(RoutingContext routingContext, int statusCode, String body) {
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(body);
    }
}
