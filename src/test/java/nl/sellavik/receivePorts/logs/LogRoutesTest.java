/*
 * Writes a temporary file into the log directory, serves it through LogRoutes on a throwaway
 * RouteHarness, and deletes it afterwards whatever the outcome. Covers the listing, reading a
 * single log, and refusing a path that escapes the directory.
 */
package nl.sellavik.receivePorts.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import testsupport.RouteHarness;

public class LogRoutesTest {

    @Test
    public void listsLogsAndAnswersOne() throws Exception {
        // The directory comes from the josf.log.dir system property, or is "logs" relative to the
        // working directory.
        Path log = Paths.get(System.getProperty("josf.log.dir", "logs")).resolve("log-routes-test.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, "first line\nsecond line");
        try (RouteHarness harness = new RouteHarness(router -> {
            router.get("/api/logs").handler(LogRoutes::getAllLogPaths);
            router.get("/api/logs/:path").handler(LogRoutes::getLogging);
        })) {
            assertTrue(new JsonArray(harness.send("GET", "/api/logs", null).body()).contains("log-routes-test.log"));

            JsonObject one = new JsonObject(harness.send("GET", "/api/logs/log-routes-test.log", null).body());
            assertEquals(log.toAbsolutePath().normalize().toString(), one.getString("filePath"));
            // Lines come back joined with the platform line separator, not the file's own "\n".
            assertEquals("first line" + System.lineSeparator() + "second line", one.getString("logs"));

            // The encoded "../" stays inside one :path segment and must be refused with 400
            // instead of being read from outside the log directory.
            assertEquals(400, harness.send("GET", "/api/logs/..%2Fpom.xml", null).statusCode());
        } finally {
            Files.delete(log);
        }
    }
}
