/*
 * Lazily creates and caches a test context's browser session and JDBC clients. getWebAUT starts a
 * WebDriver only while the context holds no WebAUT, running the before and after hooks around the
 * start and firing a one-shot listener registered by context id. Every call then returns the last
 * WebAUT in the context's list. getSqlClient reuses a client from the context's map keyed by
 * database id, or builds one through createSqlClient and stores it there. discardSqlClient closes
 * a client and removes it from that map.
 */
package nl.sellavik.test;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.SQLClient;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import josf.action.web.WebAUT;
import josf.hooks.HooksController;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;
import nl.sellavik.models.databases.DatabaseInformation;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.test.driver.web.Remote;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

import webApp.Starter;

public class TestContextController {

    /**
     * Static and shared by all instances, keyed by context id; registering the same id again
     * replaces the earlier listener.
     */
    private static final Map<String, Consumer<WebAUT>> WEB_AUT_STARTED = new ConcurrentHashMap<>();

    public static void onWebAutStarted(String contextId, Consumer<WebAUT> listener) {
        WEB_AUT_STARTED.put(contextId, listener);
    }

    public static void removeWebAutStarted(String contextId) {
        if (contextId != null) {
            WEB_AUT_STARTED.remove(contextId);
        }
    }

    private TestContext ctx;

    private Logger log = Logger.getLogger(TestContextController.class);

    public TestContextController(TestContext ctx) {
        this.ctx = ctx;
    }

    public WebAUT getWebAUT() throws IOException, ApplicationUnderTestException {

        if (ctx == null) {
            throw new ApplicationUnderTestException("Context not started");
        }
        if (ctx.getWebAUTList().isEmpty()) {
            HooksController.runBeforeWebDriverStartsHooks(ctx);
            // Placeholders in the base URL are translated against the context before validation,
            // and a result that fails isValidUrl becomes about:blank.
            String baseUrl = ActionRoutes.translateBuffers(ctx.getPreferences().baseUrl, ctx);
            if (!isValidUrl(baseUrl)) {
                baseUrl = "about:blank";
            }
            Remote remote = new Remote(ctx);
            boolean downloadDrivers = ctx.getPreferences().webAUTPreferences.downloadDrivers;
            WebDriver driver = remote.getDriver(downloadDrivers);

            try {
                WebAUT newWebAUT = new WebAUT(driver, baseUrl);
                ctx.addWebAut(newWebAUT);
            } catch (WebDriverException exc) {
                // The driver is quit before rethrowing so a failed WebAUT construction does not
                // leave a browser running; connection-refused errors are wrapped with a base URL
                // hint, others rethrown unchanged.
                driver.quit();
                if (exc.getMessage().contains("ERR_CONNECTION_REFUSED")) {
                    throw new ApplicationUnderTestException("Please check your base URL as it could be malformed.", exc);
                }
                throw exc;
            }
            HooksController.runAfterWebDriverStartsHooks(ctx);
            Consumer<WebAUT> started;
            // Removing the listener on lookup makes it fire at most once per registration;
            // contexts without an id never fire one.
            started = ctx.getId() == null ? null : WEB_AUT_STARTED.remove(ctx.getId());
            if (started != null) {
                try {
                    // The last entry is the WebAUT just added by this call.
                    started.accept(ctx.getWebAUTList().get(ctx.getWebAUTList().size() - 1));
                } catch (Exception e) {
                    // A failing listener is only logged, so the browser is still returned.
                    log.warn("A listener on the browser start failed", e);
                }
            }
        }
        // With several WebAUTs in the context, the most recently added one is returned.
        int last = ctx.getWebAUTList().size() - 1;
        return ctx.getWebAUTList().get(last);
    }

    public SQLClient getSqlClient(Vertx vertx, DatabaseConfiguration dbConfig) throws ApplicationUnderTestException {
        // With a null context the client is null, and createSqlClient then throws "Context not
        // started" before the map on the next lines is touched.
        SQLClient client = ctx == null ? null : ctx.getSqlClient(dbConfig.getId());
        if (client == null) {
            client = createSqlClient(vertx, dbConfig);
            ctx.getDbClients().put(dbConfig.getId(), client);
        }
        return client;

    }

    /**
     * Create a SQL client to communicate with the database
     *
     * @param vertx    An instance of the vertx instance
     * @param dbConfig the database configuration
     * @return the created SQL client
     */
    public SQLClient createSqlClient(Vertx vertx, final DatabaseConfiguration dbConfig) throws ApplicationUnderTestException {
        final DatabaseInformation dbInfo = DatabaseFactory.getDatabaseInfo(dbConfig.getDatabaseType());
        if (ctx == null) {
            throw new ApplicationUnderTestException("Context not started");
        }
        String jdbcUrl;
        // An explicit JDBC URL takes precedence over one built from the database type's connection
        // string.
        if (dbConfig.getJdbcUrl() == null) {
            jdbcUrl = dbInfo.getConnectionString(dbConfig);
        } else {
            jdbcUrl = dbConfig.getJdbcUrl();
        }
        String translatedjdbcurl = ActionRoutes.translateBuffers(jdbcUrl, ctx);
        String username = ActionRoutes.translateBuffers(dbConfig.getUsername(), ctx);
        String password = ActionRoutes.translateBuffers(dbConfig.getPassword(), ctx);
        JsonObject config = new JsonObject()
                .put("url", translatedjdbcurl)
                .put("driver_class", dbInfo.getDriverClass())
                .put("user", username)
                .put("password", password)
                .put("checkoutTimeout", Starter.config.getInteger("database.timeout", 30 * 1000));
        // A new client is created on every call; only getSqlClient stores it in the context.
        return JDBCClient.create(vertx, config);
    }

    /**
     * the sql client will be closed and discarded from the context
     *
     * @param dbId a database client id.
     */
    public void discardSqlClient(String dbId) {
        if (ctx == null) {
            return;
        }
        // An unknown id removes nothing and closes nothing.
        SQLClient client = ctx.getDbClients().remove(dbId);
        if (client != null) {
            client.close();
        }
    }

    /**
     * A URL counts as valid only when it parses as a URI and converts to a URL; a relative one
     * such as "/home" is not absolute, so toURL throws and the method returns false, logging at
     * info.
     */
    private boolean isValidUrl(String url) {
        try {
            new URI(url).toURL();
            return true;
        } catch (Exception ignore) {
            log.info("URL invalid, using about:blank: " + ignore.getMessage());
            return false;
        }
    }

}
