/*
 * Lists the functions that test data can call. On the first call, getJosfFunctions scans every
 * FunctionSet subtype known to Starter.dataReflection and keeps its public static methods
 * annotated with JosfFunction, sorted by annotation name. Later calls reuse that list. readAll
 * turns each method into JSON holding its name, description, parameter count and whether it is
 * marked Deprecated.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import nl.sellavik.test.data.functions.FunctionSet;
import nl.sellavik.test.data.objectMap.DataTransformation;
import nl.sellavik.test.data.functions.JosfFunction;

import webApp.Starter;

public class JosfFunctionsRoutes {

    /**
     * Null until the first scan. The field is volatile, so a list assigned by one thread is seen
     * in full by the others.
     */
    private static volatile List<Method> functions;

    /** The public static @JosfFunction methods of the function classes, by name; scanned once. */
    public static List<Method> getJosfFunctions() {
        if (functions == null) {
            List<Method> found = new ArrayList<>();
            for (Class<? extends FunctionSet> type : Starter.dataReflection.getSubTypesOf(FunctionSet.class)) {
                for (Method method : type.getMethods()) {
                    if (method.isAnnotationPresent(JosfFunction.class) && Modifier.isStatic(method.getModifiers())) {
                        found.add(method);
                    }
                }
            }
            // List.sort is stable, so functions that share a name keep their scan order.
            found.sort(Comparator.comparing(method -> method.getAnnotation(JosfFunction.class).name()));
            // An unmodifiable copy, so no caller can change the shared cache.
            functions = List.copyOf(found);
        }
        return functions;
    }

    public static void readAll(RoutingContext routingContext) {
        JsonArray response = new JsonArray();
        for (Method method : getJosfFunctions()) {
            JosfFunction function = method.getAnnotation(JosfFunction.class);
            response.add(new JsonObject()
                    .put("name", function.name())
                    .put("description", function.description())
                    .put("parameterCount", DataTransformation.arguments(method))
                    .put("deprecated", method.isAnnotationPresent(Deprecated.class)));
        }
        // The answer is pretty-printed JSON, an array of function entries in name order.
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(response.encodePrettily());
    }
}
