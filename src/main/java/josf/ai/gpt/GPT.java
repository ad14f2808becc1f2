package josf.ai.gpt;

import io.vertx.core.json.JsonObject;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ChatTask;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.models.ReasoningEffort;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.ai.gpt.models.UsageUpdate;
import josf.ai.gpt.prompt.PrePromptBuilder;
import josf.ai.gpt.tools.AgentDocumentationTool;
import josf.ai.gpt.tools.EmitStepTableTool;
import josf.ai.gpt.tools.ExecuteStepTool;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.GetApiRecordingTool;
import josf.ai.gpt.tools.GetBrowserContextTool;
import josf.ai.gpt.tools.GetLocationStrategiesTool;
import josf.ai.gpt.tools.GetModelDetailTool;
import josf.ai.gpt.tools.GetTestContextTool;
import josf.ai.gpt.tools.LoadInstructionsTool;
import josf.ai.gpt.tools.ProjectKnowledgeTool;
import josf.ai.gpt.tools.QuestionTool;
import josf.ai.gpt.tools.SearchModelsTool;
import josf.ai.gpt.tools.SupportDocumentationTool;
import josf.peripheral.ApplicationIntro;
import josf.peripheral.GrillMe;
import josf.peripheral.MarkingLesson;
import josf.peripheral.PeripheralChat;
import josf.util.Logger;

/**
 * Base for the LLM engines. It holds the history, whose first entry must be the system prompt,
 * plus the offered tools, cancellation, round retries and the turn's token totals.
 */
public abstract class GPT implements GPTInterface {

    private static final Logger LOG = Logger.getLogger(GPT.class);

    /** Context window size per `endpoint|model` key, fetched once. */
    private static final Map<String, Long> modelContextWindowCache = new ConcurrentHashMap<>();

    protected List<ChatMessage> chatHistory = new ArrayList<>();

    protected List<GPTTool> gptTools = new ArrayList<>();

    protected ChatContext context;

    protected ChatTask chatTask;

    private String projectId;

    /** Aborts the in-flight LLM request; null when idle. Invoked by {@link #cancel()} from any thread. */
    protected final AtomicReference<Runnable> cancelAction = new AtomicReference<>();

    /** Set by {@link #cancel()}. */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * The future a frontend tool call blocks on while it waits for the browser's result. It is
     * null when nothing is waiting.
     */
    private final AtomicReference<CompletableFuture<String>> pendingFrontendToolResult = new AtomicReference<>();

    /** Per-round token report; null when none is installed. */
    private volatile RoundUsageListener roundUsageListener;

    protected static final String ONE_WAIT_PER_RESPONSE =
            "Only one call that waits for the user (ask_questions or a proposal) is"
            + " executed per response: the user answers first. This call was ignored.";

    protected static final String AWAITING_ANSWER_TEXT =
            "[Handed the turn to the user with the tool call above. Their answer follows"
            + " in the next user message.]";

    /** Appended to the text of a turn that stopped mid-round. */
    private static final String INTERRUPTED_TEXT =
            "[This turn was interrupted (%s) after %d tool round(s). The tool calls above did run"
            + " and their results still apply. When the user asks to continue, resume from where"
            + " this left off instead of starting over.]";

    /** Reason for a turn ending because of {@link #cancel()}. */
    protected static final String CANCELLED_REASON = "cancelled by the user";

    protected GPT() {}

    @Override
    public void start(ChatContext context) {
        // The peripheral tasks get their own tool sets whatever isCanUseTools says. Other tasks
        // get the full set only when tools are allowed, and no tools otherwise.
        List<GPTTool> tools = List.of();
        if (context.getTask() == ChatTask.GRILL_ME) {
            tools = GrillMe.tools(context);
        } else if (context.getTask() == ChatTask.MARKING_LESSON) {
            tools = MarkingLesson.tools();
        } else if (context.getTask() == ChatTask.APPLICATION_INTRO) {
            tools = ApplicationIntro.tools(context);
        } else if (context.isCanUseTools()) {
            // The list is mutable because the peripheral tools are appended below.
            tools = new ArrayList<>(List.of(
                    new EmitStepTableTool(),
                    new ExecuteStepTool(context),
                    new QuestionTool(),
                    new GetLocationStrategiesTool(),
                    new GetApiRecordingTool(),
                    new LoadInstructionsTool(context),
                    new SearchModelsTool(context),
                    new GetModelDetailTool(context),
                    new GetBrowserContextTool(context),
                    new GetTestContextTool(context),
                    new AgentDocumentationTool(),
                    new ProjectKnowledgeTool(),
                    new SupportDocumentationTool()));
            tools.addAll(PeripheralChat.tools(context));
        }
        start(context, tools);
    }

    @Override
    public void start(ChatContext context, List<GPTTool> tools) {
        this.context = context;
        // Hand the round usage listener on through the context.
        context.setUsage(roundUsageListener);
        this.projectId = context.getProjectId();
        this.chatTask = context.getTask();
        // Image-returning tools are dropped for models that cannot read images.
        this.gptTools = new ArrayList<>(offerable(tools));

        // Only a start on an empty history builds the prompt. Later starts keep the prompt already
        // in place.
        if (this.chatHistory.isEmpty()) {
            PrePromptBuilder builder = new PrePromptBuilder(context, gptTools);
            String preprompt = builder.buildPrePrompt();

            ChatMessage systemMessage = new ChatMessage();
            systemMessage.setOwner("system");
            systemMessage.setText(preprompt);

            this.chatHistory.add(systemMessage); // important the system message is the first in conversation!
        }
    }

    @Override
    public void updateTestContextId(String testContextId) {
        if (context != null && testContextId != null) {
            context.setTestContextId(testContextId);
        }
    }

    @Override
    public void refreshSystemPrompt() {
        // Does nothing unless the application tools were incomplete when the prompt was built.
        if (context == null || !context.isApplicationToolsIncomplete()) {
            return;
        }
        try {
            String preprompt = new PrePromptBuilder(context, gptTools).buildPrePrompt();
            // Replaces the text in place, so the system message stays first.
            chatHistory.stream()
                    .filter(message -> "system".equals(message.getOwner()))
                    .findFirst()
                    .ifPresent(system -> system.setText(preprompt));
        } catch (RuntimeException e) {
            // Keeping the previous prompt is better than failing the request.
            LOG.warn("The system prompt could not be built again", e);
        }
    }

    @Override
    public void updatePeripheral(Map<String, Object> peripheral) {
        // Only a context that already has a peripheral registry takes the new one.
        if (context != null && peripheral != null && context.getPeripheral() != null) {
            context.setPeripheral(peripheral);
        }
    }

    protected String getProjectId() {
        return projectId;
    }

    @Override
    public void submitFrontendToolResult(String result) {
        // getAndSet(null) completes a waiting call at most once. A result with no pending wait is
        // dropped.
        CompletableFuture<String> future = pendingFrontendToolResult.getAndSet(null);
        if (future != null) {
            future.complete(result);
        }
    }

    protected String awaitFrontendToolResult() {
        CompletableFuture<String> future = new CompletableFuture<>();
        // Replaces any earlier pending future. A later submit then completes only this one.
        pendingFrontendToolResult.set(future);
        try {
            // Blocks the calling thread for up to 30 seconds. Every failure comes back as an error
            // payload rather than an exception.
            return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return new JsonObject().put("error", "Frontend tool timed out").encode();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the code further up.
            Thread.currentThread().interrupt();
            return new JsonObject().put("error", "Interrupted while waiting for frontend tool result").encode();
        } catch (Exception e) {
            return new JsonObject().put("error", e.getMessage()).encode();
        }
    }

    /**
     * Turns an exception thrown while running a tool into the error payload the model receives.
     */
    protected static String toolFailure(String toolName, Exception e) {
        LOG.error("Tool " + toolName + " failed", e);
        // A message-less exception falls back to its class name, for example "Tool execution
        // failed: NullPointerException".
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return new JsonObject().put("error", "Tool execution failed: " + message).encode();
    }

    /** Whether the named tool waits for the user. */
    protected boolean waitsForUser(String toolName) {
        // An unknown tool name gives false. The first tool with the name decides.
        return gptTools.stream().filter(t -> t.getName().equals(toolName))
                .findFirst().map(GPTTool::waitsForUser).orElse(false);
    }

    /**
     * Whether a tool result is an error payload, such as the one {@link #toolFailure} builds.
     */
    protected static boolean isRefusal(String result) {
        try {
            // Text that is not a JSON object counts as a normal result. Only a top-level "error"
            // key marks a refusal.
            return new JsonObject(result).containsKey("error");
        } catch (Exception e) {
            return false;
        }
    }

    protected boolean isFrontendTool(String toolName) {
        return gptTools.stream().filter(t -> t.getName().equals(toolName))
                .findFirst().map(GPTTool::isFrontendTool).orElse(false);
    }

    @Override
    public void cancel() {
        // The flag is set before aborting so that a scheduled retry sees it. getAndSet(null) runs
        // the abort at most once. When idle, only the flag changes.
        cancelled.set(true);
        Runnable action = cancelAction.getAndSet(null);
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void restoreHistory(HistoryEntry entry) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setOwner(entry.getRole());
        chatMessage.setText(entry.getContent());
        chatHistory.add(chatMessage);
    }

    /** Result of a tool call the user cancelled before it ran. */
    protected static final String CANCELLED_TOOL_RESULT = new JsonObject()
            .put("error", "Cancelled by the user before this tool ran.")
            .encode();

    /** Retries for a failed LLM round; 10 / 20 / 40 / 60 / 60 seconds apart (see {@link #retryDelayMs}). */
    protected static final int MAX_ROUND_RETRIES = 5;

    /** Delay before the first retry, in milliseconds. Doubles per attempt, capped at {@link #MAX_RETRY_DELAY_MS}. */
    private static final long INITIAL_RETRY_DELAY_MS = 10_000;

    /** Cap for the geometric backoff and for a provider-supplied retry-after. */
    private static final long MAX_RETRY_DELAY_MS = 60_000;

    /**
     * Shared daemon thread that runs scheduled retries, so a retry never sleeps a worker thread.
     */
    private static final ScheduledExecutorService RETRY_SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "llm-round-retry");
                t.setDaemon(true);
                return t;
            });

    /**
     * Records a turn that stopped mid-round: the partial text, if any, followed by the
     * interruption marker.
     */
    protected ChatMessage addInterruptedTurn(String partialText, int toolRounds, String reason) {
        // With reason "cancelled by the user" and 2 rounds, the marker reads "...interrupted
        // (cancelled by the user) after 2 tool round(s)...".
        String marker = String.format(INTERRUPTED_TEXT, reason, toolRounds);
        String text = partialText == null || partialText.isBlank()
                ? marker
                : partialText + "\n\n" + marker;
        return addAssistantTurn(text, marker);
    }

    /** Whether the error or one of its causes is a timeout. */
    protected static boolean isTimeout(Throwable error) {
        // Walks the cause chain and stops at a throwable that is its own cause. A plain
        // InterruptedIOException counts only when its message is "timeout", in any case.
        for (Throwable current = error; current != null; current = current.getCause() == current
                ? null
                : current.getCause()) {
            if (current instanceof SocketTimeoutException
                    || current instanceof InterruptedIOException
                            && "timeout".equalsIgnoreCase(String.valueOf(current.getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** Geometric backoff (10s / 20s / 40s / 60s / 60s), or the provider's retry-after when given. */
    protected static long retryDelayMs(int retryAttempt, Long retryAfterMs) {
        // A positive hint wins but is capped, so 90000 ms becomes 60000. A zero or negative hint
        // falls back to the backoff.
        if (retryAfterMs != null && retryAfterMs > 0) {
            return Math.min(MAX_RETRY_DELAY_MS, retryAfterMs);
        }
        // Attempts 0 to 4 give 10000, 20000, 40000, then 80000 and 160000, both capped to 60000.
        return Math.min(MAX_RETRY_DELAY_MS, INITIAL_RETRY_DELAY_MS << retryAttempt);
    }

    /** Reads a retry-after hint from response headers: milliseconds win, seconds are a fallback. */
    protected static Long parseRetryAfterMs(List<String> retryAfterMs, List<String> retryAfterSeconds) {
        // The first parsable millisecond value wins, truncated, so "1500.7" gives 1500. Seconds
        // follow, so "2.5" gives 2500. Both lists must be non-null.
        for (String value : retryAfterMs) {
            try {
                return (long) Double.parseDouble(value.trim());
            } catch (NumberFormatException ignored) {
                // Try the next source.
            }
        }
        for (String value : retryAfterSeconds) {
            try {
                return (long) (Double.parseDouble(value.trim()) * 1000);
            } catch (NumberFormatException ignored) {
                // Try the next source.
            }
        }
        return null;
    }

    /**
     * Schedules the next round attempt after {@code delayMs}. {@code retry} runs on the retry
     * scheduler thread. Cancelling during the wait is immediate: {@code onCancelled} runs on the
     * thread that cancels.
     */
    protected void scheduleRoundRetry(String reason, int retryAttempt, long delayMs,
                                      Consumer<String> onChunk,
                                      Runnable retry, Runnable onCancelled) {
        LOG.warn(getClass().getSimpleName() + " round failed (" + reason + "), retry "
                + (retryAttempt + 1) + "/" + MAX_ROUND_RETRIES + " in " + delayMs + "ms");
        // Attempts are shown counted from 1. The delay is rounded to whole seconds, so 60000 shows
        // as "60s".
        onChunk.accept(new ResponseChunk(ResponseChunkType.STATUS,
                reason + " — retrying in " + Math.round(delayMs / 1000.0) + "s"
                        + " (attempt " + (retryAttempt + 1) + " of " + MAX_ROUND_RETRIES + ")").toString());
        // The task checks the flag too. A cancel that arrives once the task can no longer be
        // cancelled still ends through onCancelled if it lands before this check.
        ScheduledFuture<?> scheduled = RETRY_SCHEDULER.schedule(() -> {
            if (cancelled.get()) {
                onCancelled.run();
            } else {
                retry.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        // cancel(false) succeeds only before the task starts. onCancelled then runs here, and the
        // task never runs.
        cancelAction.set(() -> {
            if (scheduled.cancel(false)) {
                onCancelled.run();
            }
        });
    }

    /**
     * Appends the assistant's closing message of a turn, falling back to {@code fallbackText} when
     * the response text is blank.
     */
    protected ChatMessage addAssistantTurn(String responseText, String fallbackText) {
        ChatMessage assistantAnswer = new ChatMessage();
        assistantAnswer.setOwner("assistant");
        assistantAnswer.setText(responseText == null || responseText.isBlank() ? fallbackText : responseText);
        chatHistory.add(assistantAnswer);
        return assistantAnswer;
    }

    /**
     * Deliberation effort for the current task: an explicitly requested effort if present, otherwise
     * a default derived from the task.
     */
    protected ReasoningEffort reasoningEffort() {
        // An explicit effort wins. Without a task the default is HIGH.
        if (context != null && context.getReasoningEffort() != null) {
            return context.getReasoningEffort();
        }
        if (chatTask == null) {
            return ReasoningEffort.HIGH;
        }
        // The switch has no default branch, so a new ChatTask constant will not compile until it
        // is mapped here.
        return switch (chatTask) {
            case CHAT -> ReasoningEffort.HIGH;
            case DESCRIBE_TESTCASE, DESCRIBE_API_REQUEST, DESCRIBE_TEST_ERROR, HELP_DOCUMENTATION -> ReasoningEffort.LOW;
            case SUMMARIZE_CONVERSATION, CONFIGURATION_INTRODUCTION -> ReasoningEffort.NONE;
            case GRILL_ME, ADVISOR, PERIPHERAL_EXECUTION -> ReasoningEffort.HIGH;
            case MARKING_LESSON, TICKET_RECIPE, APPLICATION_INTRO -> ReasoningEffort.LOW;
        };
    }

    /**
     * Context window size of the given model, in tokens.
     * <p>
     * Fetched once and cached per endpoint+model.
     */
    protected long getContextWindow(String endpoint, String modelId) {
        // The key holds both endpoint and model, but the fetch gets only the model. It runs once
        // per key. A fetch that throws caches nothing, so the next call tries again.
        return modelContextWindowCache.computeIfAbsent(endpoint + "|" + modelId, key -> fetchContextWindow(modelId));
    }

    protected abstract long fetchContextWindow(String modelId);

    /**
     * Token usage accumulated over every round of the current turn.
     */
    private final AtomicLong turnInputTokens = new AtomicLong();
    private final AtomicLong turnOutputTokens = new AtomicLong();
    private final AtomicLong turnCachedInputTokens = new AtomicLong();

    /** Clears the accumulated token usage; call once at the start of each turn. */
    protected void resetTurnUsage() {
        // These are atomics because rounds can finish on the retry scheduler thread.
        turnInputTokens.set(0);
        turnOutputTokens.set(0);
        turnCachedInputTokens.set(0);
    }

    /**
     * Fills in the turn totals of the given round's usage: the committed rounds plus this one. The
     * object keeps the round's own counts.
     */
    protected UsageUpdate withTurnTotals(UsageUpdate usage) {
        // The totals are the committed rounds plus this one. For example, 1200 committed and 300
        // in this round gives 1500. Call this before commitRoundUsage, or the round is counted
        // twice.
        usage.setTurnInputTokens(turnInputTokens.get() + usage.getInputTokens());
        usage.setTurnOutputTokens(turnOutputTokens.get() + usage.getOutputTokens());
        usage.setTurnCachedInputTokens(turnCachedInputTokens.get() + usage.getCachedInputTokens());
        return usage;
    }

    /** Folds a finished round's input, output and cached input tokens into the turn totals. */
    protected void commitRoundUsage(UsageUpdate usage) {
        turnInputTokens.addAndGet(usage.getInputTokens());
        turnOutputTokens.addAndGet(usage.getOutputTokens());
        turnCachedInputTokens.addAndGet(usage.getCachedInputTokens());
    }

    @Override
    public void setRoundUsageListener(RoundUsageListener listener) {
        roundUsageListener = listener;
    }

    /**
     * Logs one round's usage and notifies the listener, if any.
     */
    protected void reportRoundUsage(UsageUpdate usage, boolean toolCall) {
        // A round with no input or output tokens is neither logged nor reported.
        if (usage.getInputTokens() + usage.getOutputTokens() == 0) {
            return;
        }
        LOG.info(roundUsageLine(chatTask, usage, toolCall));
        RoundUsageListener listener = roundUsageListener;
        if (listener == null) {
            return;
        }
        try {
            // Throwable is caught, so even an Error from the listener is only logged.
            listener.onRoundComplete(usage, toolCall);
        } catch (Throwable e) {
            // A failing listener must not end the conversation.
            LOG.warn("Reporting round usage failed", e);
        }
    }

    /** The per-round token report line; the uncached part is derived from what the provider reports. */
    static String roundUsageLine(ChatTask task, UsageUpdate usage, boolean toolCall) {
        // Negative provider counts clamp to 0. Uncached is input minus cache read minus cache
        // write, so 10,000 − 6,000 − 1,000 gives 3,000. Locale.ROOT keeps the grouping independent
        // of the default locale.
        long cached = Math.max(0, usage.getCachedInputTokens());
        long cacheWrite = Math.max(0, usage.getCacheWriteInputTokens());
        long uncached = Math.max(0, usage.getInputTokens() - cached - cacheWrite);
        return String.format(Locale.ROOT,
                "LLM round (%s): input %,d tokens (cache read %,d, cache write %,d, uncached %,d), output %,d%s",
                task, usage.getInputTokens(), cached, cacheWrite, uncached, usage.getOutputTokens(),
                toolCall ? ", ends in a tool call" : "");
    }

    /**
     * Masks a tool result before it is persisted into the conversation.
     */
    protected String maskToolResult(String result) {
        return ToolResultMasker.mask(result);
    }

    /**
     * Shrinks a tool result with the named tool's own compression; unknown tools keep it as is.
     */
    protected String compressToolResult(String toolName, String result) {
        // Null becomes an empty string. The first tool with the name decides.
        if (result == null) {
            return "";
        }
        return gptTools.stream().filter(t -> t.getName().equals(toolName))
                .findFirst().map(t -> t.compressResult(result)).orElse(result);
    }

    /** Whether a later call of the named tool makes earlier results of it obsolete. */
    protected boolean supersededByNewerCall(String toolName) {
        return gptTools.stream().anyMatch(t -> t.getName().equals(toolName) && t.supersededByNewerCall());
    }

    /**
     * The neutral note a provider pairs with a tool's image, so the image is not read as a message
     * from the user.
     */
    protected static String imageNote(String toolName) {
        return "[The image the " + toolName
                + " call above returned. It belongs to that tool result; this is not a"
                + " message from the user.]";
    }

    /**
     * Keep only the newest of the tool images in a tool loop.
     * <p>
     * Exchanges that carry no image pass through untouched; the list is returned as is when nothing
     * was dropped.
     */
    protected static <T> List<T> withLatestImageOnly(List<T> exchanges, Predicate<T> carriesImage) {
        // The first pass finds the last image, and the second keeps it plus every exchange without
        // an image, in order. For example, [img, text, img] gives [text, img]. With at most one
        // image, the same list instance is returned.
        int latest = -1;
        for (int i = 0; i < exchanges.size(); i++) {
            if (carriesImage.test(exchanges.get(i))) {
                latest = i;
            }
        }
        List<T> kept = new ArrayList<>(exchanges.size());
        for (int i = 0; i < exchanges.size(); i++) {
            if (i == latest || !carriesImage.test(exchanges.get(i))) {
                kept.add(exchanges.get(i));
            }
        }
        return kept.size() == exchanges.size() ? exchanges : kept;
    }
}
