package josf.ai.gpt;

import com.anthropic.client.AnthropicClientAsync;
import com.anthropic.client.okhttp.AnthropicOkHttpClientAsync;
import com.anthropic.core.JsonValue;
import com.anthropic.core.Timeout;
import com.anthropic.core.http.AsyncStreamResponse;
import com.anthropic.errors.BadRequestException;
import com.anthropic.errors.InternalServerException;
import com.anthropic.errors.RateLimitException;
import com.anthropic.models.ErrorType;
import com.anthropic.models.messages.Base64ImageSource;
import com.anthropic.models.messages.CacheControlEphemeral;
import com.anthropic.models.messages.ContentBlockParam;
import com.anthropic.models.messages.ImageBlockParam;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.MessageParam;
import com.anthropic.models.messages.OutputConfig;
import com.anthropic.models.messages.RawMessageStreamEvent;
import com.anthropic.models.messages.RedactedThinkingBlockParam;
import com.anthropic.models.messages.TextBlockParam;
import com.anthropic.models.messages.ThinkingBlockParam;
import com.anthropic.models.messages.ThinkingConfigAdaptive;
import com.anthropic.models.messages.ThinkingConfigEnabled;
import com.anthropic.models.messages.Tool;
import com.anthropic.models.messages.ToolResultBlockParam;
import com.anthropic.models.messages.ToolUnion;
import com.anthropic.models.messages.ToolUseBlockParam;
import com.anthropic.models.models.ModelCapabilities;
import com.anthropic.models.models.ModelInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ReasoningEffort;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.ai.gpt.models.UsageUpdate;
import josf.ai.gpt.tools.ToolImage;
import josf.storage.workspace.AzureClaudeGPTSettings;
import josf.storage.workspace.ClaudeGPTSettings;
import josf.util.Logger;

/**
 * GPT implementation backed by the Anthropic Java SDK.
 *
 * <p>Supports Anthropic first-party API and Azure-hosted Claude endpoints
 * that expose the Anthropic Messages API
 * ({@code *.services.ai.azure.com/anthropic}).
 *
 * <p>Uses async streaming to handle tool-use round-trips. Chunks are emitted
 * via callbacks with {@link ResponseChunkType} type prefixes.
 */
public class ClaudeGPT extends GPT {

    private static final Logger LOG = Logger.getLogger(ClaudeGPT.class);
    /**
     * Applies to every request and must exceed the thinking budget.
     */
    private static final long DEFAULT_MAX_TOKENS = 16000L;

    /** Placeholder for empty-text turns, which the API rejects. */
    static final String EMPTY_TURN = "(no text)";

    private static final ObjectMapper SCHEMA_MAPPER = new ObjectMapper();

    /**
     * The three request flavors this provider can speak, most preferred first. The working one is
     * discovered from the rejections and remembered per model.
     */
    enum ThinkingMode { ADAPTIVE, BUDGET, OMITTED }

    /**
     * Shared by all instances, so a mode learned by one client applies to every client with the
     * same key.
     */
    private static final RequestShapeProbe<ThinkingMode> THINKING_MODES =
        new RequestShapeProbe<>(List.of(ThinkingMode.values()));

    /**
     * Keyed by model id only, without the endpoint.
     */
    private static final Map<String, Optional<ModelInfo>> MODEL_INFO = new ConcurrentHashMap<>();

    private final AnthropicClientAsync client;
    private final String deploymentName;
    private final boolean isAzure;
    private final String endpoint;

    // Compressed exchanges for turns that carried tool use, keyed by the
    // placeholder assistant message: a persisted agent turn reopens byte-identical
    // to what the model saw when it wrote the turn.
    private final Map<ChatMessage, List<MessageParam>> persistedTurnExchanges = new IdentityHashMap<>();

    // Request timeouts: ten seconds to connect, sixty seconds of silence from
    // the stream, ten minutes for the whole request.
    static final Timeout TIMEOUT = Timeout.builder()
            .connect(java.time.Duration.ofSeconds(10))
            .read(java.time.Duration.ofSeconds(60))
            .request(java.time.Duration.ofMinutes(10))
            .build();

    /**
     * Creates a ClaudeGPT for Azure-hosted Claude.
     *
     * @param cfg Azure Claude settings. The {@code connectionString} is the
     *            Anthropic endpoint (e.g. {@code https://....services.ai.azure.com/anthropic});
     *            it may or may not include a trailing {@code /messages} or
     *            {@code /v1/messages} — both are tolerated.
     */
    public ClaudeGPT(AzureClaudeGPTSettings cfg) {
        this.deploymentName = cfg.getModelName();
        this.isAzure = true;
        this.endpoint = normalizeBaseUrl(cfg.getConnectionString());
        this.client = AnthropicOkHttpClientAsync.builder()
                .apiKey(cfg.getApiKey())
                .baseUrl(endpoint)
                .timeout(TIMEOUT)
                // Retries are handled by this class, not by the SDK.
                .maxRetries(0)
                .build();
    }

    /**
     * Creates a ClaudeGPT for the Anthropic first-party API.
     */
    public ClaudeGPT(ClaudeGPTSettings cfg) {
        this.deploymentName = cfg.getModelName();
        this.isAzure = false;
        // "anthropic" is only part of the thinking-mode key, not a URL; the SDK uses its default
        // base URL.
        this.endpoint = "anthropic";
        this.client = AnthropicOkHttpClientAsync.builder()
                .apiKey(cfg.getApiKey())
                .timeout(TIMEOUT)
                .maxRetries(0)
                .build();
    }

    /** One thinking flavor is remembered per endpoint and deployment name. */
    private String thinkingModeKey() {
        // The same deployment name on two endpoints is probed separately.
        return endpoint + "|" + deploymentName;
    }

    /** Strips trailing {@code /messages} or {@code /v1/messages} so the SDK can re-add the correct path. */
    private static String normalizeBaseUrl(String url) {
        // "/v1/messages" is removed before "/messages" so no "/v1" is left behind. For example,
        // ".../anthropic/v1/messages" becomes ".../anthropic".
        String normalized = url.replaceAll("/v1/messages$", "").replaceAll("/messages$", "");
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    // -------------------------------------------------------------------------
    // GPT overrides
    // -------------------------------------------------------------------------

    /** @see GPT#ask */
    @Override
    public void ask(ChatMessage message,
                    Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
        ChatMessage userMessage = new ChatMessage();
        userMessage.setOwner("user");
        // Only the text of the incoming message is kept in the history.
        userMessage.setText(message.getText());
        chatHistory.add(userMessage);

        // The breakpoint goes on the message just before the new user message. For example,
        // [system, user, assistant, user] gives index 2, the previous answer. Below two messages
        // the index is 0 or less and nothing is cached.
        int cacheIndex = chatHistory.size() - 2;
        resetTurnUsage();
        // A cancellation from the previous turn must not stop this one.
        cancelled.set(false);
        sendWithToolLoop(new ArrayList<>(), new ArrayList<>(), cacheIndex, 0, EnumSet.noneOf(ThinkingMode.class),
            onChunk, onError, onDone);
    }

    // -------------------------------------------------------------------------
    // Streaming with tool support
    // -------------------------------------------------------------------------

    /**
     * Streams a message request, handling tool-use rounds via recursive calls.
     *
     * @param toolExchanges   the tool exchanges of the current agent turn
     *                        (call, frontend input, output). They stay in
     *                        the API conversation for the whole turn.
     * @param cacheIndex      cache breakpoint index for conversation history
     * @param retryAttempt    0-based automatic retry counter for transient failures
     * @param rejectedModes   thinking request shapes this model has rejected so far in
     *                        this call, so a retry steps down the preference order
     * @param onChunk receives chunks prefixed with a type character
     * @param onError called on API error
     * @param onDone called when the full conversation turn is complete
     */
    private void sendWithToolLoop(List<MessageParam> toolExchanges, List<MessageParam> compressedExchanges,
                                  int cacheIndex, int retryAttempt,
                                  EnumSet<ThinkingMode> rejectedModes,
                                  Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
        seedThinkingMode();
        ThinkingMode thinkingMode = THINKING_MODES.pick(thinkingModeKey(), rejectedModes);
        var chatBuilder = MessageCreateParams.builder()
                .model(deploymentName)
                .maxTokens(DEFAULT_MAX_TOKENS);

        applyThinking(chatBuilder, thinkingMode, reasoningEffort());

        // The Messages API allows at most four cache_control breakpoints per
        // request. The system blocks get those not reserved for the history,
        // the tools and a breakpoint carried by a tool exchange.
        var cacheControl = CacheControlEphemeral.builder().build();
        int MAX_CACHE_BLOCKS = 4;

        // System prompt blocks; the last ones that fit in the remaining
        // breakpoints carry a cache breakpoint.
        List<TextBlockParam> systemBlocks = new ArrayList<>();
        for (ChatMessage chat : chatHistory) {
            if ("system".equals(chat.getOwner()) && chat.getText() != null && !chat.getText().isEmpty()) {
                systemBlocks.add(TextBlockParam.builder().text(chat.getText()).build());
                // Only the first non-empty system message is used.
                break;
            }
        }
        if (context != null) {
            List<String> constraints = context.getLoadedConstraintPrompts();
            if (constraints != null) {
                constraints.forEach(c -> systemBlocks.add(TextBlockParam.builder().text(c).build()));
            }
        }
        // Breakpoints already spent by the rest of the request.
        int reservedSlots = 0;
        // With tool exchanges present, the history slot is still spent, on the last exchange. For
        // example, with tools, history and a carried anchor there are three reserved slots,
        // leaving one for the system blocks.
        if (cacheIndex > 0 || !toolExchanges.isEmpty()) reservedSlots++;      // cached history
        if (!gptTools.isEmpty()) reservedSlots++;                             // tools: last of the block
        // A breakpoint carried over by the tool exchanges.
        if (toolExchanges.stream().anyMatch(ClaudeGPT::hasCacheBreakpoint)) reservedSlots++;

        // With three system blocks and two reserved slots, maxSystemCached is 2 and firstCachedIdx
        // is 1, so blocks 1 and 2 are cached. When all four slots are reserved, firstCachedIdx
        // equals the size and no block is cached.
        int maxSystemCached = Math.max(0, MAX_CACHE_BLOCKS - reservedSlots);
        int firstCachedIdx = Math.max(0, systemBlocks.size() - maxSystemCached);
        List<TextBlockParam> cachedSystemBlocks = new ArrayList<>();
        for (int i = 0; i < systemBlocks.size(); i++) {
            TextBlockParam block = systemBlocks.get(i);
            if (i >= firstCachedIdx) {
                block = TextBlockParam.builder().text(block.text()).cacheControl(cacheControl).build();
            }
            cachedSystemBlocks.add(block);
        }
        if (!cachedSystemBlocks.isEmpty()) {
            chatBuilder.systemOfTextBlockParams(cachedSystemBlocks);
        }

        // Conversation history with cache breakpoint. Assistant answers from
        // agent turns replay their compressed tool exchanges from the stored
        // per-turn map, byte-identical to what the model saw when it wrote
        // the answer.
        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage chat = chatHistory.get(i);
            if ("system".equals(chat.getOwner())) continue;
            // During tool rounds the history breakpoint is not placed here. The last tool exchange
            // carries it instead, so the request never holds both.
            boolean shouldCache = (i == cacheIndex) && (i > 0) && toolExchanges.isEmpty();
            // Blank or null text is replaced because the API rejects empty turns.
            String text = (chat.getText() == null || chat.getText().isBlank()) ? EMPTY_TURN : chat.getText();
            if ("user".equals(chat.getOwner())) {
                if (shouldCache) {
                    chatBuilder.addMessage(MessageParam.builder()
                            .role(MessageParam.Role.USER)
                            .contentOfBlockParams(List.of(ContentBlockParam.ofText(
                                    TextBlockParam.builder().text(text).cacheControl(cacheControl).build())))
                            .build());
                } else {
                    chatBuilder.addUserMessage(text);
                }
            } else if ("assistant".equals(chat.getOwner())) {
                // Replay this turn's tool exchanges (from the persisted turn
                // map); missing entries mean there were no tools.
                for (MessageParam exchange : persistedTurnExchanges.getOrDefault(chat, List.of())) {
                    chatBuilder.addMessage(exchange);
                }
                if (shouldCache) {
                    chatBuilder.addMessage(MessageParam.builder()
                            .role(MessageParam.Role.ASSISTANT)
                            .contentOfBlockParams(List.of(ContentBlockParam.ofText(
                                    TextBlockParam.builder().text(text).cacheControl(cacheControl).build())))
                            .build());
                } else {
                    chatBuilder.addAssistantMessage(text);
                }
            }
        }

        // Tool exchanges from the current turn; the last one carries a cache
        // breakpoint on its final tool result.
        for (int i = 0; i < toolExchanges.size(); i++) {
            MessageParam msg = toolExchanges.get(i);
            chatBuilder.addMessage(i == toolExchanges.size() - 1 ? withCacheOnLastBlock(msg, cacheControl) : msg);
        }

        // Tools last, cached with the tools block
        if (!gptTools.isEmpty()) {
            chatBuilder.tools(buildClaudeTools());
            // Explicit auto: ask_questions and propose_* are only used when
            // the model decides it needs them.
            chatBuilder.toolChoice(
                    com.anthropic.models.messages.ToolChoiceAuto.builder().build());
        }

        // Accumulate streaming data
        var pendingTools = new LinkedHashMap<Long, PendingToolCall>();
        // Thinking blocks by content block index: {thinking, signature}, or {data} when redacted.
        var thinkingBlocks = new LinkedHashMap<Long, StringBuilder[]>();
        List<String> fullResponse = new ArrayList<>();

        long contextWindow = getContextWindow(endpoint, deploymentName);
        UsageUpdate usageUpdate = new UsageUpdate();
        usageUpdate.setContextWindow(contextWindow);

        AtomicBoolean requestAccepted = new AtomicBoolean(false);
        var stream = client.messages().createStreaming(chatBuilder.build());
        cancelAction.set(stream::close);

        stream.subscribe(new AsyncStreamResponse.Handler<RawMessageStreamEvent>() {

            @Override
            public void onNext(RawMessageStreamEvent event) {
                // The first event of any kind proves the request shape was accepted. compareAndSet
                // records the mode once per request.
                if (requestAccepted.compareAndSet(false, true)) {
                    THINKING_MODES.accept(thinkingModeKey(), thinkingMode);
                }
                event.messageStart().ifPresent(start -> {
                    long inputTokens = start.message().usage().inputTokens();
                    long cacheCreation = start.message().usage().cacheCreationInputTokens().orElse(0L);
                    long cacheRead = start.message().usage().cacheReadInputTokens().orElse(0L);
                    // inputTokens is only the part after the last cache breakpoint;
                    // the real context is all of the cached and uncached input.
                    long totalInputTokens = inputTokens + cacheCreation + cacheRead;
                    usageUpdate.setInputTokens(totalInputTokens);
                    usageUpdate.setCachedInputTokens(cacheRead);
                    usageUpdate.setCacheWriteInputTokens(cacheCreation);
                    usageUpdate.setPct(contextWindow > 0 ? (totalInputTokens * 100) / contextWindow : 0L);
                    onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, withTurnTotals(usageUpdate)).toString());
                });

                event.messageDelta().ifPresent(delta -> {
                    usageUpdate.setOutputTokens(delta.usage().outputTokens());
                    onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, withTurnTotals(usageUpdate)).toString());
                });

                event.contentBlockStart().ifPresent(start -> {
                    // Tool calls are keyed by content block index so later input_json fragments
                    // reach the right call. LinkedHashMap keeps the order the model issued them
                    // in.
                    start.contentBlock().toolUse().ifPresent(toolUse ->
                        pendingTools.put(start.index(), new PendingToolCall(toolUse.id(), toolUse.name()))
                    );
                    start.contentBlock().thinking().ifPresent(thinking -> thinkingBlocks.put(start.index(),
                        new StringBuilder[] {new StringBuilder(thinking.thinking()), new StringBuilder(thinking.signature())}));
                    start.contentBlock().redactedThinking().ifPresent(redacted -> thinkingBlocks.put(start.index(),
                        new StringBuilder[] {new StringBuilder(redacted.data())}));
                });

                event.contentBlockDelta().ifPresent(blockDelta -> {
                    var delta = blockDelta.delta();
                    delta.inputJson().ifPresent(jsonDelta -> {
                        var call = pendingTools.get(blockDelta.index());
                        // Fragments for an index without a pending tool call are dropped.
                        if (call != null) call.appendJson(jsonDelta.partialJson());
                    });
                    delta.thinking().ifPresent(thinkingDelta -> {
                        var block = thinkingBlocks.get(blockDelta.index());
                        if (block != null && block.length > 1) block[0].append(thinkingDelta.thinking());
                        onChunk.accept(new ResponseChunk(ResponseChunkType.REASONING, thinkingDelta.thinking()).toString());
                    });
                    delta.signature().ifPresent(signatureDelta -> {
                        var block = thinkingBlocks.get(blockDelta.index());
                        if (block != null && block.length > 1) block[1].append(signatureDelta.signature());
                    });
                    delta.text().ifPresent(textDelta -> {
                        String text = textDelta.text();
                        onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, text).toString());
                        fullResponse.add(text);
                    });
                });
            }

            @Override
            public void onComplete(Optional<Throwable> error) {
                // The second argument is true only for a clean round that ended in tool calls.
                reportRoundUsage(usageUpdate, error.isEmpty() && !pendingTools.isEmpty());
                if (error.isPresent()) {
                    Throwable cause = unwrap(error.get());
                    // The step-down applies only before any event arrived and only for a
                    // thinking-related 400. It does not use up a retry attempt, and it copies the
                    // set so the caller's set stays unchanged. When every mode has been rejected,
                    // pick returns null and the error falls through to the normal handling.
                    if (!cancelled.get() && !requestAccepted.get()
                            && cause instanceof BadRequestException && aboutThinking(cause)) {
                        // The model refused this thinking request shape before producing anything:
                        // remember the refusal, step down one level, ask again.
                        EnumSet<ThinkingMode> rejected = EnumSet.copyOf(rejectedModes);
                        rejected.add(thinkingMode);
                        ThinkingMode next = THINKING_MODES.pick(thinkingModeKey(), rejected);
                        if (next != null) {
                            LOG.info("Model " + deploymentName + " rejected thinking mode " + thinkingMode
                                    + " (" + describe(cause) + "), trying " + next);
                            sendWithToolLoop(toolExchanges, compressedExchanges, cacheIndex,
                                    retryAttempt, rejected, onChunk, onError, onDone);
                            return;
                        }
                    }
                    // Attempts 0 to 4 are retried, so one round makes at most six requests. Usage
                    // is committed first so the failed attempt still counts toward the turn
                    // totals.
                    if (!cancelled.get() && retryAttempt < MAX_ROUND_RETRIES && isRetryable(cause)) {
                        commitRoundUsage(usageUpdate);
                        scheduleRoundRetry(describe(cause), retryAttempt,
                            GPT.retryDelayMs(retryAttempt, retryAfterMs(cause)), onChunk,
                            () -> sendWithToolLoop(toolExchanges, compressedExchanges, cacheIndex,
                                retryAttempt + 1, rejectedModes, onChunk, onError, onDone),
                            () -> {
                                // The cancellation came while waiting to retry, so no text from
                                // the failed attempt is kept; only completed rounds are stored.
                                persistInterruptedTurn("", compressedExchanges,
                                    "cancelled by the user");
                                onError.accept(new java.util.concurrent.CancellationException(
                                    "cancelled by the user"));
                            });
                        return;
                    }
                    // Anything read before the failure is kept, the failed round included.
                    persistInterruptedTurn(String.join("", fullResponse), compressedExchanges,
                        cancelled.get() ? "cancelled by the user" : "error: " + describe(cause));
                    onError.accept(error.get());
                    return;
                }

                String responseText = String.join("", fullResponse);
                // Turn usage is reported before the turn is handed back.
                Runnable finishTurn = () -> {
                    // The final usage chunk always precedes onDone.
                    onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, withTurnTotals(usageUpdate)).toString());
                    onDone.run();
                };
                if (pendingTools.isEmpty()) {
                    if (cancelled.get()) {
                        // Cancelled but the model had already finished on its own:
                        // whatever streamed before the cancellation is kept.
                        persistInterruptedTurn(responseText, compressedExchanges,
                            "cancelled by the user");
                        finishTurn.run();
                        return;
                    }
                    // Final answer: store the text; when tools ran, store the
                    // compressed exchange list so future turns replay it.
                    ChatMessage assistantAnswer = new ChatMessage();
                    assistantAnswer.setOwner("assistant");
                    assistantAnswer.setText(responseText);
                    chatHistory.add(assistantAnswer);
                    // Exchanges are stored only when tools ran; plain answers have no entry.
                    if (!compressedExchanges.isEmpty()) {
                        persistedTurnExchanges.put(assistantAnswer,
                            new ArrayList<>(compressedExchanges));
                    }
                    finishTurn.run();
                    return;
                }

                // Build assistant message with thinking + text + tool_use blocks
                List<ContentBlockParam> assistantContent = new ArrayList<>();
                // Thinking blocks go first, with their signatures, so the next round can carry them.
                for (StringBuilder[] thinking : thinkingBlocks.values()) {
                    assistantContent.add(thinking.length == 1
                        ? ContentBlockParam.ofRedactedThinking(RedactedThinkingBlockParam.builder()
                            .data(thinking[0].toString()).build())
                        : ContentBlockParam.ofThinking(ThinkingBlockParam.builder()
                            .thinking(thinking[0].toString()).signature(thinking[1].toString()).build()));
                }
                // The text block is left out when empty, in line with the API rejecting empty
                // text.
                if (!responseText.isEmpty()) {
                    assistantContent.add(ContentBlockParam.ofText(
                            TextBlockParam.builder().text(responseText).build()));
                }
                for (var call : pendingTools.values()) {
                    assistantContent.add(ContentBlockParam.ofToolUse(
                            ToolUseBlockParam.builder()
                                    .id(call.getId())
                                    .name(call.getName())
                                    .input(parseToolInput(call.getJson()))
                                    .build()));
                }
                MessageParam assistantMsg = MessageParam.builder()
                        .role(MessageParam.Role.ASSISTANT)
                        .contentOfBlockParams(assistantContent)
                        .build();

                // Both lists grow in lockstep: full bodies for the API turn,
                // compressed bodies for persistence.
                List<MessageParam> newExchanges = new ArrayList<>(toolExchanges);
                newExchanges.add(assistantMsg);
                List<MessageParam> newCompressedExchanges = new ArrayList<>(compressedExchanges);
                newCompressedExchanges.add(assistantMsg);

                // Execute tools and build tool_result blocks, in the order the model asked.
                List<ContentBlockParam> toolResults = new ArrayList<>();
                List<ContentBlockParam> compressedToolResults = new ArrayList<>();
                // Only one call that waits for the user runs per response: the first one ends
                // the round, the rest are not executed and say so to the model.
                boolean waitingForUser = false;

                for (PendingToolCall call : pendingTools.values()) {
                    String toolName = call.getName();

                    // A call that has been cancelled is answered at once, in sequence, so the
                    // conversation stays well formed - without running anything, so the user's
                    // cancel button stops the work and not just the talking.
                    if (cancelled.get()) {
                        // The same block goes into both lists; a skipped call has nothing to
                        // compress.
                        ContentBlockParam skipped = ContentBlockParam.ofToolResult(
                                ToolResultBlockParam.builder()
                                        .toolUseId(call.getId())
                                        .content(ToolResultBlockParam.Content.ofString(
                                                GPT.CANCELLED_TOOL_RESULT))
                                        .build());
                        toolResults.add(skipped);
                        compressedToolResults.add(skipped);
                        continue;
                    }

                    // A tool_use streamed without input fragments is treated as an empty object.
                    String toolInput = call.getJson().isEmpty() ? "{}" : call.getJson();

                    // The subject the call carries as an argument is shown separately and
                    // left out of the displayed input.
                    JsonObject parsedInput;
                    try {
                        parsedInput = new JsonObject(toolInput);
                    } catch (Exception unparsable) {
                        // Input that does not parse, such as one cut off at the output limit, is shown as empty.
                        parsedInput = new JsonObject();
                    }
                    String subject = parsedInput.getString("subject", toolName);
                    parsedInput.remove("subject");
                    JsonObject toolCallJson = new JsonObject()
                            .put("name", toolName)
                            .put("subject", subject)
                            .put("input", parsedInput);

                    // A tool may deliver an image next to its text result; the API
                    // receives it as an image block, the compressed copy keeps only
                    // the text.
                    Optional<ToolImage> image = Optional.empty();
                    String result;
                    // The extra call still gets a tool_result, so every tool_use in the response
                    // is answered.
                    if (waitsForUser(toolName) && waitingForUser) {
                        result = new JsonObject().put("error",
                                "Only one call that waits for the user (ask_questions or a proposal)"
                                + " is executed per response: the user answers first. This call was ignored.")
                                .encode();
                    } else {
                        boolean isFrontend = isFrontendTool(toolName);
                        if (isFrontend) toolCallJson.put("frontend", true);
                        onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_CALL, toolCallJson.encode()).toString());
                        // A frontend tool is not executed here: the agent thread
                        // suspends until the user's answer comes back through the
                        // controller, and everything behaves as if it were a tool
                        // that just took a while.
                        if (isFrontend) {
                            result = awaitFrontendToolResult();
                        } else {
                            result = executeToolCall(call);
                        }
                        // The image is split off before masking, so the masked text goes both to
                        // the UI and to the model.
                        ToolImage.Split split = ToolImage.split(result);
                        image = split.image();
                        result = maskToolResult(split.text());
                        onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_RESULT, result).toString());

                        // A refused call does not count as handing over to the user, so a later
                        // waiting call in the same response may still run.
                        if (waitsForUser(toolName) && !isRefusal(result)) waitingForUser = true;
                    }

                    toolResults.add(toolResult(call.getId(), result, image));
                    compressedToolResults.add(ContentBlockParam.ofToolResult(
                            ToolResultBlockParam.builder()
                                    .toolUseId(call.getId())
                                    .content(ToolResultBlockParam.Content.ofString(
                                            compressToolResult(toolName, result)))
                                    .build()));
                }

                newExchanges.add(MessageParam.builder()
                        .role(MessageParam.Role.USER)
                        .contentOfBlockParams(toolResults)
                        .build());
                newCompressedExchanges.add(MessageParam.builder()
                        .role(MessageParam.Role.USER)
                        .contentOfBlockParams(compressedToolResults)
                        .build());

                // No further request is sent. The stored exchanges are replayed when the user's
                // answer starts the next turn.
                if (waitingForUser) {
                    // The turn hands over to the user and a new request starts when they
                    // answer, so the exchanges are stored exactly like a turn that used tools:
                    // the next turn replays them byte-identically.
                    ChatMessage anchor = addAssistantTurn(responseText,
                            "[Handed the turn to the user with the tool call above."
                            + " Their answer follows in the next user message.]");
                    persistedTurnExchanges.put(anchor, new ArrayList<>(newCompressedExchanges));
                    finishTurn.run();
                    return;
                }

                // The results of this round are already built, so the stored exchanges end in a
                // complete call and result pair.
                if (cancelled.get()) {
                    // The round that was running when the user cancelled has now been
                    // answered by the loop above: keep the conversation well formed and
                    // stop without asking the model for a next round.
                    persistInterruptedTurn("", newCompressedExchanges,
                        "cancelled by the user");
                    finishTurn.run();
                    return;
                }

                commitRoundUsage(usageUpdate);
                // Results superseded by a newer call of the same tool, and images
                // older than the newest one, go out compressed; the breakpoints
                // are then moved in front of the first changed message.
                List<MessageParam> nextExchanges = withAnchor(newExchanges,
                        withoutSupersededResults(newExchanges, ClaudeGPT.this::supersededByNewerCall,
                                ClaudeGPT.this::compressToolResult),
                    CacheControlEphemeral.builder().build());
                // The next round starts with a fresh retry count and an empty rejection set, so it
                // uses the mode remembered as accepted.
                sendWithToolLoop(nextExchanges, newCompressedExchanges, cacheIndex, 0, EnumSet.noneOf(ThinkingMode.class),
                    onChunk, onError, onDone);
            }

        });

        // If cancel() fired before its action was registered, the registered action
        // never ran; close the stream here to honor the cancellation.
        if (cancelled.get()) stream.close();
    }

    /**
     * Persists whatever this agent turn produced before it stopped: the
     * partial answer text, a marker carrying the reason, and the compressed
     * exchanges of the complete tool rounds behind it. The turn stays
     * well-formed for the next request.
     */
    private void persistInterruptedTurn(String partialText, List<MessageParam> compressedExchanges,
                                        String reason) {
        // Each tool round adds exactly two messages, the assistant call message and the user
        // result message, so half the list size is the number of completed rounds: six compressed
        // messages mean three rounds.
        ChatMessage anchor = addInterruptedTurn(partialText, compressedExchanges.size() / 2, reason);
        if (!compressedExchanges.isEmpty()) {
            persistedTurnExchanges.put(anchor, new ArrayList<>(compressedExchanges));
        }
    }

    /** The service or IO error may be wrapped in other exceptions; returns it. */
    private static Throwable unwrap(Throwable error) {
        // The loop stops at the first service or IO exception or when the chain ends. The
        // self-cause check keeps it from looping forever, and the outermost error is returned if
        // neither kind is found.
        Throwable current = error;
        while (!(current instanceof com.anthropic.errors.AnthropicServiceException)
                && !(current instanceof com.anthropic.errors.AnthropicIoException)
                && current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /** Transient failures worth another attempt instead of surfacing to the user. */
    private static boolean isRetryable(Throwable error) {
        if (error instanceof RateLimitException || error instanceof InternalServerException
                || error instanceof com.anthropic.errors.AnthropicIoException) return true;
        if (error instanceof com.anthropic.errors.AnthropicServiceException serviceError) {
            java.util.Optional<com.anthropic.models.ErrorType> type = serviceError.errorType();
            return type.isPresent() && (type.get().equals(ErrorType.RATE_LIMIT_ERROR)
                    || type.get().equals(ErrorType.OVERLOADED_ERROR)
                    || type.get().equals(ErrorType.API_ERROR));
        }
        return false;
    }

    private static Long retryAfterMs(Throwable error) {
        if (error instanceof com.anthropic.errors.AnthropicServiceException serviceError) {
            return parseRetryAfterMs(serviceError.headers().values("retry-after-ms"),
                serviceError.headers().values("retry-after"));
        }
        return null;
    }

    /** Whether a request was refused because of a thinking parameter the model does not accept. */
    static boolean aboutThinking(Throwable error) {
        // String.valueOf turns a null message into "null". Any message mentioning thinking, effort
        // or budget counts, so the match is by wording only.
        String message = String.valueOf(error.getMessage()).toLowerCase();
        return message.contains("thinking") || message.contains("effort") || message.contains("budget");
    }

    /** What the user reads when giving up on a round. */
    private static String describe(Throwable error) {
        if (error instanceof RateLimitException) return "Rate limit reached";
        if (error instanceof com.anthropic.errors.AnthropicServiceException serviceError
                && serviceError.errorType().map(ErrorType.OVERLOADED_ERROR::equals).orElse(false)) {
            return "LLM service overloaded";
        }
        // A dead connection has no HTTP status and the SDK turns it into an
        // IO error rather than a service error.
        if (error instanceof com.anthropic.errors.AnthropicIoException) {
            if (isTimeout(error)) {
                // The read timeout is reported, 60 seconds of stream silence, not the ten-minute
                // request limit.
                return "No answer from the AI within "
                    + TIMEOUT.read().toSeconds() + " seconds";
            }
            return "Connection to the LLM service lost";
        }
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }

    /**
     * Compresses tool results that have become reference material: a later
     * call of the same tool superseded them (where the predicate says so for
     * that tool), or they carry an image older than the newest one. The
     * newest image always stays visible. Returns the same list if nothing
     * changed.
     */
    static List<MessageParam> withoutSupersededResults(List<MessageParam> exchanges,
                                                       Predicate<String> superseded,
                                                       BiFunction<String, String, String> compress) {
        // Exchanges carrying thinking blocks are left untouched.
        if (exchanges.stream().anyMatch(ClaudeGPT::hasThinking)) return exchanges;

        Map<String, String> toolNames = new HashMap<>();
        Map<String, String> latestCall = new HashMap<>();
        String latestImage = null;
        for (MessageParam message : exchanges) {
            for (ContentBlockParam block : blocks(message)) {
                block.toolUse().ifPresent(use -> {
                    toolNames.put(use.id(), use.name());
                    // Later entries overwrite earlier ones, so each map ends with the newest call
                    // per tool name and the newest result with an image.
                    latestCall.put(use.name(), use.id());
                });
                Optional<ToolResultBlockParam> result = block.toolResult()
                    .filter(ClaudeGPT::hasImage);
                if (result.isPresent()) latestImage = result.get().toolUseId();
            }
        }
        final String keptImage = latestImage;

        List<MessageParam> pruned = new ArrayList<>(exchanges.size());
        boolean anyChanged = false;
        for (MessageParam message : exchanges) {
            List<ContentBlockParam> blocks = blocks(message);
            List<ContentBlockParam> newBlocks = new ArrayList<>(blocks.size());
            boolean changed = false;
            for (ContentBlockParam block : blocks) {
                ContentBlockParam replacement = block.toolResult()
                    .flatMap(found -> obsolete(found, toolNames, latestCall, keptImage,
                        superseded, compress))
                    .orElse(block);
                changed |= replacement != block;
                newBlocks.add(replacement);
            }
            anyChanged |= changed;
            pruned.add(changed ? message.toBuilder().contentOfBlockParams(newBlocks).build() : message);
        }
        // The untouched list itself is returned when nothing changed, because withAnchor detects
        // changes by object identity.
        return anyChanged ? pruned : exchanges;
    }

    private static Optional<ContentBlockParam> obsolete(ToolResultBlockParam result,
                                                        Map<String, String> toolNames,
                                                        Map<String, String> latestCall,
                                                        String keptImage,
                                                        Predicate<String> superseded,
                                                        BiFunction<String, String, String> compress) {
        String name = toolNames.get(result.toolUseId());
        Optional<List<ToolResultBlockParam.Content.Block>> blocks = result.content()
            .flatMap(ToolResultBlockParam.Content::blocks);
        boolean hasImage = hasImage(result);
        // For block content, only the text blocks are joined and images are ignored. For string
        // content the string is used as is.
        String text = blocks.isPresent()
            ? String.join("", blocks.get().stream()
                .flatMap(block -> block.text().stream())
                .map(TextBlockParam::text).toList())
            : result.content().flatMap(ToolResultBlockParam.Content::string).orElse(null);
        // A result counts as superseded only when the predicate says so for its tool and a later
        // call of the same name exists. latestCall holds the last id seen per name.
        boolean newerCall = superseded.test(name) && !result.toolUseId().equals(latestCall.get(name));
        boolean newerImage = hasImage && !result.toolUseId().equals(keptImage);
        // Results with an unknown call id or without any text are never rewritten.
        if (name == null || text == null || !(newerCall || newerImage)) return Optional.empty();
        String compressed = compress.apply(name, text);
        // A string-only result whose compression changes nothing is left alone. An image result is
        // still replaced, since the replacement drops the image.
        if (compressed.equals(text) && !hasImage) return Optional.empty(); // dropping the image is still a change
        return Optional.of(ContentBlockParam.ofToolResult(result.toBuilder()
            .content(ToolResultBlockParam.Content.ofString(compressed)).build()));
    }

    /**
     * The result a tool sends to the model: the text it returned, plus the
     * image it delivered, if any, as an image block.
     */
    static ContentBlockParam toolResult(String toolUseId, String text, Optional<ToolImage> image) {
        ToolResultBlockParam.Builder builder = ToolResultBlockParam.builder().toolUseId(toolUseId);
        if (image.isEmpty()) {
            builder.content(ToolResultBlockParam.Content.ofString(text));
        } else {
            builder.contentOfBlocks(List.of(
                ToolResultBlockParam.Content.Block.ofText(text),
                ToolResultBlockParam.Content.Block.ofImage(ImageBlockParam.builder()
                    .source(Base64ImageSource.builder()
                        .data(image.get().base64())
                        .mediaType(Base64ImageSource.MediaType.of(image.get().mediaType()))
                        .build())
                    .build())));
        }
        return ContentBlockParam.ofToolResult(builder.build());
    }

    private static boolean hasImage(ToolResultBlockParam result) {
        return result.content().flatMap(ToolResultBlockParam.Content::blocks)
            .map(list -> list.stream().anyMatch(block -> block.image().isPresent()))
            .orElse(false);
    }

    private static boolean hasThinking(MessageParam message) {
        return blocks(message).stream()
            .anyMatch(block -> block.thinking().isPresent() || block.redactedThinking().isPresent());
    }

    private static List<ContentBlockParam> blocks(MessageParam message) {
        return message.content().blockParams().orElse(List.of());
    }

    /**
     * Removes the cache breakpoints from the exchanges and places one on the
     * last tool-result message before the first message the pruning changed.
     * Returns {@code pruned} itself if nothing changed.
     */
    static List<MessageParam> withAnchor(List<MessageParam> before,
                                         List<MessageParam> pruned,
                                         CacheControlEphemeral cacheControl) {
        // The first message that is a different object from the one in before, compared by
        // reference, or the first extra message when pruned is longer. It stays -1 when nothing
        // was pruned, and then no new anchor is placed.
        int firstChange = -1;
        for (int i = 0; i < pruned.size() && firstChange < 0; i++) {
            if (i >= before.size() || before.get(i) != pruned.get(i)) firstChange = i;
        }
        List<MessageParam> next = new ArrayList<>(pruned.size());
        boolean changed = false;
        for (MessageParam message : pruned) {
            MessageParam plain = withoutCacheOnLastBlock(message);
            changed |= plain != message;
            next.add(plain);
        }
        // The breakpoint goes on the last tool-result batch in front of the
        // first changed message.
        for (int i = firstChange - 1; i >= 0; i--) {
            if (lastBlockIsToolResult(next.get(i))) {
                next.set(i, withCacheOnLastBlock(next.get(i), cacheControl));
                return next;
            }
        }
        // If nothing was pruned and no old breakpoint was removed, pruned is returned unchanged.
        return changed ? next : pruned;
    }

    private static boolean lastBlockIsToolResult(MessageParam message) {
        List<ContentBlockParam> blocks = blocks(message);
        return !blocks.isEmpty() && blocks.get(blocks.size() - 1).toolResult().isPresent();
    }

    private static boolean hasCacheBreakpoint(MessageParam message) {
        List<ContentBlockParam> blocks = blocks(message);
        return !blocks.isEmpty()
            && blocks.get(blocks.size() - 1).toolResult().flatMap(ToolResultBlockParam::cacheControl).isPresent();
    }

    /**
     * The copy of the message without a cache breakpoint on its last
     * tool-result block; the message itself if it carries none.
     */
    private static MessageParam withoutCacheOnLastBlock(MessageParam message) {
        // Returning the same instance keeps the change check in withAnchor accurate.
        if (!hasCacheBreakpoint(message)) return message;
        List<ContentBlockParam> newBlocks = new ArrayList<>(blocks(message));
        ToolResultBlockParam last = newBlocks.get(newBlocks.size() - 1).toolResult().orElseThrow();
        newBlocks.set(newBlocks.size() - 1, ContentBlockParam.ofToolResult(
            last.toBuilder().cacheControl(Optional.empty()).build()));
        return message.toBuilder().contentOfBlockParams(newBlocks).build();
    }

    private static MessageParam withCacheOnLastBlock(MessageParam message,
                                                     CacheControlEphemeral cacheControl) {
        List<ContentBlockParam> blocks = message.content().blockParams().orElse(null);
        // Messages whose last block is not a tool result are returned unchanged.
        if (blocks == null || blocks.isEmpty()) return message;
        ContentBlockParam last = blocks.get(blocks.size() - 1);
        var cached = last.toolResult().map(r -> ContentBlockParam.ofToolResult(
            r.toBuilder().cacheControl(cacheControl).build()));
        if (cached.isEmpty()) return message;
        List<ContentBlockParam> newBlocks = new ArrayList<>(blocks);
        newBlocks.set(newBlocks.size() - 1, cached.get());
        return message.toBuilder().contentOfBlockParams(newBlocks).build();
    }

    /** Converts registered GPTTool instances to Anthropic ToolUnion list. */
    private List<ToolUnion> buildClaudeTools() {
        // With cache breakpoint on last tool
        List<ToolUnion> tools = new ArrayList<>(gptTools.stream()
                .map(gptTool -> {
                    try {
                        Map<String, Object> schemaMap =
                            SCHEMA_MAPPER.readValue(gptTool.getEnrichedInputSchema().encode(), new TypeReference<Map<String, Object>>(){});
                        // Only type, properties and required are carried over; other top-level
                        // schema keys are not sent.
                        Tool.InputSchema inputSchema = Tool.InputSchema.builder()
                                .putAdditionalProperty("type", JsonValue.from(schemaMap.get("type")))
                                .putAdditionalProperty("properties", JsonValue.from(schemaMap.get("properties")))
                                .putAdditionalProperty("required", JsonValue.from(schemaMap.get("required")))
                                .build();
                        return ToolUnion.ofTool(Tool.builder()
                                .name(gptTool.getName())
                                .description(gptTool.getDescription())
                                .inputSchema(inputSchema)
                                .build());
                    } catch (Exception e) {
                        // One bad schema fails the whole request, not just that tool.
                        throw new RuntimeException("Failed to build tool schema for " + gptTool.getName(), e);
                    }
                })
                .toList());

        if (!tools.isEmpty()) {
            int lastIdx = tools.size() - 1;
            tools.get(lastIdx).tool().ifPresent(tool -> {
                // The rebuilt last tool copies only name, schema and description, with a
                // breakpoint covering the whole tool list.
                Tool.Builder toolBuilder = Tool.builder()
                    .name(tool.name())
                    .inputSchema(tool.inputSchema())
                    .cacheControl(CacheControlEphemeral.builder().build());
                tool.description().ifPresent(toolBuilder::description);
                tools.set(lastIdx, ToolUnion.ofTool(toolBuilder.build()));
            });
        }
        return tools;
    }

    /** Parses JSON tool input string into Anthropic's Input type using additional properties. */
    private ToolUseBlockParam.Input parseToolInput(String json) {
        ToolUseBlockParam.Input.Builder builder = ToolUseBlockParam.Input.builder();
        try {
            Map<String, Object> map =
                SCHEMA_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
            // Malformed or empty JSON makes readValue throw before any property is put, so the
            // input becomes an empty object.
            map.forEach((k, v) -> builder.putAdditionalProperty(k, JsonValue.from(v)));
        } catch (Exception ignored) {}
        return builder.build();
    }

    /**
     * Executes a tool call and returns the result JSON.
     * Never throws — errors are returned as {@code {"error":"..."}}.
     */
    private String executeToolCall(PendingToolCall call) {
        try {
            String json = call.getJson().isEmpty() ? "{}" : call.getJson();
            JsonObject input = new JsonObject(json);
            // The first registered tool with a matching name runs. An unmatched name returns an
            // error result instead of throwing.
            return gptTools.stream()
                    .filter(t -> t.getName().equals(call.getName()))
                    .findFirst()
                    .map(t -> t.execute(input, getProjectId()).encode())
                    .orElse("{\"error\":\"Unknown tool: " + call.getName() + "\"}");
        } catch (Exception e) {
            return toolFailure(call.getName(), e);
        }
    }

    /** Accumulates the streamed fragments of a single tool_use block. */
    private static final class PendingToolCall {
        private final String id;
        private final String name;
        private final StringBuilder jsonBuilder = new StringBuilder();

        PendingToolCall(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void appendJson(String chunk) { jsonBuilder.append(chunk); }
        String getId() { return id; }
        String getName() { return name; }
        String getJson() { return jsonBuilder.toString(); }
    }

    /**
     * Sets the thinking request shape for one flavor: adaptive thinking, the
     * budget form, or no thinking parameters at all.
     */
    static void applyThinking(MessageCreateParams.Builder builder,
                              ThinkingMode mode, ReasoningEffort effort) {
        switch (mode) {
            case ADAPTIVE -> {
                // With NONE no thinking block is sent, but an effort is still set. Every level
                // other than HIGH maps to LOW.
                if (effort != ReasoningEffort.NONE) {
                    builder.thinking(ThinkingConfigAdaptive.builder()
                        .display(ThinkingConfigAdaptive.Display.SUMMARIZED).build());
                }
                builder.outputConfig(OutputConfig.builder()
                    .effort(effort == ReasoningEffort.HIGH ? OutputConfig.Effort.HIGH
                                                           : OutputConfig.Effort.LOW)
                    .build());
            }
            case BUDGET -> {
                if (effort != ReasoningEffort.NONE) {
                    builder.thinking(ThinkingConfigEnabled.builder()
                        .budgetTokens(effort == ReasoningEffort.HIGH ? 8192L : 1024L)
                        .build());
                }
            }
            case OMITTED -> { }
        }
    }

    /**
     * Seeds the remembered thinking mode from the model's capabilities when
     * none is known yet; the capabilities are only a prior, rejections still
     * decide.
     */
    private void seedThinkingMode() {
        // Azure models are not looked up; there the mode is found by probing alone.
        if (isAzure || THINKING_MODES.isKnown(thinkingModeKey())) return;
        modelInfo(deploymentName)
            .flatMap(ModelInfo::capabilities)
            .map(ClaudeGPT::thinkingModeOf)
            .ifPresent(mode -> THINKING_MODES.seed(thinkingModeKey(), mode));
    }

    private static ThinkingMode thinkingModeOf(ModelCapabilities capabilities) {
        try {
            if (capabilities.thinking().types().adaptive().supported()) return ThinkingMode.ADAPTIVE;
            if (capabilities.thinking().types().enabled().supported()) return ThinkingMode.BUDGET;
            return ThinkingMode.OMITTED;
        } catch (Exception supportUnknown) {
            return null;
        }
    }

    /** Cached for the lifetime of the JVM: window sizes and capabilities do not change at runtime. */
    private Optional<ModelInfo> modelInfo(String modelId) {
        // The map is static and keyed by model id alone, so all instances share one lookup per
        // model. A failure stays cached as empty for the life of the JVM.
        return MODEL_INFO.computeIfAbsent(modelId, id -> {
            try {
                // Blocks the calling thread; the result is cached per model.
                return Optional.of(client.models().retrieve(id).get());
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return Optional.empty();
            } catch (Exception lookupFailed) {
                // A failed lookup is cached as empty; callers fall back to defaults.
                return Optional.empty();
            }
        });
    }

    @Override
    public boolean takesImages() {
        // Claude accepts base64 images as image blocks.
        return true;
    }

    @Override
    protected long fetchContextWindow(String modelId) {
        // Azure models are not looked up; the default window applies there.
        if (isAzure) return 200_000L;
        return modelInfo(modelId).flatMap(ModelInfo::maxInputTokens).orElse(200_000L);
    }
}
