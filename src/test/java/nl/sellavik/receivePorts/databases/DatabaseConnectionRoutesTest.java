/*
 * Exercises the database routes and DatabaseConfigurationController end to end against live local
 * PostgreSQL and MariaDB servers, all through one RouteHarness registered once for the class.
 * Every request carries the project-id header of a project created in start. Queries resolve
 * ${...} placeholders from a shared TestContext whose buffer is filled before any route runs.
 * Stored configurations and test cases land under the project's location on disk, which some tests
 * read or write directly to check or seed what the routes see. connectionStringIsBuiltPerKind
 * needs no server and checks DatabaseFactory alone.
 */
package nl.sellavik.receivePorts.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import josf.test.TestContext;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/**
 * Database configurations and queries against the local PostgreSQL (127.0.0.1:5432, user postgres,
 * db test) and MariaDB (127.0.0.1:3306, user root, db test) servers.
 */
public class DatabaseConnectionRoutesTest {

    /**
     * Shared by every test; created in start and closed in stop.
     */
    static RouteHarness http;
    static String project;
    static Path location;
    /**
     * Supplies placeholder values through its buffers; its id is passed as contextId in request
     * bodies.
     */
    static TestContext ctx;

    @BeforeClass
    public static void start() throws Exception {
        // Replaced so that settings left by other test classes in the same JVM do not carry over.
        Starter.config = new JsonObject();
        TestProject created = TestProject.create("databases");
        project = created.id();
        location = created.location();
        // Bound to the new project; it is removed from Starter.contextMap in stop so it does not
        // outlive the class.
        ctx = TestProject.context(project);
        // This is the buffer that the ${name} queries below read back.
        ctx.addBuffer("name", "Ann");

        // blockingHandler runs each handler on a worker thread, so JDBC calls and file access do
        // not stall the event loop.
        http = new RouteHarness(router -> {
            router.post("/api/database-modelling/test-connection").blockingHandler(DatabaseConnectionRoutes::testConnection);
            router.get("/api/database-modelling/databases").blockingHandler(DatabaseConnectionRoutes::getDatabases);
            router.post("/api/database-modelling/:databaseId/query/execute").blockingHandler(DatabaseConnectionRoutes::sendQuery);
            router.get("/api/database-modelling/query-usage/:id").blockingHandler(DatabaseConfigurationController::collectQueryUsage);
            // Adds the shared PUT /api/v2/action route used by
            // databaseStepRunsTheStoredQueryWithAVariable.
            RouteHarness.actionRoute(router);
            router.post("/api/database-configuration/").blockingHandler(DatabaseConfigurationController::create);
            router.get("/api/database-configuration/:id").blockingHandler(DatabaseConfigurationController::read);
            router.put("/api/database-configuration/rename").blockingHandler(DatabaseConfigurationController::rename);
            // :path is a single URL segment, so a nested folder must arrive with its slash
            // encoded, as in the duplicate call below.
            router.post("/api/database-configuration/duplicate/:path/:title").blockingHandler(DatabaseConfigurationController::duplicate);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
        Starter.contextMap.remove(ctx.getId());
    }

    /**
     * Returns connection settings for the local PostgreSQL server as a fresh object on each call,
     * so tests may add id, path or queries without affecting each other.
     */
    static JsonObject postgres() {
        return new JsonObject().put("displayName", "pg").put("databaseType", "postgresql").put("host", "127.0.0.1")
                .put("databaseName", "test").put("username", "postgres").put("password", "");
    }

    /**
     * Same shape for MariaDB; no port is given, so the kind's default applies, as
     * connectionStringIsBuiltPerKind shows for PostgreSQL.
     */
    static JsonObject mariadb() {
        return new JsonObject().put("displayName", "maria").put("databaseType", "mariadb").put("host", "127.0.0.1")
                .put("databaseName", "test").put("username", "root").put("password", "");
    }

    /**
     * A null body sends no body; every request is scoped to the test project through the
     * project-id header.
     */
    static HttpResponse<String> send(String method, String path, JsonObject body) throws Exception {
        return http.send(method, path, body == null ? null : body.encode(), "project-id", project);
    }

    @Test
    public void connectionsToPostgresAndMariadbAreTestedAndTheKindsListed() throws Exception {
        // test-connection takes the configuration inline under dbConfig rather than by a stored
        // id.
        HttpResponse<String> pg = send("POST", "/api/database-modelling/test-connection", new JsonObject().put("dbConfig", postgres().put("id", "pg1")).put("contextId", ctx.getId()));
        assertEquals(pg.body(), 200, pg.statusCode());
        // The body is a JSON string whose content is itself a JSON array, so it is decoded twice.
        // The first row holds 1 under "?column?", the name PostgreSQL gives an unnamed select
        // expression.
        assertEquals(1, (int) new JsonArray((String) Json.decodeValue(pg.body())).getJsonObject(0).getInteger("?column?"));
        HttpResponse<String> maria = send("POST", "/api/database-modelling/test-connection", new JsonObject().put("dbConfig", mariadb().put("id", "m1")).put("contextId", ctx.getId()));
        // For MariaDB only the 200 status is checked.
        assertEquals(maria.body(), 200, maria.statusCode());
        JsonArray kinds = new JsonArray(send("GET", "/api/database-modelling/databases", null).body());
        // The kinds come back as key/value pairs in this order, and the JsonArray comparison is
        // order-sensitive.
        assertEquals(new JsonArray().add(new JsonObject().put("key", "postgresql").put("value", "PostgreSQL"))
                .add(new JsonObject().put("key", "mariadb").put("value", "MariaDB")), kinds);
    }

    @Test
    public void storedQueriesRunWithBuffersAndFailuresAnswer400() throws Exception {
        // The query has no queryId; the create route assigns one.
        JsonObject query = new JsonObject().put("title", "who").put("executionString", "SELECT 'x' AS who");
        // Creating with path "shared" stores the configuration under that folder and assigns ids
        // to the configuration and to each query.
        JsonObject created = new JsonObject(send("POST", "/api/database-configuration/", postgres().put("path", "shared")
                .put("queries", new JsonArray().add(query))).body());
        String id = created.getString("id");
        assertTrue(Files.exists(location.resolve("databases/shared/" + id + "/database.json")));
        // Reading back must return the same queryId that the create answer gave, so query ids are
        // stored and not regenerated on read.
        String queryId = new JsonObject(send("GET", "/api/database-configuration/" + id, null).body()).getJsonArray("queries").getJsonObject(0).getString("queryId");
        assertEquals(created.getJsonArray("queries").getJsonObject(0).getString("queryId"), queryId);
        // rename addresses the configuration by folder plus id and sets its displayName to name.
        send("PUT", "/api/database-configuration/rename", new JsonObject().put("path", "shared/" + id).put("name", "pg2"));
        assertEquals("pg2", new JsonObject(send("GET", "/api/database-configuration/" + id, null).body()).getString("displayName"));
        // %2F keeps "shared/<id>" inside the single :path segment; pg3 is the title given to the
        // copy.
        JsonObject copy = new JsonObject(send("POST", "/api/database-configuration/duplicate/shared%2F" + id + "/pg3", null).body());
        // A duplicate gets fresh query ids, so usages of the source query are not attributed to
        // the copy.
        assertNotEquals(queryId, copy.getJsonArray("queries").getJsonObject(0).getString("queryId"));

        // The statement is sent inline. ${name} is replaced from ctx's buffer before execution, so
        // the row's who column holds the buffered value.
        HttpResponse<String> ran = send("POST", "/api/database-modelling/" + id + "/query/execute", new JsonObject().put("contextId", ctx.getId())
                .put("databaseQuery", new JsonObject().put("executionString", "SELECT '${name}' AS who")));
        assertEquals(200, ran.statusCode());
        assertEquals("Ann", new JsonArray(ran.body()).getJsonObject(0).getString("who"));

        HttpResponse<String> failed = send("POST", "/api/database-modelling/" + id + "/query/execute", new JsonObject().put("contextId", ctx.getId())
                .put("databaseQuery", new JsonObject().put("executionString", "SELECT * FROM no_such_table")));
        // A failing statement answers 400 with a fixed prefix followed by the database's error
        // text, which names the missing table.
        assertEquals(400, failed.statusCode());
        assertTrue(failed.body(), failed.body().startsWith("An error occurred during query execution: ") && failed.body().contains("no_such_table"));

        // a stored step that runs the query is found as a usage
        Path testCase = location.resolve("traditional/case1/test-case.json");
        // The test case is written straight to disk, so query-usage must find it by reading the
        // project's stored test cases.
        Files.createDirectories(testCase.getParent());
        Files.writeString(testCase, new JsonObject().put("title", "uses it").put("steps", new JsonArray()
                .add(new JsonObject().put("databaseAction", new JsonObject().put("databaseId", id).put("queryId", queryId)))).encode());
        JsonArray usages = new JsonArray(send("GET", "/api/database-modelling/query-usage/" + queryId, null).body());
        // Each usage names the file relative to the project root, together with the test case
        // title.
        assertEquals(new JsonArray().add(new JsonObject().put("file", "traditional/case1/test-case.json").put("title", "uses it")), usages);
    }

    @Test
    public void databaseStepRunsTheStoredQueryWithAVariable() throws Exception {
        // These queries carry explicit queryIds, which the step below refers to as "q1" and "q2".
        JsonObject query = new JsonObject().put("queryId", "q1").put("executionString", "SELECT '${name}' AS who");
        JsonObject failing = new JsonObject().put("queryId", "q2").put("executionString", "SELECT nothing FROM no_such_table");
        // Stored without a path, against MariaDB, so the step path is checked on the second kind
        // as well.
        String id = new JsonObject(send("POST", "/api/database-configuration/", mariadb().put("queries", new JsonArray().add(query).add(failing))).body()).getString("id");
        JsonObject step = new JsonObject().put("contextId", ctx.getId()).put("databaseAction", new JsonObject().put("databaseId", id).put("queryId", "q1"));
        // The step runs through the general action route, which looks the query up by databaseId
        // and queryId.
        JsonObject ran = new JsonObject(send("PUT", "/api/v2/action", step).body());
        // A successful query step reports INFO rather than PASS.
        assertEquals(ran.encode(), "INFO", ran.getString("result"));
        assertEquals("[{\"who\":\"Ann\"}]", ran.getJsonObject("databaseAction").getJsonObject("queryResult").getString("response"));
        // The same response is also appended to the context's query responses, so the last entry
        // belongs to this step.
        assertEquals("[{\"who\":\"Ann\"}]", ctx.getQueryResponses().get(ctx.getQueryResponses().size() - 1).response);

        // The same step object is reused, now pointing at the failing query.
        step.getJsonObject("databaseAction").put("queryId", "q2");
        JsonObject failed = new JsonObject(send("PUT", "/api/v2/action", step).body());
        assertEquals("ERROR", failed.getString("result"));
        // A failed query step comes back as result ERROR with a message quoting the statement,
        // inside a normal answer rather than an HTTP error.
        assertTrue(failed.getString("message"), failed.getString("message").startsWith("Please check your query('SELECT nothing FROM no_such_table') syntax: "));
    }

    @Test
    public void connectionStringIsBuiltPerKind() {
        DatabaseConfiguration configuration = new DatabaseConfiguration();
        configuration.setHost("db.local");
        configuration.setDatabaseName("shop");
        // No port is set, so PostgreSQL's default 5432 is filled in.
        assertEquals("jdbc:postgresql://db.local:5432/shop", DatabaseFactory.getDatabaseInfo("postgresql").getConnectionString(configuration));
        // An explicit port replaces the default for the kind used next.
        configuration.setPort(3307);
        // Kind lookup ignores case: "MariaDB" and "mariadb" resolve to the same info.
        assertEquals("jdbc:mariadb://db.local:3307/shop", DatabaseFactory.getDatabaseInfo("MariaDB").getConnectionString(configuration));
        assertEquals("org.mariadb.jdbc.Driver", DatabaseFactory.getDatabaseInfo("mariadb").getDriverClass());
    }
}
