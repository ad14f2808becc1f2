/*
 * Vert.x route handlers that answer log requests with pretty-printed JSON and a UTF-8 JSON content
 * type. Both handlers share one static LogsController. getLogging reads the "path" request
 * parameter and returns that file's resolved path and raw contents. getAllLogPaths returns the
 * controller's history as an array.
 */
package nl.sellavik.receivePorts.logs;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;

import josf.logs.LogsController;
import josf.util.Logger;

public class LogRoutes {
    private static Logger logger = Logger.getLogger("LogRoutes");
    private static LogsController controller = new LogsController();

    private LogRoutes() {

    }

    /**
     * The response body gets "filePath" first and "logs" second, so a failure on the second step
     * still leaves the first in place.
     */
    public static void getLogging(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();

        final String logFile = routingContext.request().getParam("path");

        try {
            //Add file info
            response.put("filePath", controller.getFilePath(logFile).toString());

            // Add log content
            String logFileContents = controller.getRawLogs(logFile);
            response.put("logs", logFileContents);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the controller discards any partial body and
            // replaces it with a single "error" field, answered with 400.
            logger.error("Refused a log file request that is not a .log file in the log folder");
            statusCode = 400;
            response = new JsonObject().put("error", "Not a log file");
        } catch (IOException e) {
            logger.error("Error reading the log file", e);
            e.printStackTrace();
            // On a read failure the body built so far is kept, so "filePath" can come back with
            // status 417 and no "logs".
            statusCode = 417;
        }

        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    public static void getAllLogPaths(RoutingContext routingContext) {
        int statusCode = 200;
        // Status is fixed at 200; the history is wrapped as a JsonArray, with no error path.
        JsonArray response = new JsonArray(controller.getHistory());
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
}
