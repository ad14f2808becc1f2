/*
 * Checks that the season image route passes on an image from the host named by seasonImagesUrl in
 * Starter.config, using a local server started through StandIn. The request goes to the harness,
 * which gets winter-8x4.png from that host and answers with its bytes and content type.
 */
package nl.sellavik.receivePorts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.Test;

import testsupport.RouteHarness;
import testsupport.StandIn;
import webApp.Starter;

public class SeasonImagesRoutesTest {

    @Test
    public void passesSeasonImageOnFromConfiguredHost() throws Exception {
        try (StandIn images = StandIn.start("SeasonImages"); RouteHarness harness = new RouteHarness(router -> router.get("/api/season-images/:imageName").handler(SeasonImagesRoutes::getImages))) {
            Starter.config = new JsonObject().put("seasonImagesUrl", images.url() + "/seasonal-images/");

            // The body is read as bytes, not text, and its first four bytes are compared with the
            // PNG file signature, so the image arrives with its content type and its start
            // unchanged.
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + harness.port() + "/api/season-images/winter-8x4.png")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, response.statusCode());
            assertEquals("image/png", response.headers().firstValue("content-type").orElse(""));
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(response.body(), 4));
        }
    }
}
