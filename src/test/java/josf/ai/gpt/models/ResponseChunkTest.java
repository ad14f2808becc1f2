package josf.ai.gpt.models;

import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class ResponseChunkTest {

    private static String decoded(String wire) {
        return new String(Base64.getUrlDecoder().decode(new JsonObject(wire).getString("message")), StandardCharsets.UTF_8);
    }

    @Test
    public void wireFormIsTypeAndUrlSafeBase64Message() {
        // "??>" encodes to "Pz8-" in the URL-safe alphabet ("Pz8+" in the plain one).
        JsonObject wire = new JsonObject(new ResponseChunk(ResponseChunkType.CHUNK, "??> é").toString());
        assertEquals("CHUNK", wire.getString("type"));
        assertEquals("Pz8-IMOp", wire.getString("message"));
        assertEquals("??> é", decoded(wire.encode()));
    }

    @Test
    public void nullMessageIsEmptyAndUsageCarriesItsJson() {
        assertEquals("", decoded(new ResponseChunk(ResponseChunkType.ERROR, (String) null).toString()));
        UsageUpdate usage = new UsageUpdate();
        usage.setInputTokens(12);
        String wire = new ResponseChunk(ResponseChunkType.USAGE, usage).toString();
        assertEquals("USAGE", new JsonObject(wire).getString("type"));
        assertEquals(12L, (long) new JsonObject(decoded(wire)).getLong("inputTokens"));
    }
}
