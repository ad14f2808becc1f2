package josf.ai.gpt;

import josf.ai.gpt.models.UsageUpdate;
import josf.storage.workspace.AISettingsInterface;

/**
 * Receives the API's usage after each round of an AI call.
 */
@FunctionalInterface
public interface RoundUsageListener {

    void onRoundComplete(UsageUpdate update, boolean done);

    /** The listener to hand an AI call running with the given settings.
     *  The default keeps the listener as-is. */
    default RoundUsageListener forSettings(AISettingsInterface settings) {
        // ChatContext.usageFor hands out whatever is returned here.
        return this;
    }
}
