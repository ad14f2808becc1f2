/*
 * Decides whether a request may pass to the next handler. It passes when the project named by the
 * project-id header or the projectId parameter has a valid licence key. Otherwise it passes when a
 * JWT from the Bearer header or the token query parameter is valid. Anything else gets a 401 JSON
 * error. Licence results are kept per project in a static cache shared by all requests.
 */
package webApp;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;

import nl.sellavik.apiModelling.clt.Cache;
import nl.sellavik.models.licence.LicenceKeyModel;

public class AuthHandler {

    private static Cache<String, Boolean> cache = new Cache<>();

    private AuthHandler() {
    }

    public static void handle(RoutingContext ctx) {
        var token = (String) null;
        var authHeader = ctx.request().getHeader("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ". A header with any other scheme falls back to the token
            // query parameter.
            token = authHeader.substring(7);
        } else {
            var queryToken = ctx.request().getParam("token");
            if (queryToken != null && !queryToken.isBlank()) {
                token = queryToken;
            }
        }

        //Check if it is a valid licence key
        var projectId = ctx.request().headers().get("project-id") != null ? ctx.request().headers().get("project-id") : ctx.request().getParam("projectId");
        Optional<Boolean> cacheValue = cache.get(projectId);
        // Only a cached true skips the lookup. A cached false causes the licence file to be read
        // again on every request.
        if (cacheValue.isPresent() && Boolean.TRUE.equals(cacheValue.get())) { //allow when project is valid
            ctx.next();
            return;
        }
        LicenceKeyModel licenseKey = null;
        try { // a missing or unknown project has no licence: the session token decides
            licenseKey = LicenceKeyModel.init(Starter.getWorkspace().getProject(projectId).getLocation());
        } catch (IllegalArgumentException unknownProject) {
        }
        if (licenseKey != null) {
            // Invalid results are stored as well, so a later valid read overwrites them.
            cache.put(projectId, licenseKey.isValid());
            if (licenseKey.isValid()) {
                ctx.next();
                return;
            }
        }

        if (token != null && JwtService.isValid(token)) {
            ctx.next();
            return;
        }
        ctx.response()
                .setStatusCode(401)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end("{\"error\": \"Unauthorized\"}");
    }
}
