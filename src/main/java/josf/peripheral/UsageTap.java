/*
 * Books each finished model round on the peripheral execution under one session and role, then
 * forwards the round to the wrapped listener. The tap only adds bookkeeping: a listener derived
 * for other settings comes from the wrapped listener alone.
 */
package josf.peripheral;

import io.vertx.core.json.JsonObject;

import josf.ai.gpt.RoundUsageListener;
import josf.ai.gpt.models.UsageUpdate;
import josf.storage.workspace.AISettingsInterface;

/**
 * Records the token usage of every finished round of a peripheral session under its role, then passes the
 * round on to the next listener, when there is one.
 */
final class UsageTap implements RoundUsageListener {
    private final PeripheralExecution execution;
    private final String session;
    private final String role;
    private final RoundUsageListener next;

    UsageTap(PeripheralExecution execution, String session, String role, RoundUsageListener next) {
        this.execution = execution;
        this.session = session;
        this.role = role;
        this.next = next;
    }

    @Override
    public void onRoundComplete(UsageUpdate usage, boolean toolCall) {
        JsonObject numbers = new JsonObject()
                .put("inputTokens", usage.getInputTokens())
                .put("cachedInputTokens", usage.getCachedInputTokens())
                .put("cacheWriteInputTokens", usage.getCacheWriteInputTokens())
                .put("outputTokens", usage.getOutputTokens());
        // Usage is recorded and the round marked complete before forwarding, so both happen even
        // if the next listener throws.
        execution.recordUsage(session, role, numbers);
        execution.roundComplete(session);
        if (next != null) {
            next.onRoundComplete(usage, toolCall);
        }
    }

    @Override
    public RoundUsageListener forSettings(AISettingsInterface settings) {
        // Null when nothing is wrapped; the returned listener never includes this tap, so those
        // rounds are not booked by it.
        return next == null ? null : next.forSettings(settings);
    }
}
