package josf.peripheral;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes a String that may arrive as an array of lines: the lines are joined with '\n'.
 * Other non-text values become their JSON text.
 */
final class TextOrLines extends JsonDeserializer<String> {

    /** The fields of a test case that may be given as lines. */
    static final List<String> FIELDS = List.of("title", "goal", "guardrails");

    /**
     * ["a","b"] becomes "a\nb". Objects inside the array become their JSON text, and a number such
     * as 3 becomes "3".
     */
    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.readValueAsTree();
        // JSON null gives null, not an empty string.
        if (node == null || node.isNull()) return null;
        if (node.isArray()) {
            List<String> lines = new ArrayList<>();
            node.forEach(line -> lines.add(line.isValueNode() ? line.asText() : line.toString()));
            return String.join("\n", lines);
        }
        return node.isValueNode() ? node.asText() : node.toString();
    }

    /**
     * Joins line arrays in these fields, and in {@code requirements.text}, into single strings.
     */
    static JsonObject normalize(JsonObject testCase) {
        // Changes and returns the same object.
        for (String field : FIELDS) normalize(testCase, field);
        // requirements is normalized only when it is a JSON object.
        JsonObject requirements = testCase.getValue("requirements") instanceof JsonObject r
                ? r : null;
        if (requirements != null) normalize(requirements, "text");
        return testCase;
    }

    private static void normalize(JsonObject json, String field) {
        if (json.getValue(field) instanceof JsonArray lines) {
            List<String> texts = new ArrayList<>();
            // A null line becomes an empty line: ["a", null, "b"] gives "a\n\nb".
            lines.forEach(line -> texts.add(line == null ? "" : String.valueOf(line)));
            json.put(field, String.join("\n", texts));
        }
    }
}
