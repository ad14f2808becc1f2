/*
 * Vert.x entry verticle that reads the port and browser settings, registers java.time support with
 * Jackson, creates or upgrades the workspace, and deploys the routes verticle. It also starts a
 * timer that drops dead browser sessions from every test context. Its static fields are shared
 * state that route handlers elsewhere read, such as contextMap, config and josfPort. The start
 * promise is completed before telemetry starts and before the app opens in the local browser.
 */
package webApp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Promise;
import io.vertx.core.ThreadingModel;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;

import java.awt.Desktop;
import java.net.URI;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import josf.action.ApplicationUnderTest;
import josf.services.TelemetryService;
import josf.storage.workspace.WorkspaceController;
import josf.storage.workspace.WorkspaceModel;
import josf.test.TestContext;
import josf.util.Logger;

import lombok.Getter;

import nl.sellavik.receivePorts.JosfFunctionsRoutes;
import nl.sellavik.receivePorts.VersionRoutes;
import nl.sellavik.utility.TestContextMap;

import org.openqa.selenium.WebDriverException;
import org.reflections.Reflections;

import webApp.veriticles.RoutesVerticle;

/**
 * The starter verticle of JOSF Core's Vertx server. It sets up the workspace and deploys the verticle
 * that holds all routes.
 */
public class Starter extends AbstractVerticle {

    @Deprecated
    public static Map<String, ApplicationUnderTest> autMap = new HashMap<>();
    /**
     * A copy-on-write set lets sockets be added or removed while other threads iterate over it.
     */
    public static final Set<ServerWebSocket> contextSockets = new CopyOnWriteArraySet<>();
    public static ServerWebSocket gitSocket;
    public static Map<String, TestContext> contextMap = new TestContextMap();
    @Getter
    public static JsonObject config;
    public static int josfPort;

    public static Reflections dataReflection = new Reflections("nl.sellavik.test.data.functions");
    private static Logger log = Logger.getLogger(Starter.class.getName());
    public static boolean openBrowser = true;

    /**
     * Builds a new WorkspaceController on every call; this class keeps no copy of the workspace.
     */
    public static WorkspaceModel getWorkspace() {
        return new WorkspaceController().read();
    }

    @Override
    public void start(Promise<Void> fut) {
        vertx.getOrCreateContext().config().put("blockedThreadCheckInterval", 60000);

        String version = VersionRoutes.getImplementedVersion();

        //Logging
        log.info("JOSF CORE " + version + " STARTED");
        log.info(String.format("Running Java from `%s`", System.getProperty("java.home")));
        // Kept in a static field so other classes can read this verticle's deployment config.
        config = config();
        josfPort = config().getInteger("http.port", 8090);
        // Only "true" in any letter case enables the browser. Any other value, such as "yes",
        // disables it.
        openBrowser = Boolean.parseBoolean(System.getProperty("josf.openBrowser", "true"));

        //Setting up Jackson Codec for Vertx
        ObjectMapper mapper = DatabindCodec.mapper();
        ObjectMapper prettyMapper = new ObjectMapper();
        prettyMapper.writerWithDefaultPrettyPrinter();
        // Registering JavaTimeModule on the Vert.x mapper lets java.time values pass through
        // Vert.x Json encoding.
        mapper.registerModule(new JavaTimeModule());
        prettyMapper.registerModule(new JavaTimeModule());

        // The function cache is warmed on a worker thread. Startup does not wait for it, so early
        // requests may find it still filling.
        vertx.executeBlocking(() -> {
            log.info("Caching functions");
            JosfFunctionsRoutes.getJosfFunctions();
            return "Caching functions -- done";
        }).onSuccess(message -> log.info(message));

        //Creating the workspace, or updating its version when it already exists
        workspaceSetup();

        //Deploy Verticle that holds all routes
        var actionOptions = new DeploymentOptions();
        // 200 worker instances are deployed so route handlers can make blocking WebDriver and file
        // calls without stalling the event loop.
        actionOptions.setInstances(200).setThreadingModel(ThreadingModel.WORKER);
        vertx.deployVerticle(RoutesVerticle.class.getName(), actionOptions);

        //Periodic to loop over WebAutList, when the web driver is not reachable, remove from the list
        vertx.setPeriodic(5000, 1000, id ->
            vertx.executeBlocking(() -> {
                try{
                    contextMap.forEach((ctxId, context) -> context.getWebAUTList().forEach(webAut -> {
                        try {
                            // Asking for the window handle works as a liveness probe. A
                            // WebDriverException means the session is gone, so it is removed from
                            // its context.
                            webAut.getWebDriver().getWindowHandle();
                        } catch (WebDriverException e2) {
                            context.removeWebAut(webAut);
                        }
                    }));
                }catch(ConcurrentModificationException | NullPointerException e1) {
                    // Contexts or browser lists that change mid-scan end only this pass; the next
                    // tick scans again.
                    log.warn("Something has changed in the context map");
                }

                return null;
            }, false)
        );

        // Completing before telemetry and browser launch means neither can delay or fail the
        // deployment.
        fut.complete();
        TelemetryService.init();

        //Open the josf-app in the default browser when enabled
        try {
            if (Starter.openBrowser && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI("http://localhost:" + josfPort + "/josf-app/"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting up the workspace that is used to store all the projects
     */
    private void workspaceSetup() {
        log.info("### Workspace setup ###");
        var controller = new WorkspaceController();
        if (controller.hasWorkspace()) {
            controller.updateVersion(VersionRoutes.getImplementedVersion());
        } else {
            controller.create();
        }
    }
}
