/*
 * Vert.x handlers that return or replace the AI settings of the project named in the project-id
 * header, passing the work to ProjectAiSettings and answering in JSON. An IllegalArgumentException
 * becomes a 422 carrying its message, and any other exception is logged and becomes a 500.
 */
package josf.ai.settings;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import josf.util.Logger;

/** Serves the AI settings of the project named in the project-id header. The apiKey is never sent down. */
public final class AiSettingsRoutes {

    private static final Logger LOG = Logger.getLogger(AiSettingsRoutes.class);

    private AiSettingsRoutes() {}

    public static void read(RoutingContext rc) {
        try {
            // A missing project-id header throws from projectId inside this try, so it is answered
            // with 422 like a validation error.
            send(rc, 200, ProjectAiSettings.describe(projectId(rc)));
        } catch (IllegalArgumentException e) {
            send(rc, 422, new JsonObject().put("error", e.getMessage()));
        } catch (Exception e) {
            fail(rc, e);
        }
    }

    public static void save(RoutingContext rc) {
        try {
            send(rc, 200, ProjectAiSettings.save(projectId(rc), rc.body().asJsonObject()));
        } catch (IllegalArgumentException e) {
            send(rc, 422, new JsonObject().put("error", e.getMessage()));
        } catch (Exception e) {
            fail(rc, e);
        }
    }

    private static String projectId(RoutingContext rc) {
        String projectId = rc.request().getHeader("project-id");
        if (projectId == null || projectId.isBlank()) {
            // This message is the error text the client sees in the 422 body.
            throw new IllegalArgumentException("The project-id header is missing.");
        }
        return projectId;
    }

    private static void send(RoutingContext rc, int status, JsonObject body) {
        rc.response()
            .setStatusCode(status)
            .putHeader("content-type", "application/json; charset=utf-8")
            .end(body.encode());
    }

    private static void fail(RoutingContext rc, Exception e) {
        LOG.error("AI settings request failed", e);
        // When the exception has no message, the class's simple name is sent instead, such as
        // "NullPointerException", so the error field is never null.
        send(rc, 500, new JsonObject()
            .put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
    }
}
