/*
 * Static Vert.x route handlers that act on the web browser session of a test context, looked up in
 * Starter.contextMap by its id. They can start or reopen the browser, quit it with hooks around
 * the quit, take a base64 screenshot, or forward a ping. Each handler writes a pretty-printed JSON
 * body with its own status code. Errors are turned into ErrorResponse bodies.
 */
package webApp.api;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;

import josf.action.web.WebAUT;
import josf.hooks.HooksController;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.ReceivePorts;
import nl.sellavik.receivePorts.TestContextRoutes;
import nl.sellavik.test.TestContextController;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriverException;

import webApp.Starter;

/**
 * This class is used to control the session of the web driver.
 */
public class WebDriverSession extends AbstractVerticle {

    /**
     * The logger is named after ReceivePorts, so entries from this class show up under that name.
     */
    static Logger log = Logger.getLogger(ReceivePorts.class.getName());

    /**
     * (Re)starting the web driver.
     *
     * @param routingContext has contextId parameter
     */
    public static void start(RoutingContext routingContext) {
        // On success the reply is 201 with an empty JSON object.
        var statusCode = 201;
        var response = new JsonObject();

        try {
            //Getting ctx id
            var ctxId = routingContext.request().getParam("contextId");
            TestContext ctx = Starter.contextMap.get(ctxId);
            //Get a WebAUT, if needed, re-open a browser
            var contextController = new TestContextController(ctx);
            // The controller hands back the context's WebAUT and may open a new browser to do so.
            WebAUT aut = contextController.getWebAUT();
            // Failing on a missing object is the inverse of the context's continueOnError
            // preference.
            aut.setStopWhenObjectNotFound(!ctx.getPreferences().continueOnError);
        } catch (ApplicationUnderTestException | IOException | WebDriverException autEx) {
            // Any failure to start the browser is reported as 404, with the exception attached to
            // the ErrorResponse.
            statusCode = 404;
            response = new ErrorResponse("0","Error starting a new web browser.", null, autEx, "http://docs.testtool.example/en/latest/faq/#run-time-errors").getErrorResponse();
            log.error("Error starting the web driver.", autEx);
        }

        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Stopping the web driver.
     *
     * @param routingContext has contextId parameter
     */
    public static void stop(RoutingContext routingContext) {
        JsonObject returnedJsonObject = new JsonObject();

        //Getting ctx id
        var ctxId = routingContext.request().getParam("contextId");
        TestContext ctx = Starter.contextMap.get(ctxId);

        var statusCode = 200;
        WebAUT aut = null;
        try {
            // Quit the WebDriver
            aut = ctx.getWebAUT();
            if(aut != null) {
                // The before-stop hooks run while the driver is still alive, and the after-stop
                // hooks run once quit has returned.
                HooksController.runBeforeWebDriverStopsHooks(ctx);
                aut.getWebDriver().quit();
                HooksController.runAfterWebDriverStopsHooks(ctx);
            }
        } finally {
            // The WebAUT is removed from the context even when a hook or quit throws, so the
            // context never keeps a half-stopped driver.
            ctx.removeWebAut(aut);
        }

        // Stopping always answers 200 with an empty object. Exceptions from quit or the hooks
        // propagate to Vert.x instead of being written here.
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(returnedJsonObject));

    }

    /**
     * Return a screenshot of the current browser session.
     *
     * @param routingContext has the context id as path parameter id
     */
    @Deprecated(since = "3.3.8", forRemoval = true)
    public static void getScreenshot(RoutingContext routingContext) {
        //Creating response body
        JsonObject response = new JsonObject();

        //Getting ctx id
        var ctxId = routingContext.pathParam("id");
        TestContext ctx = Starter.contextMap.get(ctxId);

        var statusCode = 200;
        try {
            //Taking a screenshot, the result is a base64 image.
            WebAUT aut = ctx.getWebAUT();
            // OutputType.BASE64 returns the PNG bytes already encoded as a base64 string, ready to
            // put into JSON.
            String base64Image = aut.getTakesScreenshot().getScreenshotAs(OutputType.BASE64);

            response.put("base64Image", base64Image);
        } catch (IndexOutOfBoundsException | WebDriverException | NullPointerException noBrowserFound) {
            // An unknown context id, a context without a browser, or a dead driver all end up here
            // as 404.
            statusCode = 404;
            response = new ErrorResponse("0","Context or browser not found with ID " + ctxId).getErrorResponse();
        }

        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Pinging the web driver.
     *
     * @param routingContext the request to ping the browser for
     */
    @Deprecated(since = "3.3.8", forRemoval = true)
    public static void ping(RoutingContext routingContext) {
        TestContextRoutes.pingBrowser(routingContext);
    }

    public static void downloadDrivers(RoutingContext routingContext) {
        //Creating response body
        var statusCode = 301;
        // No drivers are downloaded. The reply is a 301 whose body points to the browser-drivers
        // help page.
        var response = new ErrorResponse("0","Refer to https://help.testtool.example/browser-drivers").getErrorResponse();
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }
}
