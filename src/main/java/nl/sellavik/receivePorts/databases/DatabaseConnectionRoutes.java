/*
 * Vert.x route handlers that test a database configuration, run a query against a stored
 * configuration and list the supported database types. Both query routes look up a TestContext in
 * Starter.contextMap by the body's contextId and obtain an SQLClient through
 * TestContextController. They then pass a DatabaseQuery to executeQuery, whose CompletableFuture
 * completes from the client's async callback and is handled to write the HTTP response. An empty
 * result is signalled by an empty string, which testConnection treats as failure and sendQuery as
 * 204.
 */
package nl.sellavik.receivePorts.databases;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;
import nl.sellavik.models.databases.DatabaseInformation;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.receivePorts.databases.databaseExceptions.QueryExecutionException;
import nl.sellavik.test.TestContextController;

import webApp.Starter;

public class DatabaseConnectionRoutes {

    private static Logger LOG = Logger.getLogger(DatabaseConnectionRoutes.class.getName());


    /**
     * Completes with the rows encoded as a JSON array string, or with "" when there are no rows or
     * no result set. A failed query completes with QueryExecutionException, while an exception
     * thrown on submission completes with a RuntimeException, which lets sendQuery choose 400 or
     * 500.
     */
    public static CompletableFuture<String> executeQuery(SQLClient client, DatabaseQuery query) {
        CompletableFuture<String> futureResult = new CompletableFuture<>();
        try {
            client.query(query.getExecutionString(), result -> {
                if (result.succeeded()) {
                    List<JsonObject> rows = new ArrayList<>();

                    if(result.result() != null) {
                        rows = result.result().getRows();
                    }
                    if (!rows.isEmpty()) {
                        futureResult.complete(Json.encode(rows));
                    } else {
                        futureResult.complete("");
                    }
                } else {
                    Throwable throwable = result.cause();
                    LOG.error(result.cause());
                    futureResult.completeExceptionally(new QueryExecutionException(throwable.getMessage()));
                }
            });
        } catch (Exception e) {
            LOG.error(e);
            String errorMessage = "Unknown error: " + e.getMessage();
            futureResult.completeExceptionally(new RuntimeException(errorMessage));
        }
        return futureResult;
    }

    /**
     * Builds a client from the posted dbConfig, runs the connection query of that database type,
     * and answers 200 only if at least one row came back; errors and empty results both give 500.
     * The client is closed once the future completes.
     */
    public static void testConnection(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();

        try {
            JsonObject config = request.getJsonObject("dbConfig");
            DatabaseConfiguration dbConfig = ObjectMapper.getMapper().readValue(config.encode(), DatabaseConfiguration.class);
            //read context id
            TestContext ctx = Starter.contextMap.get(request.getString("contextId"));
            TestContextController ctxCtrl = new TestContextController(ctx);

            Vertx vertx = routingContext.vertx();

            String testQueryString ="";
            DatabaseInformation dbInfo = DatabaseFactory.getDatabaseInfo(dbConfig.getDatabaseType());
            testQueryString= dbInfo.getConnectionQuery();

            DatabaseQuery testQuery = new DatabaseQuery("", "", "", testQueryString);

            //discard connection if exists
            ctxCtrl.discardSqlClient(dbConfig.getId());
            SQLClient client = ctxCtrl.createSqlClient(vertx, dbConfig);

            CompletableFuture<String> futureResult = executeQuery(client, testQuery);
            futureResult.handle((result, exception) -> {
                client.close();
                HttpServerResponse response = routingContext.response();
                if (exception != null) {
                    LOG.error(exception.getMessage());
                    response.setStatusCode(500).end("Connection failed: " + exception.getMessage());
                } else if (result != null && !result.isEmpty()) {
                    // result is already JSON text, so encodePrettily sends it as one quoted JSON
                    // string, not as an array.
                    response.setStatusCode(200).end(Json.encodePrettily(result));
                } else {
                    response.setStatusCode(500).end("Connection failed");
                }
                return null;
            });

        } catch (Exception e) {
            LOG.error(e);
            HttpServerResponse response = routingContext.response();
            response.setStatusCode(500).end("Connection failed: " + e.getMessage());
        }
    }

    /**
     * Runs a query with the stored configuration named by the databaseId path parameter, using the
     * context's client. The posted query JSON goes through ActionRoutes.translateBuffers with the
     * context before it is parsed into a DatabaseQuery.
     */
    public static void sendQuery(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String dbConfigId = routingContext.request().getParam("databaseId");

        //read context id
        TestContext ctx = Starter.contextMap.get(request.getString("contextId"));
        TestContextController ctxCtrl = new TestContextController(ctx);
        Vertx vertx = routingContext.vertx();

        try {
            DatabaseConfiguration dbConfig = DatabaseConfigurationController.read(projectId, dbConfigId);

            SQLClient client = ctxCtrl.getSqlClient(vertx, dbConfig);

            String rawTranslatedQuery = ActionRoutes.translateBuffers(request.getJsonObject("databaseQuery").toString(),ctx);

            DatabaseQuery query = ObjectMapper.getMapper().readValue(rawTranslatedQuery, DatabaseQuery.class);
            CompletableFuture<String> futureResult = executeQuery(client, query);

            HttpServerResponse response = routingContext.response();
            // QueryExecutionException maps to 400, other failures to a logged 500, no rows to 204,
            // and rows to 200, with the JSON text parsed back into an array so it can be
            // pretty-printed.
            futureResult.handle((result, throwable) -> {
                if (throwable != null) {
                    if(throwable instanceof QueryExecutionException)
                        response.setStatusCode(400).end("An error occurred during query execution: " + throwable.getMessage());
                    else {
                        LOG.error(throwable);
                        response.setStatusCode(500).end("An error occurred during query execution: " + throwable.getMessage());
                    }
                } else if (result == null || result.isEmpty()) {
                    response.setStatusCode(204).end("No results were returned by the query.");
                } else {
                    response.setStatusCode(200).end(new JsonArray(result).encodePrettily());
                }
                return null;
            });

        } catch (Exception exc) {
            LOG.error(exc.getMessage());
            HttpServerResponse response = routingContext.response();
            response.setStatusCode(400).end("An error occurred during query execution" + exc.getMessage());
        }
    }

    /**
     * Returns DatabaseFactory's list of supported databases as JSON.
     */
    public static void getDatabases(RoutingContext routingContext) {
        JsonArray keyValuePairs = DatabaseFactory.getSupportedDatabases();
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        response.end(Json.encodePrettily(keyValuePairs));
    }
}
