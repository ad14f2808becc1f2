package josf.ai.gpt.models;

import io.vertx.core.json.Json;

import lombok.Data;

@Data
public class UsageUpdate {
    private long inputTokens; // total input tokens for the session
    private long outputTokens; // total output tokens for the session
    private long cachedInputTokens; // total read from prompt cache for the session
    private long cacheWriteInputTokens; // total written to prompt cache for the session
    private long turnInputTokens; // this turn
    private long turnOutputTokens; // this turn
    private long turnCachedInputTokens; // this turn
    private long contextWindow; // size of the context window
    /**
     * A long, so fractions are lost: 1,200 of 8,000 tokens is stored as 15.
     */
    private long pct; // percentage of the context window used

    @Override
    public String toString() {
        // Vert.x Json.encode serialises through the Lombok getters, so every field appears in the
        // JSON.
        return Json.encode(this);
    }

}
