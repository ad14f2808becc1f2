package nl.sellavik.receivePorts.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import josf.storage.workspace.WorkspaceController;

import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.StandIn;
import webApp.Starter;

public class TelemetryRoutesTest {

    @Test
    public void configIsReadAndUpdatedAndStartEventReachesIngest() throws Exception {
        // Both are closed by try-with-resources, in reverse order of opening.
        try (StandIn ingest = StandIn.start("TelemetryIngest"); RouteHarness harness = new RouteHarness(router -> {
            router.get("/api/telemetry/config").handler(TelemetryRoutes::getTelemetryConfig);
            router.post("/api/telemetry/config").handler(TelemetryRoutes::updateTelemetryConfig);
        })) {
            Starter.config = new JsonObject().put("telemetryUrl", ingest.url() + "/telemetry/");

            harness.send("POST", "/api/telemetry/config", "{\"enabled\":false}");
            // Disabling is stored in the workspace model, not only held by the route.
            assertFalse(new WorkspaceController().getTelemetryModel().isEnabled());
            assertFalse(new JsonObject(harness.send("GET", "/api/telemetry/config", null).body()).getBoolean("enabled"));

            assertEquals(200, harness.send("POST", "/api/telemetry/config", "{\"enabled\":true}").statusCode());
            JsonObject config = new JsonObject(harness.send("GET", "/api/telemetry/config", null).body());
            assertTrue(config.getBoolean("enabled"));
            // The connection string is Base64; once decoded, it must end with the ingestion
            // endpoint taken from telemetryUrl.
            assertTrue(new String(java.util.Base64.getDecoder().decode(config.getString("connectionString")))
                    .endsWith("IngestionEndpoint=" + ingest.url() + "/telemetry/"));

            String received = "";
            HttpClient client = HttpClient.newHttpClient();
            for (int i = 0; i < 60 && !received.contains("josf_core_started"); i++) {
                Thread.sleep(1000);
                received = client.send(HttpRequest.newBuilder(URI.create(ingest.url() + "/")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
            }
            assertTrue(received, received.contains("josf_core_started"));
            // Leaves telemetry off for whatever runs next.
            harness.send("POST", "/api/telemetry/config", "{\"enabled\":false}");
        }
    }
}
