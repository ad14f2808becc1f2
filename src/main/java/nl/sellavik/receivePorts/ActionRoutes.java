/*
 * Runs one test step sent as a JSON request and returns the step, now filled with result, message
 * and timings, as JSON. The body is read on a worker thread, mapped to a TestStep and run against
 * the TestContext named by its contextId. The step kind chooses the path: a web action gets a
 * locator strategy and a typed test object, is parsed into an action and run under a retrying
 * TimedExecution between before and after hooks. An API action builds and sends a request, a data
 * sheet reference copies one row into context buffers, and a database action runs a stored query.
 * The static classifier, locator and buffer-translation helpers below serve that path.
 */
package nl.sellavik.receivePorts;

import com.jayway.jsonpath.InvalidPathException;

import io.vertx.core.WorkerExecutor;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import josf.action.ActionExecutor;
import josf.action.ActionParser;
import josf.action.BaseAction;
import josf.action.Result;
import josf.action.Status;
import josf.action.TestData;
import josf.action.api.ApiAction;
import josf.action.common.CommonAction;
import josf.action.common.CommonObject;
import josf.action.database.DatabaseAction;
import josf.action.database.DatabaseObject;
import josf.action.file.FileAction;
import josf.action.file.FileObject;
import josf.action.web.WebAUT;
import josf.action.web.WebAction;
import josf.action.web.WebObject;
import josf.hooks.HooksController;
import josf.locators.CombinedStrategyLocator;
import josf.locators.XPathLocator;
import josf.model.KeyValuePair;
import josf.model.apiModelling.ApiObject;
import josf.model.apiModelling.Host;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.datadriven.DataDrivenStorage;
import josf.model.datadriven.VariableRunData;
import josf.model.datadriven.compare.ConditionalComparator;
import josf.model.pageObjects.PageObject;
import josf.model.pageObjects.exceptions.PageObjectNotFoundException;
import josf.model.testStep.TestObject;
import josf.model.testStep.TestStep;
import josf.model.testStep.actionTypes.QueryResult;
import josf.model.testStep.actionTypes.WebStep;
import josf.object.strategy.ObjectStrategyParser;
import josf.object.strategy.WebObjectStrategy;
import josf.packs.ActionPack;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.api.ApiHostController;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.receivePorts.databases.DatabaseConnectionRoutes;
import nl.sellavik.receivePorts.databases.databaseExceptions.QueryExecutionException;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.test.TestContextController;
import nl.sellavik.test.data.objectMap.DataTransformation;
import nl.sellavik.utility.TimedExecution;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.openqa.selenium.By;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriverException;

import webApp.Starter;

public class ActionRoutes {

    /**
     * Built once and shared by every request. It builds the real action for a step and also serves
     * as the classifier: the isXxxAction probes parse the action name against a trial object and
     * check which action type comes back.
     */
    private static final ActionParser actionParser =
            new ActionParser(ActionPack.getActionClasses());

    private static Logger LOG = Logger.getLogger(ActionRoutes.class.getName());

    /**
     * The whole step runs inside executeBlocking, so browser calls, HTTP sends and the database
     * join block a worker thread instead of the event loop. statusCode is an AtomicInteger because
     * the worker lambda sets it and the onSuccess callback reads it, and a lambda can only capture
     * an effectively final holder. Inside the block every Throwable is caught, so it returns
     * either the serialised step or an ErrorResponse body.
     */
    public static void execute(RoutingContext routingContext, WorkerExecutor executorThread) {

        // OK is the default, an error sets another status code
        AtomicInteger statusCode = new AtomicInteger(200);

        executorThread.executeBlocking(() -> {

            JsonObject request = routingContext.body().asJsonObject();

            JsonObject response = new JsonObject();

            // The project-id header scopes every lookup below: page objects, API requests,
            // resources and hosts, data sheets and database configurations.
            String projectId = routingContext.request().headers().get("project-id");

            // A new TimedExecution is made for each request because retryStep may shorten its
            // duration and turn off retries for this step alone. A shared instance would carry
            // that change over to later steps.
            TimedExecution timedExecution = initRetry();

            // An unknown contextId leaves ctx null. The assertNotNull below then throws an
            // AssertionError, which the outer catch turns into a 500 response.
            TestContext ctx = Starter.contextMap.get(request.getString("contextId"));

            // SimpleDateFormat is not thread-safe, so a new one is made for each request. The
            // pattern comes from the FormatDateTime config key and falls back to an ISO-like
            // pattern with milliseconds.
            DateFormat dateFormat = new SimpleDateFormat(Starter.config.getString("FormatDateTime", "yyyy-MM-dd'T'HH:mm:ss.SSS"));

            boolean databaseStepFlag = false;

            try {

                Assert.assertNotNull(ctx);

                TestContextController contextController = new TestContextController(ctx);

                // The JsonObject is turned back into text and read with the framework mapper to
                // get a TestStep. A body that does not map raises an IOException, which the outer
                // catch answers with a 500.
                TestStep step = ObjectMapper.getMapper().readValue(request.toString(), TestStep.class);

                // Buffer references are resolved before locator selection and action
                // classification, so those steps see final values. translateBuffers turns a null
                // string into "", so the object string is never null after this point.
                if (step.webAction != null) {

                    step.webAction.object.object = translateBuffers(step.webAction.object.object, ctx);
                    // Only options whose value is a String are translated. Other option values
                    // reach the action unchanged.
                    step.webAction.options.forEach((josfActionOption -> {
                        if (josfActionOption.value instanceof String) {
                            josfActionOption.value = translateBuffers((String) josfActionOption.value, ctx);
                        }
                    }));

                    // setPartialTextBuffer therefore gets its test data with any buffer references
                    // left in the text.
                    if (!"setPartialTextBuffer".equals(step.webAction.actionName)) {
                        // the test data of setPartialTextBuffer is not translated here
                        step.webAction.testdata.data = translateBuffers(step.webAction.testdata.data, ctx);
                    }
                }

                // A disabled step is only marked SKIP and then serialised. No hooks run and no
                // action is parsed.
                if (step.isDisabled) {
                    step.result = Status.SKIP.name();
                } else if (step.webAction != null) {
                    WebObjectStrategy webObjectStrategy = null;
                    int elementIndex = 0;
                    // The object type picks the locator strategy. flat, raw and pageScanner have
                    // no break and fall into default, so all three get the same string-based
                    // choice as any unknown type.
                    switch (step.webAction.object.type) {
                        case "pageObjectReference":
                            // A missing page object raises PageObjectNotFoundException, which the
                            // outer catch answers with a 404.
                            PageObject pageObject = PageObjectController.getTestObject(projectId, step.webAction.object.pageObjectReference);
                            List<TestObject> objectList = pageObject.getTestObjects();

                            // Each locator of the page object is translated separately. The list
                            // is then merged by combineStrategies: one locator is used directly,
                            // several are joined into one combined locator.
                            objectList.forEach(object -> object.object = translateBuffers(object.object, ctx));

                            // The page object index is 1-based text turned into a 0-based index.
                            // For example "2" gives elementIndex 1. A blank or non-numeric index
                            // throws NumberFormatException, an IllegalArgumentException, which
                            // ends in a 500 response.
                            elementIndex = Integer.parseInt(translateBuffers(pageObject.getIndex(), ctx)) - 1;
                            webObjectStrategy = combineStrategies(objectList);
                            break;
                        case "flat":
                        case "raw":
                        case "pageScanner":
                            // raw and pageScanner objects are handled as flat locators
                        default:
                            // if object == xpath or url -> xpathlocator
                            // if object == "" -> null
                            // if object == action specific -> specific locator (js file, etc)
                            // else -> xpathlocator

                            if(stepRequiresWebAUT(step.webAction)) {
                                // For browser steps, XPath or JSON-path strings and strings
                                // starting with http or ftp are stored as XPathLocator locations
                                // unchanged, including any xpath= prefix. getWebObjectStrategy, by
                                // contrast, strips that prefix.
                                if (isXpathOrJsonPath(step.webAction.object.object)) {
                                    webObjectStrategy = new XPathLocator();
                                    webObjectStrategy.setStrategyLocation(step.webAction.object.object);
                                } else if (isProtocol(step.webAction.object.object)) {
                                    webObjectStrategy = new XPathLocator();
                                    webObjectStrategy.setStrategyLocation(step.webAction.object.object);
                                } else if ("".equals(step.webAction.object.object)) {
                                    // An empty object means the action works without an element.
                                    // The null strategy is then passed to the classifiers and to
                                    // the test object.
                                    webObjectStrategy = null;
                                } else {
                                    try {
                                        ObjectStrategyParser objectStrategyParser = new ObjectStrategyParser();
                                        // ObjectStrategyParser signals a string that matches no
                                        // known strategy with IllegalArgumentException. The catch
                                        // turns that into an XPath locator, so a bad string fails
                                        // later during execution, where it gets the locator error
                                        // message and hint, rather than here.
                                        webObjectStrategy = (WebObjectStrategy) objectStrategyParser.parse(step.webAction.object.object);
                                    } catch (IllegalArgumentException noLocator) {
                                        // default to assuming that the user made a mistake and wanted to use an xpath locator
                                        webObjectStrategy = new XPathLocator();
                                        webObjectStrategy.setStrategyLocation(step.webAction.object.object);
                                    }
                                }
                            } else {
                                // Steps that need no browser skip strategy parsing. Any non-empty
                                // string is only carried in an XPathLocator.
                                if ("".equals(step.webAction.object.object)) {
                                    webObjectStrategy = null;
                                } else {
                                    XPathLocator fallBack = new XPathLocator();
                                    fallBack.setStrategyLocation(step.webAction.object.object);
                                    webObjectStrategy = fallBack;
                                }
                            }
                    }

                    TestData testData = new TestData(step.webAction.testdata.data);

                    // Create the test object based on the action type
                    josf.action.TestObject testObject;
                    // An empty actionId is rejected here with a 500. A null actionId would raise
                    // NullPointerException, which gets the "step not found" 500 message.
                    if (step.webAction.actionId.length() == 0)
                        throw new IllegalArgumentException("Error: It seems the action was unidentified (actionId was empty).");
                    else if (isWebAction(step.webAction.actionId, webObjectStrategy)) {
                        // The probes run in a fixed order: web, API, database, common, file. The
                        // first probe whose parsed action has the matching type decides the test
                        // object. Web and API probes get the strategy; the other three get the raw
                        // object string. A web step that needs no browser, such as a timed pause,
                        // keeps aut null.
                        WebAUT aut = null;
                        if (stepRequiresWebAUT(step.webAction))
                            aut = contextController.getWebAUT();
                        testObject = new WebObject(aut, webObjectStrategy, elementIndex);
                    } else if (isApiAction(step.webAction.actionId, webObjectStrategy)) {
                        // An API action works on the most recent response stored in the context.
                        // With no earlier response, the assertion fails and the request ends as a
                        // 500 "Response not found".
                        ApiResponse previousApiResponse = ctx.getApiResponse().response;
                        Assert.assertNotNull("Response not found", previousApiResponse);
                        testObject = new ApiObject(previousApiResponse, webObjectStrategy);
                    } else if (isDatabaseAction(step.webAction.actionId, step.webAction.object.object)) {
                        // Database, common and file objects get only the strategy string. With no
                        // strategy they get the "empty" marker or their no-argument constructor.
                        if (webObjectStrategy != null)
                            testObject = new DatabaseObject(webObjectStrategy.getStrategy());
                        else
                            testObject = new DatabaseObject("empty");
                    } else if (isCommonAction(step.webAction.actionId, step.webAction.object.object)) {
                        if (webObjectStrategy != null)
                            testObject = new CommonObject(webObjectStrategy.getStrategy());
                        else
                            testObject = new CommonObject();
                    } else if (isFileAction(step.webAction.actionId, step.webAction.object.object)) {
                        if (webObjectStrategy != null)
                            testObject = new FileObject(webObjectStrategy.getStrategy());
                        else
                            testObject = new FileObject();
                    } else
                        throw new ApplicationUnderTestException("Unknown action type");

                    // Get action from actionParser by string
                    BaseAction action = actionParser.parse(step.webAction.actionId, step.webAction.subActionId, testObject, testData, step.webAction.options, ctx);
                    // The executor is made once and run again on each retry. The same action
                    // instance is reused, and its result is reset at the start of every attempt.
                    ActionExecutor executor = new ActionExecutor(action);

                    // start is taken before the before-hooks. executionTimeMs therefore covers the
                    // hooks and every retry attempt, not just the last one.
                    Instant start = Instant.now();
                    try {
                        HooksController.runBeforeWebActionHooks(ctx, step);

                        LOG.info("Executing step " + step.toString());

                        // For steps that may not be retried, the window shrinks to 500 ms and
                        // skipRetry is set. For example, web-wait or a browserless file
                        // verification gets a single attempt.
                        if (!retryStep(step)) {
                            timedExecution.duration = Duration.ofMillis(500);
                            timedExecution.skipRetry = true;
                            LOG.info("Disable step retry-mechanism for this step only.");
                        }

                        // TimedExecution repeats this block on any Throwable except
                        // InvalidSelectorException and LinkageError. Each attempt resets the
                        // result to INFO, the step's result and the timestamp, so only the last
                        // attempt's values remain.
                        timedExecution.Execute(() -> {
                            action.setResult(Status.INFO, "");
                            step.result = null;
                            step.message = null;
                            step.executionTimestamp = Instant.now().toString();
                            executor.execute();

                            // With takeScreenshot equal to "1", a successful attempt also stores a
                            // full-page PNG as Base64. If writing the image fails, only the bytes
                            // already written are encoded, which may give an empty string.
                            if (action instanceof WebAction && "1".equals(step.webAction.takeScreenshot)) {
                                if (ctx.getWebAUT() != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    try {
                                        //take a full page screenshot
                                        ImageIO.write(WebElementRoutes.screenshotFullPage(ctx.getWebAUT()), "png", baos);
                                    } catch (IOException | IndexOutOfBoundsException e) {
                                        LOG.error("Unable to take a full page screenshot", e);
                                        // do nothing | the screenshot won't be shown
                                    }

                                    byte[] imageBytes = baos.toByteArray();
                                    step.webAction.screenshot = Base64.getEncoder().encodeToString(imageBytes);
                                }
                            }

                            // Status and message are copied to the step before the assertions. A
                            // failing last attempt therefore leaves its FAIL, ERROR or FATAL on
                            // the step, and the catch below uses that non-null result to keep it.
                            step.result = action.getResult().getStatus().toString();
                            step.message = action.getResult().getMessage();
                            step.executionTimeMs = Duration.between(start, Instant.now()).toMillis();

                            // Force the AssertionError with a matcher, so it does not depend on the Java option -ea
                            MatcherAssert.assertThat(action.getResult().getStatus(), Matchers.is(Matchers.not(Status.FATAL)));
                            // Each of the three statuses raises an AssertionError, which
                            // TimedExecution retries until its duration runs out. Any other status
                            // ends the loop.
                            MatcherAssert.assertThat(action.getResult().getStatus(), Matchers.is(Matchers.not(Status.ERROR)));
                            MatcherAssert.assertThat(action.getResult().getStatus(), Matchers.is(Matchers.not(Status.FAIL)));
                        });
                    } catch (Throwable throwable) {
                        // This is reached when the last attempt still threw, or when a
                        // non-retryable exception such as InvalidSelectorException or a
                        // LinkageError was thrown.
                        LOG.info("Error in step execution: " + throwable.toString());

                        step.executionTimeMs = Duration.between(start, Instant.now()).toMillis();

                        // Locator-type failures, including their subclasses through
                        // isAssignableFrom, and timeouts all become ERROR. Their message names the
                        // locator that failed.
                        if (NotFoundException.class.isAssignableFrom(throwable.getClass()) ||
                                StaleElementReferenceException.class.isAssignableFrom(throwable.getClass()) ||
                                InvalidSelectorException.class.isAssignableFrom(throwable.getClass()) ||
                                InvalidElementStateException.class.isAssignableFrom(throwable.getClass()) ||
                                InvalidPathException.class.isAssignableFrom(throwable.getClass()) ||
                                NoClassDefFoundError.class.isAssignableFrom(throwable.getClass()) ||
                                throwable instanceof TimeoutException) {
                            step.result = Status.ERROR.name();

                            try {
                                // For a non-web action the cast throws ClassCastException. It is
                                // only logged, so the message stays empty and the throwable's own
                                // message is used further down.
                                WebObject webObject = (WebObject) action.getObject();

                                String locator = "";

                                // With no strategy string, the parsed By is shown instead, so the
                                // message always names some locator.
                                if (webObject.getObjectStrategy().getStrategy() != null) {
                                    locator = webObject.getObjectStrategy().toString();
                                } else {
                                    locator = webObject.getObjectStrategy().parse().toString();
                                }

                                // The hint is empty for blank, XPath, JSON-path and protocol
                                // objects. It only adds text when the parser recognises a
                                // near-miss strategy.
                                step.message = String.format("Unable to locate element by: %s", locator) + unknownStrategyHint(step.webAction.object.object);
                            } catch (Exception exception) {
                                LOG.warn(exception.toString());
                            }
                        } else if (throwable instanceof AssertionError && step.result == null) {
                            step.result = Status.FAIL.name();
                        } else if (!(throwable instanceof AssertionError)) {
                            // Any other throwable becomes ERROR, even if an earlier line set a
                            // status.
                            step.result = Status.ERROR.name();
                        }

                        // Takes a screenshot on error unless the setting is explicitly disabled
                        if (action instanceof WebAction && ctx.getWebAUTList().size() > 0 // the check for the number of windows is important
                                && stepRequiresWebAUT(step.webAction)
                                && !"-1".equals(step.webAction.takeScreenshot)
                        ) {
                            // A failure screenshot is taken for any takeScreenshot value other
                            // than "-1", including an empty value. It requires a web action that
                            // needs a browser and at least one open window.
                            try {
                                step.webAction.screenshot = WebElementRoutes.getScreenShot(ctx.getWebAUT(), (WebObject) action.getObject());
                            } catch (Throwable scrollingWentWrong) {
                                // Use a simple screenshot of the driver
                                LOG.warn("Something went wrong, scrolling the object into view when creating the screenshot", scrollingWentWrong);
                                // If this plain screenshot also throws, the exception leaves this
                                // catch block and reaches the outer handlers, which answer with a
                                // 500.
                                step.webAction.screenshot = ctx.getWebAUT().getTakesScreenshot().getScreenshotAs(OutputType.BASE64);
                            }
                        }

                        // Only the exact NullPointerException class is matched, not its
                        // subclasses. The message then points to the top stack frame and replaces
                        // any earlier message.
                        if (NullPointerException.class.equals(throwable.getClass())) {
                            String fileName = throwable.getStackTrace()[0].getFileName();
                            String methodName = throwable.getStackTrace()[0].getMethodName();
                            int lineNumber = throwable.getStackTrace()[0].getLineNumber();

                            step.result = Status.ERROR.name();
                            step.message = String.format("NullPointerException in file `%s`, method `%s`, line `%d` ", fileName, methodName, lineNumber);
                        }

                        // This fallback fills the message only when nothing above set one, for
                        // example after an assertion failure with no locator message.
                        if (step.message == null || step.message.trim().equals("")) {
                            step.message = throwable.getMessage();
                        }
                    }

                    // After-hooks run for both passing and failing actions, because the inner
                    // catch handles every Throwable. An exception raised before the inner try,
                    // such as during action parsing, skips both hooks.
                    HooksController.runAfterWebActionHooks(ctx, step);
                } else if (step.apiAction != null) {
                    // Before-hooks run before the lookups. A failing lookup therefore skips the
                    // after-hooks and returns a 500.
                    HooksController.runBeforeApiCallHooks(ctx, step);

                    // The request, its resource and the resource's host are read in a chain by id,
                    // all within the same project.
                    Request apiRequest = RequestRoutes.read(projectId, step.apiAction.requestId);
                    Resource apiResource = ResourceRoutes.read(projectId, apiRequest.apiResourceId);
                    Host apiHost = ApiHostController.read(projectId, apiResource.apiHostId);

                    Instant start = Instant.now();
                    //merge the Api Resource, request and ApiAction into a Sendable Request
                    try {
                        SendableRequest sendableRequest = SendableRequest.create(apiHost, apiResource, apiRequest, ctx);
                        sendableRequest.reuseAuthentication = step.apiAction.reuseAuthentication;
                        // An override replaces the merged authorization only when authentication
                        // is not reused and the step carries an override.
                        if (!sendableRequest.reuseAuthentication && step.apiAction.overrideAuth != null) {
                            // overwrite the auth flow
                            sendableRequest.authorization = step.apiAction.overrideAuth;
                        }

                        // The translated request is stored on the step, so the response shows
                        // exactly what was sent after buffers were resolved.
                        step.apiAction.sentRequest = ApiModellingRoutes.translateSendableRequestBuffers(apiHost, sendableRequest, ctx);

                        step.executionTimestamp = Instant.now().toString();
                        ApiResponse apiResonse = ApiModellingRoutes.sendRequest(step.apiAction.sentRequest, ctx);
                        // Any received response counts as INFO whatever its HTTP status, and the
                        // status line becomes the message. Judging the response is left to later
                        // API actions.
                        step.result = Status.INFO.name();
                        step.apiAction.hasBeenSent = true;
                        step.message = apiResonse.statusLine;

                        step.apiAction.response = apiResonse;

                        ctx.addApiResponse(step.apiAction);
                    } catch (SocketTimeoutException | ConnectTimeoutException | NoHttpResponseException e) {
                        //Catching a request timeout
                        step.result = Status.ERROR.name();
                        // A timeout means the request went out, so hasBeenSent is true. The HTTP
                        // status stays 200 and the step JSON reports ERROR.
                        step.apiAction.hasBeenSent = true;
                        step.message = e.getMessage();
                        step.apiAction.response = null;
                    } catch (FileNotFoundException attachmentNotFound) {
                        step.result = Status.ERROR.name();
                        // A missing attachment stops the request before sending. The HTTP status
                        // stays 200.
                        step.apiAction.hasBeenSent = false;
                        step.message = attachmentNotFound.getMessage();
                        step.apiAction.response = null;
                    } catch (IllegalArgumentException e) {
                        // Unlike the timeout and attachment cases, these two set a 422 or 500
                        // code. The body is still the step JSON, not an ErrorResponse.
                        statusCode.set(422);
                        step.result = Status.ERROR.name();
                        step.message = e.getMessage();
                        step.apiAction.response = null;
                    } catch (Exception e) {
                        statusCode.set(500);
                        step.result = Status.ERROR.name();
                        step.message = e.getMessage();
                        step.apiAction.response = null;
                    }

                    // The duration is recorded on both success and failure, and covers building,
                    // translating and sending the request.
                    step.executionTimeMs = Duration.between(start, Instant.now()).toMillis();

                    HooksController.runAfterApiCallHooks(ctx, step);

                } else if (step.dataSheetReference != null) {

                    String id = step.dataSheetReference.dataSheetReferenceID;
                    // A deleted data sheet gives null here, which ends in a 500 with the message
                    // below.
                    DataDrivenStorage dataDrivenStorage = DataDrivenStorageController.read(projectId, id);

                    if (dataDrivenStorage == null) {
                        throw new IllegalArgumentException("The data sheet is no longer present");
                    }

                    // row based evaluation
                    List<VariableRunData> activeVariableRunDataList = Stream.of(dataDrivenStorage.getVariableRunDataList()).filter(row -> row.isActive()).collect(Collectors.toList());
                    int max;

                    StringBuffer stepMessage = new StringBuffer();

                    step.executionTimestamp = Instant.now().toString();

                    VariableRunData variableRunData;
                    // Only active rows are candidates. A null selection type makes the enum switch
                    // throw NullPointerException, which gets the generic "step not found" 500.
                    switch (step.dataSheetReference.rowSelectionType) {

                        case RANDOM_ROW:
                            //pick a random row
                            max = activeVariableRunDataList.size();

                            if (max == 0) {
                                throw new IllegalArgumentException("There are no rows in this data sheet");
                            }

                            // SecureRandom picks an index uniformly in [0, max). For example, 3
                            // active rows give index 0, 1 or 2.
                            int random = new SecureRandom().nextInt(max);
                            variableRunData = activeVariableRunDataList.get(random);
                            break;

                        case ROW_BY_NAME: // filter by name
                            String rowName = step.dataSheetReference.filterOptions.data;
                            // Names must match exactly. If several active rows share the name, the
                            // first in sheet order wins.
                            Optional<VariableRunData> optionalVariableRunData = activeVariableRunDataList.stream()
                                    .filter(variables -> variables.getName().equals(rowName))
                                    .findFirst();

                            if (!optionalVariableRunData.isPresent()) {
                                throw new IllegalArgumentException("The data row '" + rowName + "' is not existing or has been deactivated");
                            }

                            variableRunData = optionalVariableRunData.get();
                            break;

                        case FILTERED_ROW: // filter by expression argument
                            ConditionalComparator condition = step.dataSheetReference.filterOptions.condition;
                            // For each active row, the value of the column named by
                            // condition.first is compared with the translated condition.second. If
                            // a row lacks that column, get() throws NoSuchElementException, and
                            // the request ends as a 500 "Unknown error".
                            Stream<VariableRunData> possibilities = activeVariableRunDataList.stream().filter(dataList -> {
                                String first = Arrays.stream(dataList.getData())
                                        .filter(kv -> kv.key.equals(step.dataSheetReference.filterOptions.condition.first))
                                        .map(kv -> kv.value)
                                        .findFirst().get();

                                String second = step.dataSheetReference.filterOptions.condition.second;
                                second = translateBuffers(second, ctx);

                                return condition.getComparatorType().compare(first, second);
                            });
                            List<VariableRunData> rundatas = possibilities.collect(Collectors.toList());

                            max = rundatas.size();
                            if (max == 0) {
                                throw new IllegalArgumentException("These filters do not result to any row or contain disabled rows");
                            }

                            // One matching row is chosen at random, the same way as RANDOM_ROW.
                            int randomIndex = new SecureRandom().nextInt(max);
                            variableRunData = rundatas.get(randomIndex);
                            break;

                        default:
                            // The whole step is logged so an unknown selection type can be
                            // inspected. The throw then gives a 500.
                            LOG.error(new JsonObject(Json.encode(step)));
                            throw new IllegalArgumentException("That selection type does not existing");
                    }

                    KeyValuePair[] variableList = variableRunData.getData();


                    // Set the buffers in the context
                    stepMessage.append("Setting variables from row ").append(variableRunData.getName()).append("\n");
                    // Each column becomes a context buffer that later steps resolve through
                    // translateBuffers. For example, row "row1" with user=a1 gives the message
                    // "Setting variables from row row1" and then "${user} set to `a1`".
                    for (KeyValuePair keyValuePair : variableList) {
                        ctx.addBuffer(keyValuePair.key, keyValuePair.value);
                        stepMessage.append("${").append(keyValuePair.key).append("} set to `").append(keyValuePair.value).append("`\n");
                    }

                    // no exception occurred here, set the INFO status
                    Result stepResult = new Result();
                    stepResult.setMessage(stepMessage.toString());
                    stepResult.setStatus(Status.INFO);

                    // set the required attributes for the step result to be visibile
                    step.result = stepResult.getStatus().name();
                    step.message = stepResult.getMessage();
                    // No external work is timed for a data sheet step, so the duration is fixed at
                    // 0.
                    step.executionTimeMs = 0L;

                    // the used variables are saved to the step
                    step.dataSheetReference.usedVariables = variableList;

                } else if (step.databaseAction != null) {
                    //Handle a query on a database

                    databaseStepFlag = true;

                    String queryId = step.databaseAction.queryId;
                    String dbConfigId = step.databaseAction.databaseId;

                    DatabaseConfiguration dbConfig = DatabaseConfigurationController.read(projectId, dbConfigId);
                    StringBuffer stepMessage = new StringBuffer();
                    Result stepResult = new Result();

                    // A missing configuration or query list is rejected here, before the query
                    // lookup. A null queryId would make the equals call in the lookup throw
                    // NullPointerException, which ends in the "step not found" 500.
                    if (dbConfig == null || dbConfig.getQueries() == null) {
                        throw new IllegalArgumentException("Invalid database configuration or queries list.");
                    }

                    Optional<DatabaseQuery> optionalQuery = dbConfig.getQueries().stream().filter(q -> queryId.equals(q.getQueryId())).findFirst();

                    if (!optionalQuery.isPresent()) {
                        throw new IllegalArgumentException("Query not found. Please provide a valid queryId.");
                    }

                    step.executionTimestamp = Instant.now().toString();

                    DatabaseQuery query = optionalQuery.get();

                    // The SQL text is translated before execution, so both the executed query and
                    // the messages show resolved values.
                    query.setExecutionString(translateBuffers(query.getExecutionString(), ctx));

                    //Create a sql client for the database configuration
                    SQLClient client = contextController.getSqlClient(routingContext.vertx(), dbConfig);

                    //Execute the query and grab the result, this is a CompletableFuture, because the call is asynchronous
                    CompletableFuture<String> futureResult = DatabaseConnectionRoutes.executeQuery(client, query);

                    //Null by default, when it has a value, it is stored in the query result of the step.
                    AtomicReference<String> rawQueryResult = new AtomicReference<String>(null);

                    /*
                     * .handle() maps the outcome of the query to the step result.
                     * -> The first argument is the string result if one was returned
                     * -> The second argument is the exception thrown if there was one (wrapped in a CompletionException if needed)
                     */
                    Instant start = Instant.now();
                    // join() blocks this worker thread until the query finishes. handle() always
                    // returns null, so join() does not rethrow a query failure. On failure only
                    // result and message are set; executionTimeMs and queryResult are left unset.
                    futureResult.handle((result, throwable) -> {
                        if (throwable != null) { // An error has occurred
                            stepResult.setStatus(Status.ERROR);
                            if (throwable instanceof QueryExecutionException) {
                                stepMessage.append("Please check your query('" + query.getExecutionString() + "') syntax: " + throwable.getMessage());
                            } else {
                                stepMessage.append("An unknown error has raised during executing query: `" + query.getExecutionString() + "' Errormessage: " + throwable.getMessage());
                            }
                            stepResult.setMessage(stepMessage.toString());
                            step.result = stepResult.getStatus().name();
                            step.message = stepResult.getMessage();
                        } else { // Expected case, either a result or not

                            // A non-empty string is kept as the raw result. A null or empty
                            // result, as from INSERT or UPDATE, still counts as INFO, and the
                            // QueryResult is built with a null raw result.
                            if (result != null && !result.isEmpty()) { //Got a result string
                                stepMessage.append("Query executed succesfully." + " \n Executed query: " + query.getExecutionString());
                                stepResult.setStatus(Status.INFO);
                                rawQueryResult.set(result);
                            } else { //Got no result string, modifier queries like INSERT, UPDATE etc don't return a result set. However, they did execute so we'll just add that they did so
                                stepMessage.append("Query executed succesfully, no result returned." + " \n Executed query: " + query.getExecutionString());
                                stepResult.setStatus(Status.INFO);
                            }

                            Instant end = Instant.now();
                            long difference = Duration.between(start, end).toMillis(); //Get the time difference
                            stepResult.setMessage(stepMessage.toString());

                            step.result = stepResult.getStatus().name();
                            step.message = stepResult.getMessage();
                            step.executionTimeMs = difference;

                            QueryResult queryResult = new QueryResult(rawQueryResult.get(), stepResult, difference);

                            step.databaseAction.queryResult = queryResult;
                            // Each successful query result is also added to the context's query
                            // responses, next to being stored on the step.
                            ctx.getQueryResponses().add(queryResult);
                        }
                        return null;
                    }).join();

                }

                // The step is serialised with all fields set above, and the local formatted time
                // is added as timestamp.
                response = JsonObject.mapFrom(step);
                response.put("timestamp", dateFormat.format(new Date()));

            } catch (IOException | IllegalArgumentException | WebDriverException | AssertionError | ApplicationUnderTestException error) {

                // The order of the catches decides the code. The listed types give 500 with their
                // message, PageObjectNotFoundException gives 404, NullPointerException gives 500
                // with a fixed "step not found" text, and anything else gives 500 "Unknown error".
                // NullPointerException must be caught before the final Throwable catch.
                String message = error.getMessage();

                statusCode.set(500);
                response = new ErrorResponse("0", message, request).getErrorResponse();
                LOG.error(response);
            } catch (PageObjectNotFoundException notFound) {
                statusCode.set(404);
                response = new ErrorResponse("0", notFound.getMessage(), request).getErrorResponse();
                LOG.error("A page object was not found", notFound);
            } catch (NullPointerException referenceError) {
                statusCode.set(500);
                response = new ErrorResponse("0", "Reference error, step not found: please save all work before executing this step", request).getErrorResponse();
                LOG.error("An unknown error has occured", referenceError);
            } catch (Throwable unkownError) {
                statusCode.set(500);
                response = new ErrorResponse("0", "Unknown error during execution", request, unkownError).getErrorResponse();
                LOG.error("An unknown error has occured", unkownError);
            }

            // The encoded string becomes the result of executeBlocking. onSuccess writes it with
            // the status code chosen above, 200 unless a branch changed it.
            return response.encode();

        }).onSuccess((result) -> routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .setStatusCode(statusCode.get())
                .end(result));

    }

    /**
     * These action ids are matched in lower case, so "Web-Wait" and "web-wait" are treated alike.
     */
    private static final Set<String> NON_RETRYABLE_WEB_ACTIONS =
            Set.of("web-wait", "acc-verify", "files-setup-download-path");

    /**
     * Web steps may be retried only when they are not in the set and need a browser. Browserless
     * web steps, such as file verifications, get a single attempt. Non-web steps return true,
     * although only the web path uses the retry loop.
     */
    private static boolean retryStep(TestStep step) {
        if (step.webAction != null) {
            if (NON_RETRYABLE_WEB_ACTIONS.contains(step.webAction.actionId.toLowerCase()))
                return false;
            return stepRequiresWebAUT(step.webAction);
        }

        return true;
    }

    /**
     * Decides whether a web action needs the browser, which controls whether a WebAUT is fetched,
     * how locators are parsed, retries and screenshots. The action is classified with a null
     * strategy. Anything that is not a web action returns false.
     */
    public static boolean stepRequiresWebAUT(WebStep webStep) {

        if (isWebAction(webStep.actionId, null)) {
            switch (webStep.actionId.toLowerCase()) {
                case "web-set-variable":
                    // web-set-variable needs a browser only when it points at an element, either
                    // through a page object reference or a non-blank locator. Otherwise it just
                    // stores test data.
                    return webStep.object.pageObjectReference != null || webStep.object.object.trim().length() > 0;

                case "web-wait":
                    // a timed pause doesn't need a browser, the other waits do.
                    return !"web-wait-timed-pause".equals(webStep.subActionId.toLowerCase());

                case "files-wait-for-download-complete":
                case "files-verify-file-size":
                case "files-verify-file-exists":
                    //verify functions related to download, however they are mere file verifications
                    return false;

                // Value comparisons such as equal-to, contains and greater-than work on plain
                // values and need no browser. An empty or other subaction is an element check and
                // needs one.
                case "web-verify":
                    if (!"".equals(webStep.subActionId)) {
                        switch (webStep.subActionId.toLowerCase()) {
                            case "web-verify-is-equal-to":
                            case "web-verify-contains":
                            case "web-verify-is-greater-than":
                            case "web-verify-is-greater-than-or-equal-to":
                            case "web-verify-is-less-than":
                            case "web-verify-is-less-than-or-equal-to":
                                return false;
                        }
                    }

                    // any other web-verify subaction is a standard web-verify which requires a browser.
                    return true;

                default:
                    return true;
            }
        }

        return false;
    }

    /**
     * Zero locators is rejected. One locator keeps its own strategy. Several are each parsed to a
     * By and joined, in list order, into one CombinedStrategyLocator. Each locator goes through
     * getWebObjectStrategy, so an unknown strategy throws here with no XPath fallback.
     */
    static WebObjectStrategy combineStrategies(List<TestObject> objectList) {
        WebObjectStrategy webObjectStrategy;
        if (objectList.size() == 0) {
            throw new IllegalArgumentException("A page object reference should have at least one locator");
        } else if (objectList.size() == 1) {
            webObjectStrategy = getWebObjectStrategy(objectList.get(0).object);
        } else {
            List<By> bys = new ArrayList<>();
            for (TestObject testObject : objectList) {
                bys.add(getWebObjectStrategy(testObject.object).parse());
            }
            webObjectStrategy = new CombinedStrategyLocator(bys);
        }
        return webObjectStrategy;
    }

    /**
     * The xpath= check ignores case. For example, "XPath=//div" is stripped to "//div". The
     * JSON-path and protocol cases keep the string unchanged. Any other string goes to the parser,
     * which may throw IllegalArgumentException for an unknown strategy.
     */
    public static WebObjectStrategy getWebObjectStrategy(String object) {
        ObjectStrategyParser objectStrategyParser = new ObjectStrategyParser();

        WebObjectStrategy webObjectStrategy;

        if (isXpathOrJsonPath(object)) {
            // fallback pure xpath or JSON path
            webObjectStrategy = new XPathLocator();
            if (object.toLowerCase().startsWith("xpath=")) {
                // strip the xpath= prefix
                object = object.substring("xpath=".length());
            }
            webObjectStrategy.setStrategyLocation(object);
        } else if (isProtocol(object)) {
            // when the object starts with http or ftp, use the locator as a pure xpath locator.
            webObjectStrategy = new XPathLocator();
            webObjectStrategy.setStrategyLocation(object);
        } else {
            webObjectStrategy = (WebObjectStrategy) objectStrategyParser.parse(object);
        }

        return webObjectStrategy;
    }

    /**
     * Checks whether the action name resolves to a web action.
     *
     * @param actionName          value of WebAction.actionId
     * @param webObjectStrategy   strategy of the trial web object
     */
    private static boolean isWebAction(String actionName, WebObjectStrategy webObjectStrategy) {
        try {
            WebObject tryObject = new WebObject(null, webObjectStrategy, 0);
            // The probe parses with a null AUT, test data, options and context. Any exception
            // during that parse counts as "not a web action", so classification depends on the
            // action accepting these null arguments.
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof WebAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static boolean isApiAction(String actionName, WebObjectStrategy webObjectStrategy) {
        try {
            ApiObject tryObject = new ApiObject(null, webObjectStrategy);
            // This is the same probe as isWebAction, built on an ApiObject with no response.
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof ApiAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static boolean isDatabaseAction(String actionName, String object) {
        try {
            DatabaseObject tryObject = new DatabaseObject(object);
            // Here the trial object is built from the raw object string, not from a strategy.
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof DatabaseAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static boolean isCommonAction(String actionName, String object) {
        try {
            CommonObject tryObject = new CommonObject(object);
            // This probe also builds its trial object from the raw object string.
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof CommonAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static boolean isFileAction(String actionName, String object) {
        try {
            FileObject tryObject = new FileObject(object);
            // This is the last probe tried. If it fails too, execute throws "Unknown action type".
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof FileAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns an empty hint for blank, XPath, JSON-path and protocol strings, and for any
     * RuntimeException from the parser. The result is appended directly to the locator error
     * message.
     */
    private static String unknownStrategyHint(String object) {
        if (object == null || object.isBlank() || isXpathOrJsonPath(object) || isProtocol(object)) {
            return "";
        }
        try {
            return new ObjectStrategyParser().unknownStrategyHint(object);
        } catch (RuntimeException noActionPacks) {
            return "";
        }
    }

    /**
     * A plain prefix check that is case-sensitive, except for xpath=. A "/" prefix already covers
     * "//", so "/html" matches. Strings starting with "$" or "@" are treated the same way. A null
     * string throws NullPointerException.
     */
    private static boolean isXpathOrJsonPath(String object) {
        return object.toLowerCase().startsWith("xpath=")
                || object.startsWith("//")
                || object.startsWith("./")
                || object.startsWith("/")
                || object.startsWith("(//")
                || object.startsWith("(./")
                || object.startsWith("(/")
                || object.startsWith("$")
                || object.startsWith("@");
    }

    /**
     * "http" also matches https and any other string with that start. The non-short-circuit |
     * evaluates both checks but gives the same result as ||.
     */
    private static boolean isProtocol(String object) {
        return object.startsWith("http") | object.startsWith("ftp");
    }

    /**
     * Every Throwable is retried except InvalidSelectorException and LinkageError, and
     * NoClassDefFoundError is a LinkageError. Duration, interval and maximum interval are read
     * from config, defaulting to 15 s, 50 ms and 500 ms.
     */
    private static TimedExecution initRetry() {
        TimedExecution timedExecution = new TimedExecution();
        timedExecution.expectedExceptions.add(Throwable.class);
        timedExecution.nonRetryableExceptions.add(InvalidSelectorException.class);
        timedExecution.nonRetryableExceptions.add(LinkageError.class);
        timedExecution.duration = Duration.ofSeconds(Starter.config.getInteger("showObjectTimeout", 15));
        timedExecution.interval = Duration.ofMillis(Starter.config.getInteger("retryIntervalMs", 50));
        timedExecution.maxInterval = Duration.ofMillis(Starter.config.getInteger("maxRetryIntervalMs", 500));
        return timedExecution;
    }

    /**
     * Translate buffers to the value by the TestContext
     *
     * @param flatRequest which to translate
     * @param ctx         which context to translate with
     */
    public static String translateBuffers(String flatRequest, TestContext ctx) {
        // Passes replaceToEmptyIfNotSet as true, so a null input comes back as "".
        return translateBuffers(flatRequest, ctx, true);
    }
    /*
     * Translate buffers for Json data */
    public static String translateBuffersForJson(String flatRequest, TestContext ctx) {
        // Runs the same three stages as translateBuffers in the same order, but uses the JSON
        // buffer substitution. A null input is returned as null, not "".
        if (flatRequest != null) {
            DataTransformation dataTransformation = new DataTransformation(ctx);
            flatRequest = dataTransformation.translateTable(flatRequest);
            flatRequest = dataTransformation.translateBufferForJson(flatRequest, true);
            flatRequest = dataTransformation.translateFunction(flatRequest);
        }
        return flatRequest;
    }
    /**
     * Translate buffers to the value by the TestContext
     *
     * @param flatRequest            which to translate
     * @param ctx                    which context to translate with
     * @param replaceToEmptyIfNotSet does replace with an empty string if the value is not found
     */
    public static String translateBuffers(String flatRequest, TestContext ctx, boolean replaceToEmptyIfNotSet) {
        if (flatRequest != null) {
            DataTransformation dataTransformation = new DataTransformation(ctx);
            // The order is tables first, then buffers, then functions. A function therefore sees
            // values already substituted, for example a buffer used as its argument.
            flatRequest = dataTransformation.translateTable(flatRequest);
            flatRequest = dataTransformation.translateBuffer(flatRequest, replaceToEmptyIfNotSet);
            flatRequest = dataTransformation.translateFunction(flatRequest);

        } else if (replaceToEmptyIfNotSet)
            flatRequest = "";

        return flatRequest;
    }
}
