/*
 * Gives null-tolerant access to a JSON array held under a key of a Vert.x JSON object.
 */
package josf.util;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class JsonArrays {

    private JsonArrays() {}

    /** The array under key, or a new empty one when the owner is null or the key is absent or null. */
    public static JsonArray orEmpty(JsonObject owner, String key) {
        JsonArray array = owner == null ? null : owner.getJsonArray(key);
        // A newly made array is not put into the owner, so adding to it leaves the owner
        // unchanged.
        return array == null ? new JsonArray() : array;
    }
}
