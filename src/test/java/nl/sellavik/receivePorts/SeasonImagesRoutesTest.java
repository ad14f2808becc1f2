package nl.sellavik.receivePorts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import testsupport.RouteHarness;
import webApp.Starter;

public class SeasonImagesRoutesTest {

    @Test
    public void passesSeasonImageOnFromConfiguredHost() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process images = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SeasonImages.java", String.valueOf(port)).redirectErrorStream(true).start();
        try (RouteHarness harness = new RouteHarness(router -> router.get("/api/season-images/:imageName").handler(SeasonImagesRoutes::getImages))) {
            new BufferedReader(new InputStreamReader(images.getInputStream())).readLine();
            Starter.config = new JsonObject().put("seasonImagesUrl", "http://127.0.0.1:" + port + "/seasonal-images/");

            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + harness.port() + "/api/season-images/winter-8x4.png")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, response.statusCode());
            assertEquals("image/png", response.headers().firstValue("content-type").orElse(""));
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(response.body(), 4));
        } finally {
            images.destroy();
        }
    }
}
