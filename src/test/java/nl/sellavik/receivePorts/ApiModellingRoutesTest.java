/*
 * Stores API hosts, resources and requests through the api-modelling routes and sends them to an
 * echo server on a free local port. The echo server answers 201 with JSON describing what it
 * received, so tests can read back the method, URI, authorization and body. One shared TestContext
 * holds the buffer name=Ann Lee, which every modelled request uses through ${name}. The helpers
 * host and modelRequest build a host, a resource and a request through the same routes the tests
 * exercise. Every host is created in the same folder team, so the tests add to one project store.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import josf.model.KeyValuePair;
import josf.model.apiModelling.Host;
import josf.model.apiModelling.SendableRequest;
import josf.test.TestContext;

import nl.sellavik.receivePorts.api.ApiHostController;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.StandIn;
import testsupport.TestProject;
import webApp.Starter;

/** API modelling: hosts, resources and requests stored, sent to a local server, and the generators. */
public class ApiModellingRoutesTest {

    /**
     * Shared for the class: the route harness, the echo server, the project id and its folder on
     * disk, and the context whose buffers fill ${…} placeholders.
     */
    static RouteHarness http;
    static HttpServer api;
    static String project;
    static Path location;
    static TestContext ctx;

    @BeforeClass
    public static void start() throws Exception {
        Starter.config = new JsonObject();
        TestProject created = TestProject.create("apis");
        project = created.id();
        location = created.location();

        // the API under test: echoes what it received as JSON
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, raw URI, Authorization header and UTF-8 body back as JSON, always
        // with status 201 and the exact byte length.
        api.createContext("/", exchange -> {
            JsonObject echo = new JsonObject().put("method", exchange.getRequestMethod())
                    .put("uri", exchange.getRequestURI().toString())
                    .put("auth", exchange.getRequestHeaders().getFirst("Authorization"))
                    .put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = echo.encode().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        api.start();

        // A single context serves both send routes and the direct translation test. Buffers added
        // by one test stay visible to the others.
        ctx = TestProject.context(project);
        ctx.addBuffer("name", "Ann Lee");

        http = new RouteHarness(router -> {
            router.get("/api/api-modelling/host/path").blockingHandler(ApiHostController::getDirectoryStructure);
            router.get("/api/api-modelling/host/:id").blockingHandler(ApiHostController::read);
            // Unlike the other routes, delete is not a blocking handler. It hands moveToTrash a
            // shared worker executor with one thread.
            router.delete("/api/api-modelling/host/:path/:id").handler(rc -> ApiHostController.moveToTrash(rc, rc.vertx().createSharedWorkerExecutor("api-host-delete-executor", 1)));
            router.put("/api/api-modelling/host/raw-definition/:hostId").blockingHandler(ApiHostController::addRawDefinitionToHost);
            router.get("/api/api-modelling/host/definition/:hostId").blockingHandler(ApiHostController::getDefinitions);
            router.post("/api/api-modelling/host/add/host").blockingHandler(ApiHostController::create);
            router.post("/api/api-modelling/resource").blockingHandler(ResourceRoutes::create);
            router.put("/api/api-modelling/resource").blockingHandler(ResourceRoutes::update);
            router.get("/api/api-modelling/resource/:id/requests").blockingHandler(RequestRoutes::readAll);
            router.post("/api/api-modelling/request").blockingHandler(RequestRoutes::create);
            router.get("/api/api-modelling/v3/request").blockingHandler(RequestRoutes::readAllV3);
            RouteHarness.actionRoute(router);
            // The send route takes the context id from the path, and that context's buffers fill
            // the placeholders.
            router.post("/api/api-modelling/:ctxId/send").blockingHandler(ApiModellingRoutes::send);
            router.post("/api/api-modelling/parse-path/:path").blockingHandler(ApiModellingRoutes::pathParser);
            router.post("/api/api-modelling/generate/jsonpath").blockingHandler(ApiModellingRoutes::jsonPathGenerator);
            router.post("/api/api-modelling/generate/xpath").blockingHandler(ApiModellingRoutes::xPathGenerator);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
        api.stop(0);
        // Removes the shared context from Starter.contextMap by its id once the servers are
        // stopped.
        Starter.contextMap.remove(ctx.getId());
    }

    /**
     * Insists on HTTP 200, using the body as the failure message, and parses the answer as JSON.
     */
    static JsonObject post(String path, JsonObject body) throws Exception {
        HttpResponse<String> response = http.send("POST", path, body.encode(), "project-id", project);
        assertEquals(response.body(), 200, response.statusCode());
        return new JsonObject(response.body());
    }

    /**
     * Creates a host titled echo in folder team whose URL targets the given local port.
     */
    static JsonObject host(int port) throws Exception {
        return post("/api/api-modelling/host/add/host", new JsonObject().put("title", "echo").put("path", "team")
                .put("url", "http://127.0.0.1:" + port + "/"));
    }

    /**
     * Creates a POST resource /users/{id} under the host, then a request under it. The request has
     * path parameter id=7, query who=${name}, a JSON header, a body holding ${name} and the
     * non-ASCII Zürich, and bearer authorization with token t0k.
     */
    static JsonObject modelRequest(JsonObject host) throws Exception {
        JsonObject resource = post("/api/api-modelling/resource", new JsonObject().put("title", "users")
                .put("apiHostId", host.getString("id")).put("path", "/users/{id}").put("method", "POST"));
        return post("/api/api-modelling/request", new JsonObject().put("title", "add user")
                .put("apiResourceId", resource.getString("id"))
                .put("pathParameters", new JsonArray().add(new JsonObject().put("key", "id").put("value", "7")))
                .put("queryParameters", new JsonArray().add(new JsonObject().put("key", "who").put("value", "${name}")))
                .put("headers", new JsonArray().add(new JsonObject().put("key", "Content-Type").put("value", "application/json")))
                .put("body", "{\"name\": \"${name}\", \"city\": \"Zürich\"}")
                .put("authorization", new JsonObject().put("type", "BEARER").put("token", "t0k")));
    }

    @Test
    public void modelledRequestIsStoredAndSentWithTheContextBuffers() throws Exception {
        JsonObject host = host(api.getAddress().getPort());
        JsonObject request = modelRequest(host);
        // The resource id is known only through the request's apiResourceId.
        JsonObject resource = new JsonObject().put("id", request.getString("apiResourceId"));

        // stored and read back
        assertEquals("echo", new JsonObject(http.send("GET", "/api/api-modelling/host/" + host.getString("id"), null, "project-id", project).body()).getString("title"));
        // The folder tree lists team as the first child, taken from the host's path.
        JsonObject tree = new JsonObject(http.send("GET", "/api/api-modelling/host/path", null, "project-id", project).body());
        assertEquals("team", tree.getJsonArray("children").getJsonObject(0).getString("name"));
        JsonArray requests = new JsonObject(http.send("GET", "/api/api-modelling/resource/" + resource.getString("id") + "/requests", null, "project-id", project).body()).getJsonArray("requests");
        assertEquals(request.getString("id"), requests.getJsonObject(0).getString("id"));

        // sent
        JsonObject models = new JsonObject().put("host", host)
                .put("resource", new JsonObject().put("id", resource.getString("id")).put("path", "/users/{id}").put("method", "POST"))
                .put("request", request);
        JsonObject sent = post("/api/api-modelling/" + ctx.getId() + "/send", models);
        JsonObject response = sent.getJsonObject("response");
        assertEquals(201, (int) response.getInteger("statusCode"));
        assertEquals("HTTP/1.1 201 Created", response.getString("statusLine"));
        JsonObject echo = new JsonObject(response.getString("body"));
        assertEquals("POST", echo.getString("method"));
        // Traced: {id} becomes 7 and ${name} becomes Ann Lee, whose space is encoded as %20 in the
        // query.
        assertEquals("/users/7?who=Ann%20Lee", echo.getString("uri"));
        // Authorization type BEARER with token t0k is sent as "Bearer t0k".
        assertEquals("Bearer t0k", echo.getString("auth"));
        assertEquals("Ann Lee", new JsonObject(echo.getString("body")).getString("name"));
        // Zürich arrives intact, so the body is sent and read as UTF-8.
        assertEquals("Zürich", new JsonObject(echo.getString("body")).getString("city"));
        assertEquals("http://127.0.0.1:" + api.getAddress().getPort() + "/users/7?who=Ann%20Lee", sent.getJsonObject("sentRequest").getString("url"));
    }

    @Test
    public void apiStepSendsTheStoredRequestAndKeepsTheResponseOnTheContext() throws Exception {
        JsonObject request = modelRequest(host(api.getAddress().getPort()));
        // The action step names only the stored request id. The route loads the host and resource
        // itself.
        JsonObject step = new JsonObject().put("contextId", ctx.getId())
                .put("apiAction", new JsonObject().put("requestId", request.getString("id")).put("reuseAuthentication", true));
        HttpResponse<String> answer = http.send("PUT", "/api/v2/action", step.encode(), "project-id", project);
        assertEquals(answer.body(), 200, answer.statusCode());
        JsonObject ran = new JsonObject(answer.body());
        // A sent request counts as INFO, with the response's status line as the message.
        assertEquals("INFO", ran.getString("result"));
        assertEquals("HTTP/1.1 201 Created", ran.getString("message"));
        // Two levels of JSON: the response body is the echo, and its body field is the JSON that
        // was sent.
        assertEquals("Ann Lee", new JsonObject(new JsonObject(ran.getJsonObject("apiAction").getJsonObject("response").getString("body")).getString("body")).getString("name"));
        assertEquals(201, ctx.getApiResponse().response.statusCode);
    }

    @Test
    public void requestToAClosedPortAnswersTheSendError() throws Exception {
        // The host points at the port StandIn.freePort returns, and this test expects the
        // connection to fail.
        int closed = StandIn.freePort();
        JsonObject host = host(closed);
        JsonObject request = modelRequest(host);
        JsonObject models = new JsonObject().put("host", host)
                .put("resource", new JsonObject().put("path", "/users/{id}").put("method", "GET")).put("request", request);
        HttpResponse<String> response = http.send("POST", "/api/api-modelling/" + ctx.getId() + "/send", models.encode(), "project-id", project);
        assertEquals(500, response.statusCode());
        // The send error is answered as 500, with an errorMessage starting with the connect
        // failure and port.
        assertTrue(response.body(), new JsonObject(response.body()).getString("errorMessage").startsWith("Unable to send the request: Connect to 127.0.0.1:" + closed));
    }

    @Test
    public void translationFillsBuffersInEveryPartAndBuildsTheUrl() {
        // Translation is called directly, with no HTTP route. The server buffer added here stays
        // on the shared context.
        Host host = new Host();
        host.url = "http://${server}/api/";
        ctx.addBuffer("server", "example.test:81");
        SendableRequest request = new SendableRequest();
        request.path = "/items/{item}";
        request.pathParameters = List.of(new KeyValuePair("item", "a/${name}"));
        request.queryParameters = List.of(new KeyValuePair("q", "${name}&x"));
        request.headers = List.of(new KeyValuePair("X-User", "${name}"));
        request.body = "{\"n\": \"${name}\"}";

        SendableRequest translated = ApiModellingRoutes.translateSendableRequestBuffers(host, request, ctx);
        // Traced: ${server} becomes example.test:81. The path value a/Ann Lee is encoded with its
        // slash as a%2FAnn%20Lee. The query value Ann Lee&x becomes Ann%20Lee%26x.
        assertEquals("http://example.test:81/api/items/a%2FAnn%20Lee?q=Ann%20Lee%26x", translated.url);
        // Headers and the body get buffer values without URL encoding.
        assertEquals("Ann Lee", translated.headers.get(0).value);
        assertEquals("{\"n\": \"Ann Lee\"}", translated.body);
        // The input request keeps its template path, so translation returns a separate request.
        assertEquals("/items/{item}", request.path);
    }

    @Test
    public void deletingAHostTrashesItsResourcesAndRequestsAndDefinitionsAreKept() throws Exception {
        // Port 1 is never contacted. This test only stores and deletes.
        JsonObject host = host(1);
        String id = host.getString("id");
        JsonObject request = modelRequest(host);
        // The raw definition is sent as plain text and read back unchanged from the definition
        // route.
        HttpResponse<String> stored = http.send("PUT", "/api/api-modelling/host/raw-definition/" + id, "openapi: 3.0.0\n", "project-id", project);
        assertEquals(200, stored.statusCode());
        JsonObject definitions = new JsonObject(http.send("GET", "/api/api-modelling/host/definition/" + id, null, "project-id", project).body());
        assertEquals("openapi: 3.0.0\n", definitions.getString("rawDefinition"));

        // The delete path carries the host's folder (team) and its id.
        HttpResponse<String> deleted = http.send("DELETE", "/api/api-modelling/host/team/" + id, null, "project-id", project);
        assertEquals(deleted.body(), 200, deleted.statusCode());
        // Trashing moves the host to hosts/trash/<id>/host.json and its resource to
        // resources/trash/<resourceId> under the project location.
        assertTrue(Files.exists(location.resolve("apis/hosts/trash/" + id + "/host.json")));
        assertTrue(Files.exists(location.resolve("apis/resources/trash/" + request.getString("apiResourceId"))));
        // Requests of a trashed host's resources drop out of the v3 request list.
        assertFalse(http.send("GET", "/api/api-modelling/v3/request", null, "project-id", project).body().contains(request.getString("id")));
        // Reading a trashed host gives 422.
        assertEquals(422, http.send("GET", "/api/api-modelling/host/" + id, null, "project-id", project).statusCode());
    }

    @Test
    public void generatorsListPathParametersJsonPathsAndXPaths() throws Exception {
        // The path parameter is the URL-encoded form of /users/{id}/orders?page=2. The parser
        // splits it into the path, the path parameter key id and the query pair page=2.
        JsonObject parsed = post("/api/api-modelling/parse-path/%2Fusers%2F%7Bid%7D%2Forders%3Fpage%3D2", new JsonObject());
        assertEquals("/users/{id}/orders", parsed.getString("path"));
        assertEquals("id", parsed.getJsonArray("pathParameters").getJsonObject(0).getString("key"));
        assertEquals(new JsonObject().put("key", "page").put("value", "2"), parsed.getJsonArray("queryParameters").getJsonObject(0));

        HttpResponse<String> json = http.send("POST", "/api/api-modelling/generate/jsonpath", "{\"user\": {\"name\": \"Ann\", \"tags\": [\"a\", \"b\"]}, \"ok\": true}");
        // Only leaf values are listed, with array positions as [0] and [1], and true keeps its
        // JSON boolean type.
        assertEquals(new JsonArray()
                .add(new JsonObject().put("path", "$.user.name").put("value", "Ann"))
                .add(new JsonObject().put("path", "$.user.tags[0]").put("value", "a"))
                .add(new JsonObject().put("path", "$.user.tags[1]").put("value", "b"))
                .add(new JsonObject().put("path", "$.ok").put("value", true)), new JsonArray(json.body()));

        HttpResponse<String> xml = http.send("POST", "/api/api-modelling/generate/xpath", "<?xml version=\"1.0\"?><order id=\"9\"><item>pen</item><item>ink</item></order>");
        // Attributes appear as @id and repeated sibling elements are numbered from 1.
        assertEquals(new JsonArray()
                .add(new JsonObject().put("path", "/order/@id").put("value", "9"))
                .add(new JsonObject().put("path", "/order/item[1]").put("value", "pen"))
                .add(new JsonObject().put("path", "/order/item[2]").put("value", "ink")), new JsonArray(xml.body()));

        // A body that is not valid JSON gives 422.
        assertEquals(422, http.send("POST", "/api/api-modelling/generate/jsonpath", "{not json").statusCode());
    }
}
