/*
 * Fetches a seasonal image by name from a configurable base URL and passes it to the browser,
 * unless the config turns season images off. A 200 from the remote host is returned as a PNG; any
 * other outcome gets an empty response.
 */
package nl.sellavik.receivePorts;

import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.client.WebClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import webApp.Starter;

public class SeasonImagesRoutes {

    private SeasonImagesRoutes() {}

    private static final Logger log = Logger.getLogger(SeasonImagesRoutes.class.getName());

    public static void getImages(final RoutingContext routingContext) {

        final var targetImage = routingContext.request().getParam("imageName");
        final var hubspotEndpoint = Starter.config.getString("seasonImagesUrl", "https://cdn.season.example/seasonal-images/");
        // URL-encoding keeps the name one path segment: "a b/c" becomes "a+b%2Fc".
        final String imageUrl = hubspotEndpoint + URLEncoder.encode(targetImage, StandardCharsets.UTF_8);

        // Season images can be turned off in the config.
        final var allowSeasonImages = Starter.config.getBoolean("allowSeasonImages", true);

        if (!allowSeasonImages) {
            routingContext.response().end();
            return;
        }

        // A new client is made per request and closed in the callback before answering.
        final var client = WebClient.create(routingContext.vertx());
        // Redirects are not followed, so a 3xx reply counts as a failure and gets an empty answer.
        client.getAbs(imageUrl)
            .followRedirects(false)
            .send(response -> {
                client.close();
                if (response.succeeded() && response.result().statusCode() == 200) {
                    routingContext.response()
                        .putHeader("content-type", "image/png")
                        .end(response.result().bodyAsBuffer());
                } else if (response.succeeded()) {
                    log.warning("Failed to get image: " + imageUrl + " (status: " + response.result().statusCode() + ")");
                    routingContext.response().end();
                } else {
                    // -1 marks that no HTTP response arrived at all.
                    log.warning("Failed to get image: " + imageUrl + " (status: -1)");
                    routingContext.response().end();
                }
            });
    }
}
