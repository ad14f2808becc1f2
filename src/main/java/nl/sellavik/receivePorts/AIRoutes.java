package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import josf.ai.FormFiller.FormFiller;
import josf.ai.FormFiller.FormFillerConfiguration;
import josf.ai.FormFiller.FormFillerResult;
import josf.ai.gpt.ClaudeGPT;
import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.OllamaGPT;
import josf.ai.gpt.OpenAIGPT;
import josf.ai.gpt.RoundUsageListener;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ChatTask;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.ai.gpt.models.UsageUpdate;
import josf.ai.settings.ProjectAiSettings;
import josf.model.testStep.TestStep;
import josf.peripheral.GrillMe;
import josf.services.TelemetryService;
import josf.storage.workspace.AISettingsInterface;
import josf.storage.workspace.AzureClaudeGPTSettings;
import josf.storage.workspace.AzureOpenAIGPTSettings;
import josf.storage.workspace.ClaudeGPTSettings;
import josf.storage.workspace.OllamaGPTSettings;
import josf.storage.workspace.OpenAIGPTSettings;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.licence.LicenceResponseVerifier;
import nl.sellavik.models.licence.LicenceServiceClient;
import nl.sellavik.models.licence.SessionTokens;
import nl.sellavik.models.licence.TokenUsageReporter;

import webApp.JwtService;
import webApp.Starter;

/**
 * Vert.x {@link io.vertx.core.Handler} methods implementing the Vertx static
 * router.
 */
public class AIRoutes {
	public static final Logger LOG = Logger.getLogger(AIRoutes.class);

	/** Client for the licence service, used to report LLM token usage. */
	private static final LicenceServiceClient licenceServiceClient =
			new LicenceServiceClient(LicenceResponseVerifier.forLicenceService());

	/**
	 * Processes the request to fill the web form. Response 201 on success.
	 *
	 * @param routingContext
	 *            routing context with the http request and http response
	 *            context.
	 */
	public static void formFiller(RoutingContext routingContext) {
		FormFillerConfiguration config = routingContext.body().asPojo(FormFillerConfiguration.class);
		String contextId = config.getContextId();
		TestContext context = Starter.contextMap.get(contextId);
		int statusCode = 201;

		List<TestStep> steps = FormFiller.init(context).scan(config).build();

		FormFillerResult result = new FormFillerResult();
		result.setSteps(steps);
		result.setTitle(getTitle(context));
		routingContext.response().setStatusCode(statusCode).end(Json.encodePrettily(result));
	}

	/**
	 * Upgrades the request to a websocket for the AI chat assistant.
	 *
	 * The socket handles the messages <code>update-context</code>,
	 * <code>restore-history</code>, <code>user-prompt</code>,
	 * <code>tool-result</code> and <code>cancel</code>.
	 *
	 * @see josf.ai.gpt.GPTInterface
	 *
	 * @param routingContext
	 *            routing context with the http request, transformed to websocket
	 */
	public static void initGPT(RoutingContext routingContext) {
		String projectId = routingContext.request().getParam("projectId");
		// Read from the HTTP request before the upgrade, for use in all later update-context
		// messages.
		String sessionToken = sessionToken(routingContext);

		// A failed upgrade is not answered or logged here.
		routingContext.request().toWebSocket(ar -> {
			if (ar.succeeded()) {
				LOG.info("GPT WebSocket opened");
				ServerWebSocket socket = ar.result();
				// This holds the session for all later messages on this socket. Each
				// update-context replaces it with a newly created instance.
				AtomicReference<GPTInterface> gptInstance = new AtomicReference<>(null);
				AtomicBoolean cancelled = new AtomicBoolean(false);

				// Closing the socket cancels the running session and sets the flag. This stops
				// output to a socket that is gone.
				socket.closeHandler(closed -> {
					LOG.info("GPT WebSocket closed — cancelling active LLM session (gpt active: "
							+ (gptInstance.get() != null) + ")");
					cancelled.set(true);
					GPTInterface gpt = gptInstance.get();
					if (gpt != null) gpt.cancel();
				});

				socket.textMessageHandler(incomming -> {
					try {
						// Message names not handled below are ignored. A message that cannot be
						// decoded reaches the outer catch and is answered with an error chunk.
						WebSocketMessage message = Json.decodeValue(incomming, WebSocketMessage.class);

						if ("update-context".equals(message.message)) {
							ChatContext context = Json.decodeValue(message.data, ChatContext.class);
							LOG.info("GPT update-context received, task=" + context.getTask()
									+ " settingsId=" + context.getAiSettingsId());
							try {
								if (context.getTask() == ChatTask.GRILL_ME) {
									// Grill-me chats resolve their own settings id before the
									// settings are looked up.
									context.setAiSettingsId(GrillMe.aiSettingsId(projectId, context.getAiSettingsId()));
								}

								AISettingsInterface settings = getSettings(projectId, context);
								// The reporter may be null, for example with no valid session.
								// createGPT passes it on unchanged.
								GPTInterface gpt = createGPT(settings, usageReporter(sessionToken, settings));
								gptInstance.set(gpt);
								long t0 = System.currentTimeMillis();
								gpt.start(context);
								LOG.info("GPT start() completed in " + (System.currentTimeMillis() - t0) + "ms");
							} catch (IllegalArgumentException e) {
								// LLM platform is not yet configured (or something is off in the configuration).
								// Just use this message as the response back to the frontend.
								socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, e.getMessage()).toString());
							} catch (Exception e) {
								LOG.error("GPT update-context: unexpected error during start()", e);
								// Falls back to the exception class name when the exception has no
								// message.
								socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR,
										e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).toString());
							}

						} else if ("restore-history".equals(message.message)) {
							LOG.info("GPT restore-history received");
							GPTInterface gpt = gptInstance.get();
							if (null != gpt) {
								try {
									HistoryEntry entry = ObjectMapper.getMapper().readValue(message.data, HistoryEntry.class);
									gpt.restoreHistory(entry);
								} catch (JsonProcessingException e) {
									// Unreadable history is only logged, and no error is sent to
									// the frontend.
									LOG.error(e);
								}
							} else {
								socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, "No LLM platform configured.").toString());
							}

						} else if ("user-prompt".equals(message.message)) {
							LOG.info("GPT user-prompt received, gpt active: " + (gptInstance.get() != null));
							// We will get content from the user, pass it to the LLM and stream the reply
							GPTInterface gpt = gptInstance.get();
							if (null != gpt) {
								try {
									// The flag is reset for every new prompt. Otherwise a cancel
									// from an earlier prompt would keep suppressing every chunk of
									// this reply.
									cancelled.set(false);
									ChatMessage chatMessage = ObjectMapper.getMapper().readValue(message.data, ChatMessage.class);
									// The test context id and peripheral are applied first, and
									// refreshSystemPrompt runs after both updates.
									gpt.updateTestContextId(chatMessage.getTestContextId());
									gpt.updatePeripheral(chatMessage.getPeripheral());
									gpt.refreshSystemPrompt();
									// The peripheral has already been handed to the session, so it
									// is cleared from the message before the message is passed to
									// ask.
									chatMessage.setPeripheral(null);
									// Each callback checks the flag, so nothing is written after a
									// cancel message or after the socket has closed, even if the
									// LLM keeps streaming.
									gpt.ask(
											chatMessage,
											chunk -> { if (!cancelled.get()) socket.writeTextMessage(chunk); },
											err -> { if (!cancelled.get()) socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR,
													err != null ? err.getMessage() : "Unknown error").toString()); },
											() -> { if (!cancelled.get()) socket.writeTextMessage(new ResponseChunk(ResponseChunkType.DONE, "").toString()); }
									);
								} catch (Exception e) {
									LOG.error(e);
									socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR,
											e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).toString());
								}

							} else {
								socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, "No LLM platform configured.").toString());
							}
						} else if ("tool-result".equals(message.message)) {
							GPTInterface gpt = gptInstance.get();
							// Without a session the tool result is dropped and nothing is sent
							// back.
							if (null != gpt) gpt.submitFrontendToolResult(message.data);
						} else if ("cancel".equals(message.message)) {
							GPTInterface gpt = gptInstance.get();
							if (null != gpt) {
								gpt.cancel();
							}
							// The flag is set even when no session exists, so late callbacks from
							// an earlier session are still silenced.
							cancelled.set(true);
						}
					} catch (Exception e) {
						LOG.error("Unhandled error in WebSocket message handler", e);
						socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR,
								e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).toString());
					}
				});
			}
		});
	}

	/** The caller's licence session, taken from the token query parameter or
	 *  the Bearer Authorization header, or null when absent or invalid. */
	public static String sessionToken(RoutingContext routingContext) {
		String token = routingContext.request().getParam("token");
		String header = routingContext.request().getHeader("Authorization");
		// The token query parameter takes precedence over the header. The "Bearer " prefix is
		// matched case-sensitively.
		if (token == null && header != null && header.startsWith("Bearer ")) {
			token = header.substring("Bearer ".length());
		}
		// An invalid or absent token yields null, and no usage is reported for that chat.
		return JwtService.isValid(token) ? token : null;
	}

	/** Builds a usage reporter for the caller's session and LLM platform, or
	 *  null when the caller has no valid session or the reporter cannot be
	 *  created. Reporting only happens while telemetry is enabled. */
	public static RoundUsageListener usageReporter(String sessionToken, AISettingsInterface settings) {
		if (sessionToken == null) return null;
		try {
			TokenUsageReporter reporter = new TokenUsageReporter(
					licenceServiceClient, SessionTokens.following(sessionToken),
					LicenceRoutes.getFingerprint(), settings.getPlatform(), settings.getModelName());
			return whileSharingUsage(reporter);
		} catch (Exception e) {
			// Without a fingerprint the chat still works; only the usage is not reported.
			LOG.warn("Token usage will not be reported: the machine fingerprint could not be determined", e);
			return null;
		}
	}

	/** Guards a reporter so nothing is reported while telemetry is disabled:
	 *  both the round callbacks and the listeners derived via
	 *  {@code forSettings} are gated on the telemetry setting. */
	private static RoundUsageListener whileSharingUsage(RoundUsageListener reporter) {
		return new RoundUsageListener() {
			@Override
			public void onRoundComplete(UsageUpdate usage, boolean toolCall) {
				// Telemetry is checked on every round, so switching it off takes effect during a
				// running session.
				if (TelemetryService.isEnabled()) reporter.onRoundComplete(usage, toolCall);
			}

			@Override
			public RoundUsageListener forSettings(AISettingsInterface other) {
				// Derived listeners are wrapped as well; otherwise they would report regardless of
				// telemetry.
				return whileSharingUsage(reporter.forSettings(other));
			}
		};
	}

	/**
	 * Resolves the AI settings for a chat message from the project's AI
	 * settings. The requested settings id, or the default when none applies,
	 * drives the selection.
	 *
	 * @throws IllegalArgumentException when the platform is not configured yet
	 *             or the settings cannot be read
	 */
	public static AISettingsInterface getSettings(String projectId, ChatContext chatContext) {
		try {
			String platformId = ProjectAiSettings.roleOrDefault(projectId, chatContext.getAiSettingsId());
			// No requested id and no default means no platform, which is reported back the same
			// way.
			if (platformId == null) {
				throw new IllegalArgumentException("No LLM platform configured.");
			}

			return ProjectAiSettings.resolve(projectId, platformId);
		} catch (IOException e) {
			// The read failure becomes an IllegalArgumentException, so update-context sends its
			// message to the frontend as an error chunk.
			throw new IllegalArgumentException("The project's AI settings cannot be read: " + e.getMessage());
		}
	}

	/** Creates the correct {@link GPTInterface} for the selected platform,
	 *  reporting its round usage through {@code usage} (when non-null). */
	public static GPTInterface createGPT(AISettingsInterface settings, RoundUsageListener usage) {
		// The platform string must match the settings class. A mismatch fails the cast with
		// ClassCastException, which update-context reports through its generic catch.
		GPTInterface gpt = switch (settings.getPlatform()) {
		case "azure_claude" -> new ClaudeGPT((AzureClaudeGPTSettings) settings);
		case "claude" -> new ClaudeGPT((ClaudeGPTSettings) settings);
		case "azure_openai" -> new OpenAIGPT((AzureOpenAIGPTSettings) settings);
		case "openai" -> new OpenAIGPT((OpenAIGPTSettings) settings);
		case "local_ollama" -> new OllamaGPT((OllamaGPTSettings) settings);
		default -> throw new IllegalArgumentException("Unknown LLM platform configured: " + settings.getPlatform());
		};
		// This is called even when usage is null, so a null listener is set.
		gpt.setRoundUsageListener(usage);
		return gpt;
	}

	private static String getTitle(TestContext context) {
		String title = "Generated form";

		try {
			// Any failure, including a null context or missing driver, keeps the default title.
			title = context.getWebAUT().getWebDriver().getTitle();
		} catch (Exception e) {
			// keep the default title
		}
		return title;
	}

}
