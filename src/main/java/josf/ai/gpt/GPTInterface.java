package josf.ai.gpt;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.tools.GPTTool;

/**
 * The defaults are no-ops, so an engine overrides only what it supports.
 */
public interface GPTInterface {

    void start(ChatContext chatContext);

    void start(ChatContext chatContext, List<GPTTool> tools);

    /** Restores one persisted turn into the history. */
    void restoreHistory(HistoryEntry entry);

    /**
     * Runs one user turn. Output is passed to {@code onChunk}, errors to {@code onError}, and
     * {@code onComplete} runs when the turn ends.
     */
    void ask(ChatMessage message, Consumer<String> onChunk,
             Consumer<Throwable> onError, Runnable onComplete);

    /**
     * Repoints an already-started engine at another test context.
     */
    default void updateTestContextId(String testContextId) {}

    /**
     * Hands the engine the frontend's current peripheral registry.
     */
    default void updatePeripheral(Map<String, Object> peripheral) {}

    /**
     * Rebuilds the system prompt of an already-started engine from its current context and tools.
     */
    default void refreshSystemPrompt() {}

    /** Aborts the in-flight LLM request. */
    default void cancel() {}

    /**
     * Whether this engine's model reads images.
     */
    default boolean takesImages() {
        return false;
    }

    /**
     * The subset of {@code tools} this engine's model can use: tools that return images are only
     * offered when {@link #takesImages()} is true.
     */
    default List<GPTTool> offerable(List<GPTTool> tools) {
        // With takesImages false, image-returning tools are removed. Stream.toList returns an
        // unmodifiable list, so callers that add tools must copy it first.
        return tools.stream().filter(tool -> !tool.returnsImages() || takesImages()).toList();
    }

    /**
     * Delivers the result of a frontend tool call back to the in-flight LLM request.
     *
     * @param result the JSON result computed by the frontend
     */
    default void submitFrontendToolResult(String result) {}

    /**
     * Installs the per-round token report.
     */
    default void setRoundUsageListener(RoundUsageListener listener) {}
}
