/*
 * Reports the running build's version as {version}, read from the package's manifest metadata; a
 * missing value encodes as JSON null.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class VersionRoutes {

    /** The Implementation-Version of the jar manifest; null when not run from a jar. */
    public static String getImplementedVersion() {
        return VersionRoutes.class.getPackage().getImplementationVersion();
    }

    public static void getVersion(RoutingContext routingContext) {
        routingContext.response().setStatusCode(200)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(new JsonObject().put("version", getImplementedVersion()).encode());
    }
}
