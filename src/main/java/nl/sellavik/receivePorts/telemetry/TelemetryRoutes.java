package nl.sellavik.receivePorts.telemetry;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;

import josf.services.TelemetryService;
import josf.storage.workspace.TelemetryModel;
import josf.util.Logger;
import josf.util.ObjectMapper;

/**
 * Reads and changes whether telemetry is sent.
 */
public class TelemetryRoutes {

    private static final Logger LOG = Logger.getLogger(TelemetryRoutes.class);

    /** GET /api/telemetry/config: the telemetry model in use. */
    public static void getTelemetryConfig(RoutingContext routingContext) {
        send(routingContext, 200, TelemetryService.getTelemetryModel());
    }

    /** POST /api/telemetry/config: body {enabled}; stores it in the workspace and applies it. */
    public static void updateTelemetryConfig(RoutingContext routingContext) {
        try {
            TelemetryModel model = ObjectMapper.getMapper().readValue(routingContext.body().asString(), TelemetryModel.class);
            TelemetryService.updateConfig(model);
            send(routingContext, 200, TelemetryService.getTelemetryModel());
        } catch (IllegalArgumentException | IOException e) {
            LOG.error("Unable to update the telemetry config", e);
            routingContext.response().setStatusCode(422)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(new JsonObject().put("error", e.getMessage()).encode());
        }
    }

    private static void send(RoutingContext routingContext, int statusCode, Object body) {
        try {
            routingContext.response().setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(ObjectMapper.getMapper().writeValueAsString(body));
        } catch (IOException e) {
            routingContext.fail(e);
        }
    }
}
