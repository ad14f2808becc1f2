package josf.ai.gpt.models;

import java.util.Map;

import lombok.Data;

/**
 * Model that holds a ChatMessage of the GPT Interface.
 * 
 */

@Data
public class ChatMessage {

    String id;
    String refId;
    String owner;
    String text;
    String thinking;
    /**
     * A primitive long, so an unset timestamp reads as 0 rather than null.
     */
    long timestamp;
    String testContextId;
    /**
     * Free-form payload attached to the message, kept apart from {@link #text}.
     */
    Map<String, Object> peripheral;
}
