/*
 * Wraps one typed piece of streamed text and writes it as JSON; the Base64 form of the text needs
 * no escaping inside that JSON.
 */
package josf.ai.gpt.models;

import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One piece of a streamed answer. Its string form is the wire JSON
 * <code>{"type":"CHUNK","message":"&lt;URL-safe Base64 of the UTF-8 text&gt;"}</code>.
 */
public class ResponseChunk {
    private final ResponseChunkType type;
    private final String message;

    public ResponseChunk(ResponseChunkType type, String message) {
        this.type = type;
        // A null message is sent as an empty string, so toString never fails on it.
        this.message = message == null ? "" : message;
    }

    public ResponseChunk(ResponseChunkType type, UsageUpdate usage) {
        this(type, usage.toString());
    }

    @Override
    public String toString() {
        // For the text hi the message is aGk=; - and _ stand where standard Base64 has + and /,
        // and the = padding is kept.
        return new JsonObject()
                .put("type", type.name())
                .put("message", Base64.getUrlEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)))
                .encode();
    }
}
