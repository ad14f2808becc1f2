package testsupport;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import nl.sellavik.receivePorts.ActionRoutes;

/**
 * Serves route handlers on a free local port, registered on a Router as RoutesVerticle does, and sends requests to them.
 */
public class RouteHarness implements AutoCloseable {

    private final Vertx vertx = Vertx.vertx();
    private final HttpServer server;
    private final HttpClient client = HttpClient.newHttpClient();

    public RouteHarness(Consumer<Router> routes) throws Exception {
        Router router = Router.router(vertx);
        router.route().handler(BodyHandler.create().setBodyLimit(-1));
        routes.accept(router);
        server = vertx.createHttpServer().requestHandler(router).listen(0).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    /** A handler that answers the page as text/html: the local page a browser test opens. */
    public static Handler<RoutingContext> page(String html) {
        return ctx -> ctx.response().putHeader("content-type", "text/html").end(html);
    }

    /** PUT /api/v2/action as RoutesVerticle registers it, on a shared worker executor the route holds. */
    public static void actionRoute(Router router) {
        WorkerExecutor[] executor = new WorkerExecutor[1];
        router.put("/api/v2/action").handler(ctx -> {
            synchronized (executor) {
                if (executor[0] == null) executor[0] = ctx.vertx().createSharedWorkerExecutor("action-executor");
            }
            ActionRoutes.execute(ctx, executor[0]);
        });
    }

    public Vertx vertx() {
        return vertx;
    }

    public int port() {
        return server.actualPort();
    }

    /** Sends a request (body may be null) with optional header pairs, and answers the response. */
    public HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path))
                .timeout(Duration.ofSeconds(120))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i + 1 < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }
}
