package josf.peripheral;

import static org.junit.Assert.assertEquals;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.peripheral.actionset.ActionSetRoutes;

import org.junit.rules.ExternalResource;

import testsupport.RouteHarness;
import testsupport.StandIn;
import testsupport.TestProject;

import webApp.Starter;

/**
 * A project in the test workspace, the Peripheral routes as RoutesVerticle registers them (read from its source,
 * without the licence gate), a local page with the step route for headless Chromium, and the stand-in model.
 */
public final class PeripheralFixture extends ExternalResource {

    /**
     * Served at /page when browser is set; the heading Welcome is what the live-run tests check
     * for.
     */
    static final String PAGE = "<html><head><title>Shop</title></head><body><h1>Welcome</h1></body></html>";

    /** A Peripheral route of RoutesVerticle: method, path, and its handler chain ((blocking)Handler(Owner::method)). */
    private static final Pattern ROUTE = Pattern.compile(
            "\\.(get|post|put|delete)\\(\"(/api/peripheral/[^\"]*)\"\\)((?:\\s*\\.(?:blockingHandler|handler)\\(\\w+::\\w+\\))+);");
    /**
     * Applied to group 3 of ROUTE: group 1 tells handler from blockingHandler, group 2 is the
     * owner class name and group 3 the static method name.
     */
    private static final Pattern HANDLER = Pattern.compile("\\.(blockingHandler|handler)\\((\\w+)::(\\w+)\\)");
    /**
     * Only handlers of these three classes are wired, so a route can get fewer handlers here than
     * it has in the verticle.
     */
    private static final Map<String, Class<?>> OWNERS = Map.of("PeripheralRoutes", PeripheralRoutes.class,
            "InputRoutes", InputRoutes.class, "ActionSetRoutes", ActionSetRoutes.class);

    private final String name;
    private final boolean browser;
    private final boolean withModel;
    /**
     * Package-visible and set in before, so the test classes can read the project id, the harness
     * port and the model.
     */
    String project;
    RouteHarness harness;
    StandIn model;

    /** A project named {@code name} served by the routes; {@code browser}: with the page and the step route. */
    PeripheralFixture(String name, boolean browser, boolean withModel) {
        this.name = name;
        this.browser = browser;
        this.withModel = withModel;
    }

    @Override
    protected void before() throws Throwable {
        // Reset to an empty object first, so no configuration left by an earlier class carries
        // over.
        Starter.config = new JsonObject();
        project = TestProject.create(name).id();
        // The project must exist before the model is set up, because model writes its settings
        // below the project root.
        harness = harness(browser);
        if (withModel) model = model(project);
    }

    @Override
    protected void after() {
        // model is null when withModel is false; failures are wrapped because after cannot throw
        // checked exceptions.
        try {
            if (model != null) model.close();
            harness.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Path root() {
        return PeripheralStorage.projectRoot(project);
    }

    /** The Peripheral routes; with {@code browser} also GET /page and PUT /api/v2/action, whose port JOSF calls. */
    private static RouteHarness harness(boolean browser) throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root; a missing file fails before.
        String verticle = Files.readString(Paths.get("src/main/java/webApp/veriticles/RoutesVerticle.java"));
        RouteHarness harness = new RouteHarness(router -> {
            if (browser) {
                router.get("/page").handler(RouteHarness.page(PAGE));
                RouteHarness.actionRoute(router);
            }
            // Each match gives one route, e.g.
            // .post("/api/peripheral/x").blockingHandler(Owner::m); becomes POST /api/peripheral/x
            // with one blocking handler. Only get, post, put and delete with a literal path under
            // /api/peripheral/ followed by a handler chain and a semicolon are picked up.
            for (Matcher route = ROUTE.matcher(verticle); route.find(); ) {
                // The method name is captured in lower case and upper-cased for
                // HttpMethod.valueOf, e.g. post becomes POST.
                Route registered = router.route(HttpMethod.valueOf(route.group(1).toUpperCase()), route.group(2));
                for (Matcher handler = HANDLER.matcher(route.group(3)); handler.find(); ) {
                    // RunAccess, the licence gate of the run routes, is left out.
                    if (!OWNERS.containsKey(handler.group(2))) continue;
                    // The method is looked up once while the router is built, so a missing handler
                    // fails setup instead of a request.
                    Method method = handler(OWNERS.get(handler.group(2)), handler.group(3));
                    Handler<RoutingContext> call = ctx -> {
                        try {
                            // The handler is invoked as static; an exception it throws arrives
                            // wrapped in InvocationTargetException, so the context fails with the
                            // wrapper rather than the original exception.
                            method.invoke(null, ctx);
                        } catch (ReflectiveOperationException e) {
                            ctx.fail(e);
                        }
                    };
                    // Keeps each handler's kind and the chain's order as the verticle declares
                    // them.
                    if (handler.group(1).equals("handler")) registered.handler(call); else registered.blockingHandler(call);
                }
            }
        });
        // The port is known only once the harness runs; it points JOSF's calls at this harness's
        // own action route.
        if (browser) Starter.josfPort = harness.port();
        return harness;
    }

    private static Method handler(Class<?> owner, String name) {
        try {
            // Finds only a public method whose single parameter is a RoutingContext.
            return owner.getMethod(name, RoutingContext.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a request of the project (a path below /api/peripheral), checks the status, answers the JSON (an array under "list"). */
    JsonObject send(String method, String path, Object body, int status) throws Exception {
        // Paths that start with /api/ go out unchanged, others get the prefix, e.g. /test-cases
        // becomes /api/peripheral/test-cases; a null body sends none.
        HttpResponse<String> response = harness.send(method, (path.startsWith("/api/") ? "" : "/api/peripheral") + path,
                body == null ? null : body.toString(),
                "project-id", project, "content-type", "application/json");
        // The message carries the server's answer, so a wrong status shows why.
        assertEquals(method + " " + path + ": " + response.body(), status, response.statusCode());
        String text = response.body().strip();
        // An array answer is wrapped, e.g. ["shop"] becomes {"list":["shop"]}; anything else must
        // parse as a JSON object.
        return text.startsWith("[") ? new JsonObject().put("list", new JsonArray(text)) : new JsonObject(text);
    }

    /** Starts the stand-in model (stubs/ModelServer.java) and makes it the project's only AI setting. */
    private static StandIn model(String projectId) throws Exception {
        StandIn model = StandIn.start("ModelServer");
        // The settings folder is created first, because a fresh project may not have it.
        Path settings = Files.createDirectories(PeripheralStorage.projectRoot(projectId).resolve("settings"));
        Files.writeString(settings.resolve("ai-settings.json"), new JsonObject().put("defaultId", "stub")
                .put("settings", new JsonArray().add(new JsonObject().put("id", "stub").put("platform", "local_ollama")
                        .put("modelName", "stub").put("connectionString", model.url()))).encode());
        return model;
    }
}
