package josf.ai.gpt.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import josf.ai.gpt.RoundUsageListener;
import josf.storage.workspace.AISettingsInterface;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Context for processing a chat request.
 */
@Data
public class ChatContext {
    /**
     * Lombok generates accessors, equality and toString over every field here, except where
     * excluded.
     */
    String projectId;
    String conversationId;
    String aiSettingsId;
    boolean canUseTools;
    String testContextId;
    String environmentId;
    ChatTask task;
    List<String> loadedConstraintPrompts;
    List<HistoryEntry> history;
    PeripheralRole peripheralRole;
    boolean peripheralContinuation;
    ReasoningEffort reasoningEffort;
    String actionCatalog;
    Map<String, Object> peripheral;

    /**
     * Per-request usage listener. Not serialized, and left out of equality
     * and the string form.
     */
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    RoundUsageListener usage;

    /** What is marked about the page under test; null when nothing is marked. */
    Map<String, Object> marking;

    /** The project's grill-me mode; drives {@link #isDrafting}. */
    String grillMeMode;

    /** The usage listener for a call with the given settings, or null when
     *  no listener is set. */
    public RoundUsageListener usageFor(AISettingsInterface settings) {
        // With no listener the call gets null rather than a wrapper.
        return usage == null ? null : usage.forSettings(settings);
    }

    boolean peripheralEnabled;

    /**
     * Left out of JSON, but still part of the generated equality and string form.
     */
    @JsonIgnore
    boolean applicationToolsIncomplete;

    /** True when the grill-me mode is DRAFTING. */
    public boolean isDrafting() {
        // Null-safe and case-sensitive: an unset mode is not drafting.
        return "DRAFTING".equals(grillMeMode);
    }

}
