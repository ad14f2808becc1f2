package josf.peripheral;

import static org.junit.Assert.assertEquals;

import io.vertx.core.WorkerExecutor;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import josf.peripheral.actionset.ActionSetRoutes;

import nl.sellavik.receivePorts.ActionRoutes;

import testsupport.RouteHarness;

import webApp.Starter;

/**
 * A project in the test workspace, the Peripheral routes as RoutesVerticle registers them (without the licence gate),
 * a local page with the step route for headless Chromium, and the stand-in model as a child process.
 */
public final class PeripheralFixture {

    static final String PAGE = "<html><head><title>Shop</title></head><body><h1>Welcome</h1></body></html>";

    /** Method, path below /api/peripheral, handler (P: PeripheralRoutes, I: InputRoutes, A: ActionSetRoutes), loop. */
    private static final String ROUTES = """
            GET /test-cases P.listTestCases
            POST /test-cases P.createTestCase
            GET /test-cases/:peripheralId P.readTestCase
            PUT /test-cases/:peripheralId P.saveTestCase
            DELETE /test-cases/:peripheralId P.deleteTestCase
            POST /test-cases/:peripheralId/move P.moveTestCase
            GET /folders P.listFolders
            POST /folders P.createFolder
            POST /test-cases/:peripheralId/duplicate P.duplicateTestCase
            POST /folders/move P.moveFolder
            DELETE /folders P.deleteFolder
            GET /test-cases/:peripheralId/runs P.listRuns
            GET /test-cases/:peripheralId/runs/:runId P.report
            GET /test-cases/:peripheralId/runs/:runId/testcases/:index/recording P.recording
            GET /test-cases/:peripheralId/runs/:runId/testcases/:index/recording/frames/:file P.recordingFrame loop
            GET /test-cases/:peripheralId/runs/:runId/log P.runLog
            GET /test-cases/:peripheralId/runs/:runId/inputs P.inputs
            GET /test-cases/:peripheralId/runs/:runId/prompts P.prompts
            PUT /test-cases/:peripheralId/runs/:runId/pin P.pinRun
            GET /action-catalog A.catalog
            GET /pra I.readPra
            GET /test-cases/:peripheralId/test-plan-proposals P.listProposals
            PUT /test-cases/:peripheralId/test-plan-proposals/:proposalId P.decideProposal
            POST /glossary-terms P.putGlossaryTerm
            DELETE /glossary-terms P.removeGlossaryTerm
            GET /glossary P.readGlossary
            GET /getting-started P.readGettingStarted
            PUT /getting-started/:id P.setGettingStarted
            PUT /glossary/description P.putGlossaryDescription
            POST /memory-corrections P.correctMemory
            GET /test-cases/:peripheralId/grill-me-inputs/:conversationId P.grillMeInputs
            GET /test-cases/:peripheralId/markings P.listMarkings
            GET /mcp-connections P.listMcpConnections
            PUT /mcp-connections P.saveMcpConnections
            POST /mcp-connections/test P.testMcpConnection
            POST /tickets/fetch P.fetchTickets
            PUT /test-cases/:peripheralId/markings/:markingId P.editMarking
            DELETE /test-cases/:peripheralId/markings/:markingId P.withdrawMarking
            POST /test-cases/:peripheralId/markings/:markingId/lesson P.writeLesson
            POST /test-cases/:peripheralId/runs/:runId/testcases/:index/marking P.mark
            PUT /pra I.updatePra
            GET /guardrail-templates I.listGuardrailTemplates
            POST /guardrail-templates I.createGuardrailTemplate
            GET /guardrail-templates/:id I.readGuardrailTemplate
            PUT /guardrail-templates/:id I.updateGuardrailTemplate
            DELETE /guardrail-templates/:id I.deleteGuardrailTemplate
            GET /step-templates I.listStepTemplates
            POST /step-templates I.createStepTemplate
            PUT /step-templates/:id I.updateStepTemplate
            GET /step-templates/:id/usages I.stepTemplateUsages
            POST /step-templates/:id/delete I.deleteStepTemplate
            POST /test-cases/:peripheralId/input-advice P.readInputAdvice
            DELETE /test-cases/:peripheralId/input-advice P.deleteInputAdvice
            GET /test-cases/:peripheralId/step-template-proposals P.listStepTemplateProposals
            PUT /test-cases/:peripheralId/step-template-proposals/:id P.decideStepTemplateProposal
            GET /action-sets/preferences A.readPreferences
            PUT /action-sets/preferences A.updatePreferences
            GET /action-sets/templates A.listTemplates
            POST /action-sets/templates A.createTemplate
            GET /action-sets/templates/:id A.readTemplate
            PUT /action-sets/templates/:id A.updateTemplate
            DELETE /action-sets/templates/:id A.deleteTemplate
            GET /action-sets/templates/:id/references A.references
            POST /action-sets/resolve A.resolve
            GET /settings P.readSettings
            GET /knowledge/:file P.readKnowledge
            PUT /knowledge/:file P.writeKnowledge
            PUT /settings P.updateSettings
            POST /executions P.startExecution
            GET /executions/:runId P.executionStatus loop
            GET /executions/:runId/log P.executionLog
            DELETE /executions/:runId P.stopExecution loop
            POST /executions/:runId/pause P.pauseExecution loop
            POST /executions/:runId/intervention P.intervene
            POST /executions/:runId/abort-testcase P.abortTestCase
            POST /executions/:runId/resume P.resumeExecution loop
            POST /executions/:runId/continue P.continueExecution
            POST /executions/:runId/replay P.replayFinished
            POST /executions/:runId/continuation P.continuationDecision
            GET /executions/:runId/stream P.stream loop
            GET /test-cases/:peripheralId/runs/:runId/testcases/:index P.generatedTestCase
            POST /test-cases/:peripheralId/runs/:runId/testcases/:index/promote P.promote
            PUT /test-cases/:peripheralId/runs/:runId/testcases/:index/review P.reviewTestCase
            POST /test-cases/:peripheralId/runs/:runId/testcases/:index/review/guardrails P.addReviewGuardrail
            """;

    private PeripheralFixture() {
    }

    /** Adds a project with a fresh folder to the workspace of user.home; answers its id. */
    static String project(String name) throws Exception {
        Starter.config = new JsonObject();
        Path home = Paths.get(System.getProperty("user.home"));
        Path workspace = home.resolve("josf-projects").resolve("workspace.json");
        Files.createDirectories(workspace.getParent());
        JsonObject model = Files.exists(workspace) ? new JsonObject(Files.readString(workspace)) : new JsonObject();
        String id = name + System.nanoTime();
        model.put("projects", model.getJsonArray("projects", new JsonArray()).add(new JsonObject().put("id", id)
                .put("name", name).put("location", Files.createTempDirectory(home, name).toString())));
        Files.writeString(workspace, model.encodePrettily());
        return id;
    }

    static Path root(String projectId) {
        return PeripheralStorage.projectRoot(projectId);
    }

    /** The Peripheral routes; with {@code browser} also GET /page and PUT /api/v2/action, whose port JOSF calls. */
    static RouteHarness harness(boolean browser) throws Exception {
        WorkerExecutor[] executor = new WorkerExecutor[1];
        RouteHarness harness = new RouteHarness(router -> {
            if (browser) {
                router.get("/page").handler(ctx -> ctx.response().putHeader("content-type", "text/html").end(PAGE));
                router.put("/api/v2/action").handler(ctx -> {
                    synchronized (executor) {
                        if (executor[0] == null) executor[0] = ctx.vertx().createSharedWorkerExecutor("action-executor");
                    }
                    ActionRoutes.execute(ctx, executor[0]);
                });
            }
            for (String line : ROUTES.strip().split("\\n")) {
                String[] row = line.strip().split(" ");
                Route route = router.route(HttpMethod.valueOf(row[0]), "/api/peripheral" + row[1]);
                Method handler = handler(row[2]);
                io.vertx.core.Handler<RoutingContext> call = ctx -> {
                    try {
                        handler.invoke(null, ctx);
                    } catch (ReflectiveOperationException e) {
                        ctx.fail(e);
                    }
                };
                if (row.length > 3) route.handler(call); else route.blockingHandler(call);
            }
        });
        if (browser) Starter.josfPort = harness.port();
        return harness;
    }

    private static Method handler(String name) {
        Class<?> owner = switch (name.charAt(0)) {
            case 'P' -> PeripheralRoutes.class;
            case 'I' -> InputRoutes.class;
            default -> ActionSetRoutes.class;
        };
        try {
            return owner.getMethod(name.substring(2), RoutingContext.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a request of the project (a path below /api/peripheral), checks the status, answers the JSON (an array under "list"). */
    static JsonObject send(RouteHarness harness, String project, String method, String path, Object body, int status)
            throws Exception {
        HttpResponse<String> response = harness.send(method, (path.startsWith("/api/") ? "" : "/api/peripheral") + path,
                body == null ? null : body.toString(),
                "project-id", project, "content-type", "application/json");
        assertEquals(method + " " + path + ": " + response.body(), status, response.statusCode());
        String text = response.body().strip();
        return text.startsWith("[") ? new JsonObject().put("list", new JsonArray(text)) : new JsonObject(text);
    }

    /** Starts a child process and waits for the line that says it is ready. */
    static Process start(String ready, ProcessBuilder builder) throws Exception {
        Process process = builder.redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = output.readLine(); line != null && !line.contains(ready); line = output.readLine()) {
        }
        Thread drain = new Thread(() -> output.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
        return process;
    }

    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts the stand-in model (stubs/ModelServer.java) and makes it the project's only AI setting. */
    static Process model(String projectId) throws Exception {
        int port = freePort();
        Process model = start("listening", new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "stubs/ModelServer.java", String.valueOf(port)));
        Path settings = Files.createDirectories(root(projectId).resolve("settings"));
        Files.writeString(settings.resolve("ai-settings.json"), new JsonObject().put("defaultId", "stub")
                .put("settings", new JsonArray().add(new JsonObject().put("id", "stub").put("platform", "local_ollama")
                        .put("modelName", "stub").put("connectionString", "http://127.0.0.1:" + port))).encode());
        return model;
    }

    static void stop(Process process) throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
