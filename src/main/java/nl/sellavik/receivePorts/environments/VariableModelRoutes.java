/*
 * Serves the project's variable list by handing each route's context, unchanged, to the matching
 * EnvironmentFiles handler with the VARIABLES file. The class keeps no state and adds no checks,
 * so reading, updating, creating, deleting and reordering all behave as EnvironmentFiles defines
 * them.
 */
package nl.sellavik.receivePorts.environments;

import io.vertx.ext.web.RoutingContext;

/**
 * The project's variables (environments/variables.json): {id, name, description}. Their values per
 * environment are kept by EnvironmentVariableRoutes.
 */
public class VariableModelRoutes {
    public static void read(RoutingContext routingContext) {
        EnvironmentFiles.readAll(routingContext, EnvironmentFiles.VARIABLES);
    }

    public static void update(RoutingContext routingContext) {
        EnvironmentFiles.update(routingContext, EnvironmentFiles.VARIABLES);
    }

    public static void create(RoutingContext routingContext) {
        EnvironmentFiles.create(routingContext, EnvironmentFiles.VARIABLES);
    }

    public static void delete(RoutingContext routingContext) {
        EnvironmentFiles.delete(routingContext, EnvironmentFiles.VARIABLES);
    }

    public static void reorder(RoutingContext routingContext) {
        EnvironmentFiles.reorder(routingContext, EnvironmentFiles.VARIABLES);
    }
}
