/*
 * Holds a role and content pair read from JSON; unknown properties are ignored, and Lombok
 * generates the accessors.
 */
package josf.ai.gpt.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * One earlier chat message the frontend replays into a new session: who said it and what.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEntry {
    String role;
    String content;
}
