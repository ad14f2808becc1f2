/*
 * Stops the server through one HTTP route. It closes every open test context, sends the list of
 * closed ids, and closes Vert.x only once that answer has been written.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;

import josf.util.Logger;

import webApp.Starter;

public class SystemRoutes {

    private static final Logger LOG = Logger.getLogger(SystemRoutes.class);

    /**
     * GET /api/system/shutdown: closes every open test context (browsers quit, database clients close), answers
     * with the closed context ids, then closes Vert.x, which stops the server.
     */
    public static void shutdown(RoutingContext routingContext, Vertx vertx) {
        LOG.info("Shutting down");
        // The ids are copied first, so the list stays fixed while the contexts close and is
        // exactly the list reported back.
        List<String> contextIds = new ArrayList<>(Starter.contextMap.keySet());
        contextIds.forEach(TestContextRoutes::closeContext);
        // vertx.close runs in onComplete, after the write has finished whether it succeeded or
        // failed, so the client gets its answer before the server stops.
        routingContext.response().setStatusCode(200)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(new JsonObject().put("closedContexts", new JsonArray(contextIds)).encode())
                .onComplete(sent -> vertx.close());
    }
}
