/*
 * Wraps a Vert.x Router so that every GET, POST, PUT, PATCH or DELETE route registered through it
 * starts with AuthHandler.handle. Handlers that callers chain on the returned Route run only when
 * that check calls ctx.next().
 */
package webApp;

import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;

public class AuthedRouter {
    private final Router delegate;

    public AuthedRouter(Router delegate) {
        this.delegate = delegate;
    }

    public Route get(String path) {
        return delegate.get(path).handler(AuthHandler::handle);
    }

    public Route post(String path) {
        return delegate.post(path).handler(AuthHandler::handle);
    }

    public Route put(String path) {
        return delegate.put(path).handler(AuthHandler::handle);
    }

    public Route patch(String path) {
        return delegate.patch(path).handler(AuthHandler::handle);
    }

    public Route delete(String path) {
        return delegate.delete(path).handler(AuthHandler::handle);
    }
}
