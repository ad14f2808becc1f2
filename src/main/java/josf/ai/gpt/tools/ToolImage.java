package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

import java.util.Base64;
import java.util.Optional;

/**
 * An image a tool result hands over, stored on the result object under the reserved key {@value #KEY}.
 */
public record ToolImage(String mediaType, String base64, int width, int height) {

	/** Reserved result key holding the image. */
	static final String KEY = "attachedImage";

	/** Attaches a binary image to a result, base64 encoded here. */
	public static JsonObject attach(JsonObject result, String mediaType, byte[] data, int width, int height) {
		// 'data' must not be null, because the Base64 encoder rejects it.
		return new ToolImage(mediaType, Base64.getEncoder().encodeToString(data), width, height)
				.attachTo(result);
	}

	/** Stamps the image into given result, which it returns. */
	public JsonObject attachTo(JsonObject result) {
		// Mutates the given result and overwrites any image already under the key.
		return result.put(KEY, new JsonObject()
				.put("mediaType", mediaType).put("data", base64)
				.put("width", width).put("height", height));
	}

	/** Reads the image back out of a result, empty without one. */
	public static Optional<ToolImage> of(JsonObject result) {
		// Missing width or height read as 0. 'mediaType' and 'data' may come back null.
		JsonObject image = result != null ? result.getJsonObject(KEY) : null;
		return image == null ? Optional.empty() : Optional.of(new ToolImage(
				image.getString("mediaType"), image.getString("data"),
				image.getInteger("width", 0), image.getInteger("height", 0)));
	}

	/** A result split in two: the text part and the image. */
	public record Split(String text, Optional<ToolImage> image) {}

	/**
	 * Separates a result into its text part and image part.
	 *
	 * <p>A result that does not mention the key is returned as it is without a parse.</p>
	 */
	public static Split split(String result) {
		// The substring test spares parsing results without an image. A false match only costs a
		// parse.
		if (result == null || !result.contains("\"" + KEY + "\"")) return new Split(result, Optional.empty());
		try {
			JsonObject json = new JsonObject(result);
			Optional<ToolImage> image = of(json);
			// The key counts only at top level. A non-object value there throws and is handled
			// below, leaving the result unchanged.
			if (image.isEmpty()) return new Split(result, Optional.empty());
			json.remove(KEY);
			// The text part is re-encoded, so its formatting can differ from the input.
			return new Split(json.encode(), image);
		} catch (Exception e) {
			return new Split(result, Optional.empty());
		}
	}

}
