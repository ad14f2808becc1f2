/*
 * Builds and starts the application's HTTP server on the Vert.x event loop. start creates one
 * Router, puts a body handler and a CORS handler in front of every request, and registers each
 * /api endpoint either on the router directly or through an AuthedRouter built around it. It then
 * serves the web app's static files under /josf-app and binds Starter.josfPort. Two shared worker
 * executors made in start are handed to the action and API-host-delete handlers and closed again
 * in stop. The deploy promise is settled only in the listen callback, and a failed bind ends the
 * process.
 */
package webApp.veriticles;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.FileSystemAccess;
import io.vertx.ext.web.handler.StaticHandler;

import java.util.concurrent.TimeUnit;

import josf.ai.settings.AiSettingsRoutes;
import josf.packs.ActionPack;
import josf.peripheral.InputRoutes;
import josf.peripheral.PeripheralExecutionManager;
import josf.peripheral.PeripheralRoutes;
import josf.peripheral.RunAccess;
import josf.peripheral.actionset.ActionSetRoutes;
import josf.util.Logger;

import nl.sellavik.receivePorts.AIRoutes;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.receivePorts.ApiModellingRoutes;
import nl.sellavik.receivePorts.DataDrivenStorageController;
import nl.sellavik.receivePorts.FilesController;
import nl.sellavik.receivePorts.JosfFunctionsRoutes;
import nl.sellavik.receivePorts.JosfSettingsRoutes;
import nl.sellavik.receivePorts.LicenceRoutes;
import nl.sellavik.receivePorts.SeasonImagesRoutes;
import nl.sellavik.receivePorts.SystemRoutes;
import nl.sellavik.receivePorts.TestContextRoutes;
import nl.sellavik.receivePorts.VersionRoutes;
import nl.sellavik.receivePorts.WebElementRoutes;
import nl.sellavik.receivePorts.WorkspaceRoutes;
import nl.sellavik.receivePorts.api.ApiHostController;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.receivePorts.databases.DatabaseConnectionRoutes;
import nl.sellavik.receivePorts.environments.EnvironmentModelRoutes;
import nl.sellavik.receivePorts.environments.EnvironmentVariableRoutes;
import nl.sellavik.receivePorts.environments.VariableModelRoutes;
import nl.sellavik.receivePorts.logs.LogRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.receivePorts.security.CertificateRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;
import nl.sellavik.receivePorts.telemetry.TelemetryRoutes;
import nl.sellavik.test.action.TestActionTranslator;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import webApp.AuthedRouter;
import webApp.Starter;
import webApp.api.WebDriverSession;

/**
 * As a verticle, start runs on deploy and stop on undeploy. The two executor fields stay null
 * until start reaches the lines that create them, which is why stop checks each one before closing
 * it.
 */
public class RoutesVerticle extends AbstractVerticle {

  /**
   * Used only at startup: for a failure while setting up the static web app, and in the listen
   * callback for the success message or the failed-bind banner.
   */
  private Logger log = Logger.getLogger(getClass());
  /**
   * Shared worker pool that the PUT /api/v2/action route passes to ActionRoutes.execute. The
   * lambda reads this field per request; start assigns it before that route is registered, so it
   * is already set when a request arrives.
   */
  private WorkerExecutor actionExecutor;
  /**
   * One-thread shared pool passed to ApiHostController.moveToTrash. With a single thread, host
   * deletions queue and run one after another instead of side by side.
   */
  private WorkerExecutor apiHostDeleteExecutor;

  /**
   * Either field may still be null if start failed before creating it, hence the null checks. A
   * shared worker executor is reference-counted by name, so close releases this verticle's use of
   * the named pool rather than forcing it shut for other users.
   */
  @Override
  public void stop() {
    if (actionExecutor != null) {
      actionExecutor.close();
    }
    if (apiHostDeleteExecutor != null) {
      apiHostDeleteExecutor.close();
    }
  }

  /**
   * Order matters in this method because Vert.x tries routes in the order they are added. The body
   * and CORS handlers come first, and fixed segments such as '.../path' are registered before the
   * '.../:id' routes that would otherwise swallow them. The promise is completed or failed only in
   * the listen callback at the end.
   */
  @Override
  public void start(Promise<Void> promise) {

    // The return value is discarded, so this call is kept only for its effect. It runs
    // synchronously on the deploying thread, before any route exists.
    ActionPack.getActionClasses();

    // Recover interrupted peripheral runs off the event loop.
    vertx.executeBlocking(() -> {
      // The future returned by executeBlocking is not kept, so start does not wait for recovery to
      // finish. Recovery may still be running on a worker while routes are registered and the port
      // is bound, and an exception thrown here fails only that future, not the deploy promise.
      PeripheralExecutionManager.recoverInterruptedRuns();
      // The Callable form of executeBlocking has to return a value; null completes the future with
      // no result.
      return null;
    });

    // Also called only for its effect, with the result discarded. It runs on the deploying thread
    // while the recovery above may be running on a worker thread.
    ActionPack.getObjectStrategyClasses();

    // Read once. The same value goes into both CORS origins and into the listen call, so the
    // allowed origins always match the bound port.
    int josfPort = Starter.josfPort;

    // Worker pools for action execution and API host deletion.
    actionExecutor = vertx.createSharedWorkerExecutor("action-executor");
    // Unlike actionExecutor above, which uses the Vert.x default pool size and time limit, this
    // pool has one thread. The one-hour maximum execute time only sets when Vert.x's
    // blocked-thread checker starts warning about a long task; it does not abort the task. For
    // example, two host deletes sent together run one after the other on the same thread.
    apiHostDeleteExecutor = vertx.createSharedWorkerExecutor("api-host-delete-executor", 1, 1, TimeUnit.HOURS);

    // This single router holds every route in the file. It is also handed to the AuthedRouter
    // created below.
    Router router = Router.router(vertx);

    // Registered first and for every path, so the request body is read before any later handler
    // needs it. A limit of -1 removes the size cap, so bodies of any size are accepted.
    router.route().handler(BodyHandler.create().setBodyLimit(-1));

    CorsHandler corsHandling = CorsHandler.create().addOrigin("http://localhost:" + josfPort).addOrigin("http://127.0.0.1:" + josfPort)
        .allowedMethod(HttpMethod.GET)
        .allowedMethod(HttpMethod.POST)
        .allowedMethod(HttpMethod.OPTIONS)
        .allowedMethod(HttpMethod.PATCH)
        .allowedMethod(HttpMethod.PUT)
        .allowedMethod(HttpMethod.DELETE)
        .allowedHeader("Access-Control-Allow-Method")
        .allowedHeader("Access-Control-Allow-Origin")
        .allowedHeader("Content-Type")
        .allowedHeader("project-id")
        .allowedHeader("Authorization")
        .exposedHeader("X-Session-Token");
    // Registered after the body handler and before every endpoint, so preflight OPTIONS requests
    // are answered here and endpoint responses get the CORS headers.
    router.route().handler(corsHandling);

    // Whether a route is added through authedRouter or through router is a per-route choice made
    // throughout this method. Keep that choice when moving or copying a registration line.
    AuthedRouter authedRouter = new AuthedRouter(router);


    // start listening api
    router.get("/api/workspace").handler(WorkspaceRoutes::read);
    router.get("/api/workspace/project-default-location").handler(WorkspaceRoutes::getDefaultProjectLocation);

    // ':path' matches a single segment, so a location containing a raw slash will not match this
    // route.
    router.get("/api/workspace/project/:path").handler(WorkspaceRoutes::getProjectProspectInformation);
    router.post("/api/workspace/project").handler(WorkspaceRoutes::createProject);
    router.put("/api/workspace/project").handler(WorkspaceRoutes::updateProjectName);
    router.patch("/api/workspace/project/:id").handler(WorkspaceRoutes::updateProjectVersion);
    router.delete("/api/workspace/project/:id").handler(WorkspaceRoutes::deleteProject);

    // This is the only authedRouter route in the workspace group. 'description' is a fixed segment
    // and the method is PUT, so it does not compete with the PATCH and DELETE ':id' routes.
    authedRouter.put("/api/workspace/project/description").handler(WorkspaceRoutes::setProjectDescription);

    router.get("/api/test/open-context-socket").handler(TestContextRoutes::openSocket);

    // Both this bare path and the ':title' form on the next line call start. That handler
    // therefore sees the title path parameter as absent for requests sent here.
    router.post("/api/test").handler(TestContextRoutes::start);
    router.post("/api/test/:title").handler(TestContextRoutes::start);
    // This does not clash with '/api/test/:title', because a parameter covers one segment. A POST
    // to 'debug/x' can only match this route.
    router.post("/api/test/debug/:title").handler(TestContextRoutes::startDebug);
    router.delete("/api/test/:id").handler(TestContextRoutes::stop);
    router.get("/api/test/:id").handler(TestContextRoutes::read);
    // Two parameters here versus one on the next line, so the routes are told apart by segment
    // count. For example, 'variables/a/b' goes to updateVariables and 'variables/b' goes to
    // bufferToText.
    router.put("/api/test/variables/:emptyReplacement/:id").handler(TestContextRoutes::updateVariables);
    router.put("/api/test/variables/:id").handler(TestContextRoutes::bufferToText);
    router.put("/api/test/mock/:id").handler(TestContextRoutes::applyMock);
    // Takes two ids: the test context first, then the mock within it.
    router.delete("/api/test/mock/:ctxId/:mockId").handler(TestContextRoutes::deleteMock);
    router.get("/api/test/read-browser/:id").handler(TestContextRoutes::pingBrowser);

    router.get("/api/storable-objects/pages").handler(PageObjectController::readStorableObjectPages);
    router.get("/api/storable-objects/page-actions/:pageId").handler(PageObjectController::readStorableObjectPageActions);
    // The host, resource and request lookups form a chain. The resources route takes a host id and
    // the requests route takes a resource id, so a client walks down one level at a time.
    router.get("/api/storable-objects/hosts").handler(ApiHostController::readStorableObjectHosts);
    router.get("/api/storable-objects/resources/:hostId").handler(ResourceRoutes::readStorableObjectResources);
    router.get("/api/storable-objects/requests/:resourceId").handler(RequestRoutes::readStorableObjectRequests);

    // The same ':contextId' value opens the session with GET and closes it with DELETE on the next
    // line.
    router.get("/api/webdriver/:contextId").handler(WebDriverSession::start);
    router.delete("/api/webdriver/:contextId").handler(WebDriverSession::stop);
    router.get("/api/webdriver/download/driver/:driverName").handler(WebDriverSession::downloadDrivers);
    router.get("/api/webdriver/screenshot/:id").handler(WebDriverSession::getScreenshot);
    router.get("/api/webdriver/read/:id").handler(WebDriverSession::ping);

    // region -- Environments
    router.get("/api/environment").handler(EnvironmentModelRoutes::read);
    // Read and update are on router, while create, reorder and delete below go through
    // authedRouter.
    router.put("/api/environment").handler(EnvironmentModelRoutes::update);
    authedRouter.post("/api/environment").handler(EnvironmentModelRoutes::create);
    authedRouter.put("/api/environments/reorder").handler(EnvironmentModelRoutes::reorder);
    authedRouter.delete("/api/environment/:id").handler(EnvironmentModelRoutes::delete);
    // 'set-active' is a fixed segment. A PUT with a context id one segment further goes to the
    // next route, which is handled by EnvironmentVariableRoutes rather than
    // EnvironmentModelRoutes.
    router.put("/api/environment/set-active").handler(EnvironmentModelRoutes::activate);
    router.put("/api/environment/set-active/:contextId").handler(EnvironmentVariableRoutes::activateAndLoad);
    router.put("/api/environment/deactivate").handler(EnvironmentModelRoutes::deactivate);
    // endregion

    // region Variable
    router.get("/api/variable").handler(VariableModelRoutes::read);
    router.put("/api/variable").handler(VariableModelRoutes::update);
    router.post("/api/variable").handler(VariableModelRoutes::create);
    router.delete("/api/variable/:id").handler(VariableModelRoutes::delete);
    // Reorder is the only route in the variable group registered through authedRouter.
    authedRouter.put("/api/variables/reorder").handler(VariableModelRoutes::reorder);
    // endregion

    // region EnvironmentVariable
    router.get("/api/environment-variables").handler(EnvironmentVariableRoutes::readAll);
    // Needs both ids in this order: environment first, then variable.
    router.get("/api/environment-variable/:environmentId/:variableId").handler(EnvironmentVariableRoutes::readVariable);
    authedRouter.put("/api/environment-variable").handler(EnvironmentVariableRoutes::update);
    authedRouter.post("/api/environment-variable").handler(EnvironmentVariableRoutes::create);
    authedRouter.delete("/api/environment-variable/:id").handler(EnvironmentVariableRoutes::delete);
    // endregion

    // region Locator
    router.get("/api/webelement/locators").handler(WebElementRoutes::getAllLocators);
    // List and count are POSTs, so their filter arrives in the request body that the global
    // BodyHandler has already read.
    router.post("/api/webelement/list").handler(WebElementRoutes::getAllElements);
    router.post("/api/webelement/countByFilter").handler(WebElementRoutes::countAllElements);
    router.post("/api/webelement/screenshot").handler(WebElementRoutes::screenshotWebElement);
    router.post("/api/webelement/countByStrategy").handler(WebElementRoutes::countWebElementsByStrategy);
    // endregion

    // region Mock
    // end region

    // region PageObject
    router.get("/api/page-object").handler(PageObjectController::readAll);
    authedRouter.put("/api/page-object").handler(PageObjectController::update);
    // This must stay before '/api/page-object/:id'. Otherwise a GET to '/api/page-object/path'
    // would be taken as a read of the object with id 'path'.
    router.get("/api/page-object/path").handler(PageObjectController::getDirectoryStructure);
    router.get("/api/page-object/path/:path").handler(PageObjectController::getModelByPath);
    router.get("/api/page-object/:id").handler(PageObjectController::read);
    // This must stay before the ':path/:id' delete on the next line. 'variable-list/x' also has
    // two segments there and would be read as path 'variable-list' and id 'x' by moveToTrash.
    authedRouter.delete("/api/page-object/variable-list/:actionId").handler(PageObjectController::removeVariableInReferredObjects);
    authedRouter.delete("/api/page-object/:path/:id").handler(PageObjectController::moveToTrash);
    authedRouter.put("/api/page-object/rename").handler(PageObjectController::rename);
    authedRouter.put("/api/page-object/move").handler(PageObjectController::move);
    // Both the source location and the new title come from the path, so each must be a single
    // segment.
    authedRouter.post("/api/page-object/duplicate/:path/:title").handler(PageObjectController::duplicate);
    authedRouter.post("/api/page-object/add/folder").handler(PageObjectController::createDirectory);
    authedRouter.post("/api/page-object/add/page-object").handler(PageObjectController::create);

    // Each usage lookup is a GET on router. It is paired with resolve and remove routes that are
    // PUTs through authedRouter.
    router.get("/api/page-object/action-usage/:id").handler(PageObjectController::collectPageActionUsage);
    authedRouter.put("/api/page-object/page-action/resolve").handler(PageObjectController::resolvePageActions);
    authedRouter.put("/api/page-object/page-action/remove").handler(PageObjectController::deletePageActions);

    router.get("/api/page-object/object-usage/:id").handler(PageObjectController::collectPageObjectUsage);
    authedRouter.put("/api/page-object/page-object/resolve").handler(PageObjectController::resolvePageObjects);
    authedRouter.put("/api/page-object/page-object/remove").handler(PageObjectController::deletePageObjects);

    // endregion

    // region Actions
    router.get("/api/action").handler(TestActionTranslator::getListOfActions);
    // v2
    router.put("/api/v2/action")
        .handler(ctx -> ActionRoutes.execute(ctx, actionExecutor));
    router.post("/api/ai/form-filler").handler(AIRoutes::formFiller);
    // The project id comes from the path, and the route goes through authedRouter, unlike the
    // form-filler POST above.
    authedRouter.get("/api/ai/gpt/:projectId").handler(AIRoutes::initGPT);
    // endregion

    // region PEP Beheer
    router.get("/api/peripheral/test-cases").blockingHandler(PeripheralRoutes::listTestCases);
    authedRouter.post("/api/peripheral/test-cases").blockingHandler(PeripheralRoutes::createTestCase);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId").blockingHandler(PeripheralRoutes::readTestCase);
    authedRouter.put("/api/peripheral/test-cases/:peripheralId").blockingHandler(PeripheralRoutes::saveTestCase);
    authedRouter.delete("/api/peripheral/test-cases/:peripheralId").blockingHandler(PeripheralRoutes::deleteTestCase);
    authedRouter.post("/api/peripheral/test-cases/:peripheralId/move").blockingHandler(PeripheralRoutes::moveTestCase);
    authedRouter.get("/api/peripheral/folders").blockingHandler(PeripheralRoutes::listFolders);
    authedRouter.post("/api/peripheral/folders").blockingHandler(PeripheralRoutes::createFolder);
    authedRouter.post("/api/peripheral/test-cases/:peripheralId/duplicate").blockingHandler(PeripheralRoutes::duplicateTestCase);
    authedRouter.post("/api/peripheral/folders/move").blockingHandler(PeripheralRoutes::moveFolder);
    authedRouter.delete("/api/peripheral/folders").blockingHandler(PeripheralRoutes::deleteFolder);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs").blockingHandler(PeripheralRoutes::listRuns);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs/:runId").blockingHandler(PeripheralRoutes::report);
    // The path nests the test case, the run, and the ':index' of a generated test case within that
    // run.
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs/:runId/testcases/:index/recording")
        .blockingHandler(PeripheralRoutes::recording);
    // Unlike the other run routes, frames use a plain handler. recordingFrame therefore runs on
    // the event loop and must not block.
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs/:runId/testcases/:index/recording/frames/:file")
        .handler(PeripheralRoutes::recordingFrame);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs/:runId/log")
        .blockingHandler(PeripheralRoutes::runLog);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs/:runId/inputs")
        .blockingHandler(PeripheralRoutes::inputs);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs/:runId/prompts")
        .blockingHandler(PeripheralRoutes::prompts);
    authedRouter.put("/api/peripheral/test-cases/:peripheralId/runs/:runId/pin")
        .blockingHandler(PeripheralRoutes::pinRun);
    authedRouter.get("/api/peripheral/action-catalog").blockingHandler(ActionSetRoutes::catalog);
    // De project PRA-toggles lezen.
    authedRouter.get("/api/peripheral/pra").blockingHandler(InputRoutes::readPra);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/test-plan-proposals")
        .blockingHandler(PeripheralRoutes::listProposals);
    authedRouter.put("/api/peripheral/test-cases/:peripheralId/test-plan-proposals/:proposalId")
        .blockingHandler(PeripheralRoutes::decideProposal);
    // Domeintermen en project-beschrijving.
    authedRouter.post("/api/peripheral/glossary-terms").blockingHandler(PeripheralRoutes::putGlossaryTerm);
    // Removal is a DELETE on the collection path with no id in the URL, so the term to remove is
    // not taken from the path.
    authedRouter.delete("/api/peripheral/glossary-terms").blockingHandler(PeripheralRoutes::removeGlossaryTerm);
    authedRouter.get("/api/peripheral/glossary").blockingHandler(PeripheralRoutes::readGlossary);
    authedRouter.get("/api/peripheral/getting-started").blockingHandler(PeripheralRoutes::readGettingStarted);
    authedRouter.put("/api/peripheral/getting-started/:id").blockingHandler(PeripheralRoutes::setGettingStarted);
    authedRouter.put("/api/peripheral/glossary/description").blockingHandler(PeripheralRoutes::putGlossaryDescription);
    authedRouter.post("/api/peripheral/memory-corrections").blockingHandler(PeripheralRoutes::correctMemory);
    // Takes two ids: the test case and the conversation whose inputs are read.
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/grill-me-inputs/:conversationId").blockingHandler(PeripheralRoutes::grillMeInputs);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/markings").blockingHandler(PeripheralRoutes::listMarkings);
    // MCP-koppelingen en tickets ophalen.
    authedRouter.get("/api/peripheral/mcp-connections").blockingHandler(PeripheralRoutes::listMcpConnections);
    authedRouter.put("/api/peripheral/mcp-connections").blockingHandler(PeripheralRoutes::saveMcpConnections);
    authedRouter.post("/api/peripheral/mcp-connections/test").blockingHandler(PeripheralRoutes::testMcpConnection);
    authedRouter.post("/api/peripheral/tickets/fetch").blockingHandler(PeripheralRoutes::fetchTickets);
    // Edit (PUT) and withdraw (DELETE, next line) share one path and differ only by method.
    authedRouter.put("/api/peripheral/test-cases/:peripheralId/markings/:markingId").blockingHandler(PeripheralRoutes::editMarking);
    authedRouter.delete("/api/peripheral/test-cases/:peripheralId/markings/:markingId").blockingHandler(PeripheralRoutes::withdrawMarking);
    authedRouter.post("/api/peripheral/test-cases/:peripheralId/markings/:markingId/lesson").blockingHandler(PeripheralRoutes::writeLesson);
    // Creating a marking targets a generated test case by run and index, while editing and
    // withdrawing use the marking id under the test case.
    authedRouter.post("/api/peripheral/test-cases/:peripheralId/runs/:runId/testcases/:index/marking").blockingHandler(PeripheralRoutes::mark);
    // De project PRA-toggles wijzigen.
    authedRouter.put("/api/peripheral/pra").blockingHandler(InputRoutes::updatePra);
    // Guardrail-templates.
    authedRouter.get("/api/peripheral/guardrail-templates").blockingHandler(InputRoutes::listGuardrailTemplates);
    authedRouter.post("/api/peripheral/guardrail-templates").blockingHandler(InputRoutes::createGuardrailTemplate);
    authedRouter.get("/api/peripheral/guardrail-templates/:id").blockingHandler(InputRoutes::readGuardrailTemplate);
    authedRouter.put("/api/peripheral/guardrail-templates/:id").blockingHandler(InputRoutes::updateGuardrailTemplate);
    authedRouter.delete("/api/peripheral/guardrail-templates/:id").blockingHandler(InputRoutes::deleteGuardrailTemplate);
    // Stap-templates.
    authedRouter.get("/api/peripheral/step-templates").blockingHandler(InputRoutes::listStepTemplates);
    authedRouter.post("/api/peripheral/step-templates").blockingHandler(InputRoutes::createStepTemplate);
    authedRouter.put("/api/peripheral/step-templates/:id").blockingHandler(InputRoutes::updateStepTemplate);
    authedRouter.get("/api/peripheral/step-templates/:id/usages").blockingHandler(InputRoutes::stepTemplateUsages);
    // Step templates are deleted through a POST to '.../delete', not a DELETE, unlike the
    // guardrail templates above.
    authedRouter.post("/api/peripheral/step-templates/:id/delete").blockingHandler(InputRoutes::deleteStepTemplate);
    // Input advice is read through POST, so its input can come in the body; the DELETE on the next
    // line uses the same path.
    authedRouter.post("/api/peripheral/test-cases/:peripheralId/input-advice").blockingHandler(PeripheralRoutes::readInputAdvice);
    authedRouter.delete("/api/peripheral/test-cases/:peripheralId/input-advice").blockingHandler(PeripheralRoutes::deleteInputAdvice);
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/step-template-proposals")
        .blockingHandler(PeripheralRoutes::listStepTemplateProposals);
    authedRouter.put("/api/peripheral/test-cases/:peripheralId/step-template-proposals/:id")
        .blockingHandler(PeripheralRoutes::decideStepTemplateProposal);
    // Action-set instellingen.
    authedRouter.get("/api/peripheral/action-sets/preferences").blockingHandler(ActionSetRoutes::readPreferences);
    authedRouter.put("/api/peripheral/action-sets/preferences").blockingHandler(ActionSetRoutes::updatePreferences);
    authedRouter.get("/api/peripheral/action-sets/templates").blockingHandler(ActionSetRoutes::listTemplates);
    authedRouter.post("/api/peripheral/action-sets/templates").blockingHandler(ActionSetRoutes::createTemplate);
    authedRouter.get("/api/peripheral/action-sets/templates/:id").blockingHandler(ActionSetRoutes::readTemplate);
    authedRouter.put("/api/peripheral/action-sets/templates/:id").blockingHandler(ActionSetRoutes::updateTemplate);
    authedRouter.delete("/api/peripheral/action-sets/templates/:id").blockingHandler(ActionSetRoutes::deleteTemplate);
    authedRouter.get("/api/peripheral/action-sets/templates/:id/references").blockingHandler(ActionSetRoutes::references);
    // Resolve is a POST, so the input to resolve arrives in the body rather than the path.
    authedRouter.post("/api/peripheral/action-sets/resolve").blockingHandler(ActionSetRoutes::resolve);
    // AI-instellingen.
    authedRouter.get("/api/ai-settings").blockingHandler(AiSettingsRoutes::read);
    authedRouter.put("/api/ai-settings").blockingHandler(AiSettingsRoutes::save);
    authedRouter.get("/api/peripheral/settings").blockingHandler(PeripheralRoutes::readSettings);
    // ':file' is one segment. Read and write share the path and differ by method.
    authedRouter.get("/api/peripheral/knowledge/:file").blockingHandler(PeripheralRoutes::readKnowledge);
    authedRouter.put("/api/peripheral/knowledge/:file").blockingHandler(PeripheralRoutes::writeKnowledge);
    authedRouter.put("/api/peripheral/settings").blockingHandler(PeripheralRoutes::updateSettings);
    // end region

    // region PEP execution
    router.post("/api/peripheral/executions").handler(RunAccess::startOfPlaybookRun).blockingHandler(PeripheralRoutes::startExecution);
    // Status stays on the event loop once the access check passes, so executionStatus must not
    // block.
    router.get("/api/peripheral/executions/:runId").handler(RunAccess::ofPlaybookRun).handler(PeripheralRoutes::executionStatus);
    router.get("/api/peripheral/executions/:runId/log").handler(RunAccess::ofPlaybookRun).blockingHandler(PeripheralRoutes::executionLog);
    router.delete("/api/peripheral/executions/:runId").handler(RunAccess::ofPlaybookRun).handler(PeripheralRoutes::stopExecution);
    // Pause, intervention, resume, continue, replay and continuation use authedRouter with no
    // RunAccess step. Status, log, stop, abort-testcase and stream use router with RunAccess in
    // front.
    authedRouter.post("/api/peripheral/executions/:runId/pause").handler(PeripheralRoutes::pauseExecution);
    authedRouter.post("/api/peripheral/executions/:runId/intervention").blockingHandler(PeripheralRoutes::intervene);
    router.post("/api/peripheral/executions/:runId/abort-testcase").handler(RunAccess::ofPlaybookRun).blockingHandler(PeripheralRoutes::abortTestCase);
    authedRouter.post("/api/peripheral/executions/:runId/resume").handler(PeripheralRoutes::resumeExecution);
    authedRouter.post("/api/peripheral/executions/:runId/continue").blockingHandler(PeripheralRoutes::continueExecution);
    authedRouter.post("/api/peripheral/executions/:runId/replay").blockingHandler(PeripheralRoutes::replayFinished);
    authedRouter.post("/api/peripheral/executions/:runId/continuation").blockingHandler(PeripheralRoutes::continuationDecision);
    // Like status and stop, the stream handler runs on the event loop after the access check, not
    // on a worker.
    router.get("/api/peripheral/executions/:runId/stream").handler(RunAccess::ofPlaybookRun).handler(PeripheralRoutes::stream);
    // These four routes address one generated test case by run and index, the same way as the
    // recording and marking routes.
    authedRouter.get("/api/peripheral/test-cases/:peripheralId/runs/:runId/testcases/:index").blockingHandler(PeripheralRoutes::generatedTestCase);
    authedRouter.post("/api/peripheral/test-cases/:peripheralId/runs/:runId/testcases/:index/promote").blockingHandler(PeripheralRoutes::promote);
    authedRouter.put("/api/peripheral/test-cases/:peripheralId/runs/:runId/testcases/:index/review").blockingHandler(PeripheralRoutes::reviewTestCase);
    authedRouter.post("/api/peripheral/test-cases/:peripheralId/runs/:runId/testcases/:index/review/guardrails")
        .blockingHandler(PeripheralRoutes::addReviewGuardrail);
    // end region

    router.get("/api/settings").handler(JosfSettingsRoutes::read);
    router.put("/api/settings").handler(JosfSettingsRoutes::update);

    router.get("/api/functions").handler(JosfFunctionsRoutes::readAll);

    // region Traditional TestCase
    authedRouter.post("/api/testcases/traditional/update").handler(TraditionalTestCaseRoutes::update);
    router.get("/api/testcases/traditional").handler(TraditionalTestCaseRoutes::getDirectoryStructure);
    // The id and path lookups sit under different fixed segments ('id', 'path'), so no ordering
    // rule applies between them.
    router.get("/api/testcases/traditional/id/:id").handler(TraditionalTestCaseRoutes::read);
    router.get("/api/testcases/traditional/path/:path").handler(TraditionalTestCaseRoutes::getTestcaseByPath);
    authedRouter.delete("/api/testcases/traditional/:path/:id").handler(TraditionalTestCaseRoutes::moveToTrash);
    authedRouter.put("/api/testcases/traditional/rename").handler(TraditionalTestCaseRoutes::rename);
    authedRouter.put("/api/testcases/traditional/move").handler(TraditionalTestCaseRoutes::move);
    authedRouter.post("/api/testcases/traditional/duplicate/:path/:title").handler(TraditionalTestCaseRoutes::duplicate);
    // Folder and test-case creation live under '/api/testcases/add', without the 'traditional'
    // segment used by the other routes in this group.
    authedRouter.post("/api/testcases/add/folder").handler(TraditionalTestCaseRoutes::createDirectory);
    authedRouter.post("/api/testcases/add/testcase").handler(TraditionalTestCaseRoutes::createTestcase);

    // The tag and the free query are each a single path segment. A query containing a raw slash
    // will not match.
    router.get("/api/testcases/filter/tag/:tag").handler(TraditionalTestCaseRoutes::getTestCasesByTagname);
    router.get("/api/testcases/filter/query/:query").handler(TraditionalTestCaseRoutes::getTestCasesByFilterQuery);

    router.get("/api/testcases/tag").handler(TraditionalTestCaseRoutes::getAllAvailableTags);
    // endregion

    // region Security
    router.get("/api/security/certificate").handler(CertificateRoutes::readAll);
    router.get("/api/security/certificate/:alias").handler(CertificateRoutes::read);
    authedRouter.post("/api/security/certificate").handler(CertificateRoutes::add);
    authedRouter.post("/api/security/certificate/dry-run").handler(CertificateRoutes::dryRun);
    authedRouter.delete("/api/security/certificate/:alias").handler(CertificateRoutes::delete);
    authedRouter.put("/api/security/certificate/enable/:alias").handler(CertificateRoutes::enable);

    // Both unlock and the unlock check take the project id from the path and sit on router.
    router.post("/api/security/unlock/:projectId").handler(SecretStorageRoutes::unlockProject);
    router.get("/api/security/secret/:projectId").handler(SecretStorageRoutes::isProjectUnlocked);
    router.get("/api/security/secret").handler(SecretStorageRoutes::getKeys);
    // Told apart from '/api/security/secret/:projectId' by segment count: one segment is read as a
    // project id, two as an environment id and an alias.
    router.get("/api/security/secret/:environmentId/:alias").handler(SecretStorageRoutes::existsInEnvironment);
    authedRouter.post("/api/security/secret").handler(SecretStorageRoutes::createStorage);
    authedRouter.put("/api/security/secret").handler(SecretStorageRoutes::updateKeystorePassword);
    authedRouter.put("/api/security/secret/:alias").handler(SecretStorageRoutes::setKey);
    authedRouter.delete("/api/security/secret/:alias").handler(SecretStorageRoutes::deleteKey);
    // 'revoke/x' has two segments, so it never reaches the one-segment DELETE ':alias' above, even
    // though both are DELETEs.
    authedRouter.delete("/api/security/secret/revoke/:projectId").handler(SecretStorageRoutes::revokeEncryption);
    authedRouter.post("/api/security/integration/:alias").handler(SecretStorageRoutes::setIntegrationKey);
    authedRouter.put("/api/security/integration/:alias").handler(SecretStorageRoutes::updateIntegrationKey);
    // The 'state' route has one more segment than the router GET below, so their order does not
    // matter.
    authedRouter.get("/api/security/integration/:alias/state").handler(SecretStorageRoutes::integrationKeyState);
    router.get("/api/security/integration/:alias").handler(SecretStorageRoutes::isSecretAvailable);
    authedRouter.delete("/api/security/integration/:alias").handler(SecretStorageRoutes::deleteIntegrationKey);
    // endregion

    // region Blueprint
    // endregion

    // region Export
    // endregion


    // region Gherkin

    // endregion

    // region Gherkin Scenario
    // endregion

    // region Gherkin Step Definitions
    // endregion

    // region Gherkin Step Definition Controller
    // endregion

    // region File Manager
    // endregion

    // region PlayBook
    // endregion

    // region PlayBookRun

    // endregion

    // region API Modelling v3
    router.get("/api/api-modelling/v3/host").handler(ApiHostController::readAllV3);
    // The v3 reads are plain GETs without ids. They sit apart from the older host, resource and
    // request routes that follow.
    router.get("/api/api-modelling/v3/resource").handler(ResourceRoutes::readAllV3);
    router.get("/api/api-modelling/v3/request").handler(RequestRoutes::readAllV3);
    // endregion

    // region API Modelling
    router.get("/api/api-modelling/host").handler(ApiHostController::readAll);
    authedRouter.put("/api/api-modelling/host").handler(ApiHostController::update);
    // The fixed 'path' route comes before ':id' two lines down, following the same rule as page
    // objects.
    router.get("/api/api-modelling/host/path").handler(ApiHostController::getDirectoryStructure);
    router.get("/api/api-modelling/host/path/:path").handler(ApiHostController::getModelByPath);
    router.get("/api/api-modelling/host/:id").handler(ApiHostController::read);
    // Deletion gets the one-thread apiHostDeleteExecutor, so concurrent host deletes run in
    // arrival order. start has already assigned the field when this lambda first runs.
    authedRouter.delete("/api/api-modelling/host/:path/:id").handler(ctx -> ApiHostController.moveToTrash(ctx, apiHostDeleteExecutor));
    authedRouter.put("/api/api-modelling/host/rename").handler(ApiHostController::rename);
    authedRouter.put("/api/api-modelling/host/move").handler(ApiHostController::move);
    // Raw and URL definitions are added to the host named by ':hostId'; both are PUTs through
    // authedRouter.
    authedRouter.put("/api/api-modelling/host/raw-definition/:hostId").handler(ApiHostController::addRawDefinitionToHost);
    authedRouter.put("/api/api-modelling/host/url-definition/:hostId").handler(ApiHostController::addURLDefinitionToHost);
    router.get("/api/api-modelling/host/definition/:hostId").handler(ApiHostController::getDefinitions);
    authedRouter.post("/api/api-modelling/host/add/folder").handler(ApiHostController::createDirectory);
    authedRouter.post("/api/api-modelling/host/add/host").handler(ApiHostController::create);
    authedRouter.post("/api/api-modelling/host/duplicate/:path/:title").handler(ApiHostController::duplicate);


    // Resources are listed under their host id, and each resource's requests are listed further
    // down under the resource id.
    router.get("/api/api-modelling/host/:id/resources").handler(ResourceRoutes::readAll);
    router.get("/api/api-modelling/resource/:id").handler(ResourceRoutes::read);
    authedRouter.post("/api/api-modelling/resource").handler(ResourceRoutes::create);
    authedRouter.put("/api/api-modelling/resource").handler(ResourceRoutes::update);
    authedRouter.delete("/api/api-modelling/resource/:id").handler(ResourceRoutes::delete);

    router.get("/api/api-modelling/resource/:id/requests").handler(RequestRoutes::readAll);
    router.get("/api/api-modelling/request/:id").handler(RequestRoutes::read);
    authedRouter.post("/api/api-modelling/request").handler(RequestRoutes::create);
    authedRouter.put("/api/api-modelling/request").handler(RequestRoutes::update);
    authedRouter.delete("/api/api-modelling/request/:id").handler(RequestRoutes::delete);
    router.get("/api/api-modelling/request/:id/usages").handler(RequestRoutes::getRequestReferences);
    // Resolving variables is a PUT on one request id through authedRouter, while the usage lookup
    // above is a GET on router.
    authedRouter.put("/api/api-modelling/request/:id/resolve-variables").handler(RequestRoutes::removeVariableInReferredObjects);

    router.post("/api/api-modelling/:ctxId/send").handler(ApiModellingRoutes::send);
    // The path to parse comes in as a single segment. The generator routes below take their whole
    // input from the body.
    router.post("/api/api-modelling/parse-path/:path").handler(ApiModellingRoutes::pathParser);
    router.post("/api/api-modelling/generate/jsonpath").handler(ApiModellingRoutes::jsonPathGenerator);
    router.post("/api/api-modelling/generate/xpath").handler(ApiModellingRoutes::xPathGenerator);
    // endregion

    // region Custom API Login
    // endregion

    // region Database Connection
    router.post("/api/database-modelling/test-connection").handler(DatabaseConnectionRoutes::testConnection);
    router.get("/api/database-modelling/databases").handler(DatabaseConnectionRoutes::getDatabases);
    router.post("/api/database-modelling/:databaseId/query/execute").handler(DatabaseConnectionRoutes::sendQuery);
    router.get("/api/database-modelling/query-usage/:id").handler(DatabaseConfigurationController::collectQueryUsage);
    // endregion

    // region Database Configuration
    router.get("/api/database-configuration/path/:path").handler(DatabaseConfigurationController::getModelByPath);
    router.get("/api/database-configuration/path/").handler(DatabaseConfigurationController::getDirectoryStructure);
    // Create and update use the bare collection path with a trailing slash and differ only by
    // method.
    authedRouter.post("/api/database-configuration/").handler(DatabaseConfigurationController::create);
    authedRouter.put("/api/database-configuration/").handler(DatabaseConfigurationController::update);
    router.get("/api/database-configuration/:id").handler(DatabaseConfigurationController::read);
    router.get("/api/database-configuration/").handler(DatabaseConfigurationController::readAll);
    authedRouter.post("/api/database-configuration/add/folder").handler(DatabaseConfigurationController::createDirectory);
    authedRouter.put("/api/database-configuration/rename").handler(DatabaseConfigurationController::rename);
    authedRouter.put("/api/database-configuration/move").handler(DatabaseConfigurationController::move);
    // The ':path/:id' delete has two segments, so it does not compete with the one-segment ':id'
    // routes.
    authedRouter.delete("/api/database-configuration/:path/:id").handler(DatabaseConfigurationController::moveToTrash);
    authedRouter.post("/api/database-configuration/duplicate/:path/:title").handler(DatabaseConfigurationController::duplicate);
    // endregion

    // region Data Driven Storage
    authedRouter.put("/api/data-driven").handler(DataDrivenStorageController::update);
    router.get("/api/data-driven").handler(DataDrivenStorageController::readAll);
    router.get("/api/data-driven/usage/:id").handler(DataDrivenStorageController::usage);
    // The fixed 'path' comes before ':id' on the next line. 'path/:path' has two segments and does
    // not compete with ':id'.
    router.get("/api/data-storage/path").handler(DataDrivenStorageController::getDirectoryStructure);
    router.get("/api/data-storage/:id").handler(DataDrivenStorageController::read);
    router.get("/api/data-storage/path/:path").handler(DataDrivenStorageController::getModelByPath);
    authedRouter.delete("/api/data-storage/:path/:id").handler(DataDrivenStorageController::moveToTrash);
    authedRouter.put("/api/data-storage/rename").handler(DataDrivenStorageController::rename);
    authedRouter.put("/api/data-storage/move").handler(DataDrivenStorageController::move);
    authedRouter.post("/api/data-storage/duplicate/:path/:title").handler(DataDrivenStorageController::duplicate);
    authedRouter.post("/api/data-storage/add/folder").handler(DataDrivenStorageController::createDirectory);
    authedRouter.post("/api/data-storage/add/model").handler(DataDrivenStorageController::create);
    // endregion

    // region files
    router.get("/api/files").handler(FilesController::readAll);
    router.get("/api/files/usage").handler(FilesController::usage);
    router.get("/api/files/path").handler(FilesController::getDirectoryStructure);
    // ':path' is one segment, so a nested file location arrives without a raw slash.
    authedRouter.delete("/api/files/:path").handler(FilesController::delete);
    authedRouter.put("/api/files/rename").handler(FilesController::rename);
    authedRouter.put("/api/files/move").handler(FilesController::move);
    authedRouter.post("/api/files/duplicate").handler(FilesController::duplicate);
    authedRouter.post("/api/files/add/folder").handler(FilesController::createDirectory);
    // Creation takes its target location from the path, unlike the other file writes, which take
    // theirs from the body.
    authedRouter.post("/api/files/add/model/:path").handler(FilesController::create);
    // endregion

    // region system
    router.get("/api/system/shutdown").handler(ctx -> SystemRoutes.shutdown(ctx, vertx));
    router.get("/api/version").handler(VersionRoutes::getVersion);
    // endregion

    // region Log
    router.get("/api/logs").handler(LogRoutes::getAllLogPaths);
    // ':path' is one segment, matched after the list route above.
    router.get("/api/logs/:path").handler(LogRoutes::getLogging);
    // endregion

    // region Telemetry
    router.get("/api/telemetry/config").handler(TelemetryRoutes::getTelemetryConfig);
    // Telemetry config is changed through POST, not PUT.
    router.post("/api/telemetry/config").handler(TelemetryRoutes::updateTelemetryConfig);
    // endregion

    // region Licence
    router.get("/api/licence").handler(LicenceRoutes::getLicence);
    router.put("/api/licence").handler(LicenceRoutes::updateLicence);
    router.put("/api/licence/validate").handler(LicenceRoutes::validateLicenceFile);

    // License flow
    router.post("/api/license/send-code").handler(LicenceRoutes::sendCode);
    router.post("/api/license/verify-code").handler(LicenceRoutes::verifyCode);
    // Like shutdown, this handler receives the vertx instance as well as the routing context.
    router.get("/api/license/features")
        .handler(ctx -> LicenceRoutes.getFeatures(ctx, vertx));
    // endregion

    // region Git

    // endregion

    // region Season images
    router.get("/api/season-images/:imageName").handler(SeasonImagesRoutes::getImages);
    // endregion

    // region Test step migration
    // endregion

    // region Parameterize
    // endregion

    try {
      // FileSystemAccess.ROOT allows the 'webappPath' setting to be an absolute path anywhere on
      // disk. When the key is missing, 'josf-app' is used, resolved against the working directory.
      StaticHandler appServe = StaticHandler.create(FileSystemAccess.ROOT, Starter.config.getString("webappPath", "josf-app"));

      // With caching off, file properties are not cached, so a changed file is served on the next
      // request.
      appServe.setCachingEnabled(false);
      // Mounted after every API route. The '/josf-app/' prefix is not part of the file lookup, so
      // '/josf-app/index.html' reads index.html from the web root.
      router.route("/josf-app/*").handler(appServe);
    } catch (Exception e) {
      // Any failure while building the static handler, including a missing config object, is only
      // logged. The API server still starts, just without the web app.
      log.error("Something wen't wrong setting webapp: ", e);
    }

    // listen binds the port asynchronously, and the callback settles the deploy promise, so the
    // verticle counts as deployed only once the port is bound.
    vertx.createHttpServer().requestHandler(router).listen(josfPort, result -> {
      if (result.succeeded()) {
        // The promise is completed before logging, so whatever waits on the deployment carries on
        // at once.
        promise.complete();
        log.info("JOSF started succesfully!");
      } else {
        // Failed
        Throwable cause = result.cause();
        // The deploy promise is failed first, but the exit below may end the process before
        // anything waiting on it reacts.
        promise.fail(cause);
        // The banner has exactly one format specifier, '%s', which String.format fills with the
        // port on the next line. Any literal percent sign added to the text would have to be
        // written as '%%'.
        String errorMessage = "\n  ______ _____  _____   ____  _____  \n |  ____|  __ \\|  __ \\ / __ \\|  __ \\ \n | |__  | |__) | |__) | |  | | |__) |\n |  __| |  _  /|  _  /| |  | |  _  / \n | |____| | \\ \\| | \\ \\| |__| | | \\ \\ \n |______|_|  \\_\\_|  \\_\\\\____/|_|  \\_\\\n                                     \n\nUnable to start JOSF.\nCurrent port settings is set to `%s`. \nChange the http.port property in `api/src/main/conf/config.json` to an unused port.\nJOSF was already running. This instance will selfdestruct.\n\n     _.-^^---....,,--       \n _--                  --_  \n<                        >)\n|                         | \n \\._                   _./  \n    ```--. . , ; .--'''       \n          | |   |             \n       .--||  | |--.   \n       `-----------'   \n          | ;  :|     \n _____.,-@@@@@@@@@~,._____\n";
        log.error(String.format(errorMessage, josfPort));
        // Logs the bind error itself after the banner.
        log.error(cause);
        // Ends the whole JVM with status 0 right after logging, so nothing else in the process
        // keeps running after a failed bind.
        System.exit(0);
      }

    });
  }
}
