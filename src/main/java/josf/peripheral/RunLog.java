package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import josf.ai.gpt.ToolResultMasker;
import josf.util.Logger;

/**
 * The chronological, append-only log of one run of a test case: one line per event - prompt, session messages,
 * tool calls and their results, notices and errors.
 *
 * <p>{@link #chunk} folds the engine's streamed chunks into log lines: text and reasoning accumulate per session
 * and become one response line, tool calls and results become their own lines, status becomes a notice. Tool
 * call and result messages are parsed as json where possible, otherwise kept as text. Every line passes through
 * {@link ToolResultMasker}.
 */
public class RunLog {

	private static final Logger LOG = Logger.getLogger(RunLog.class);

	private final Path file;
	/** session -> accumulated plain-text message since the last flush */
	private final Map<String, StringBuilder> pendingText = new ConcurrentHashMap<>();
	/** session -> accumulated reasoning text since the last flush */
	private final Map<String, StringBuilder> pendingThinking = new ConcurrentHashMap<>();
	/** Live subscribers, notified with each appended (masked) event and each streamed text chunk. */
	private final List<Consumer<JsonObject>> listeners = new CopyOnWriteArrayList<>();

	public RunLog(Path file) {
		this.file = file;
	}

	/** Appends one event line. */
	public synchronized void event(String type, String session, JsonObject data) {
		JsonObject event = new JsonObject().put("ts", Instant.now().toString()).put("type", type);
		if (session != null) event.put("session", session);
		if (data != null) event.mergeIn(data);
		// Masking is done on the encoded line, so the file and the listeners receive the same
		// masked content.
		String masked = ToolResultMasker.mask(event.encode());
		try {
			Files.writeString(file, masked + "\n", StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// A failed write is only logged; listeners are still notified of the event.
			LOG.error("Could not write the Peripheral run-log", e);
		}
		notifyListeners(new JsonObject(masked));
	}

	/**
	 * Replays the whole log (string fields capped at 4000 characters) into {@code listener} and registers it for
	 * subsequent events, both under the run-log lock, so no event can fall between snapshot and subscription.
	 */
	public synchronized void replayAndSubscribe(Consumer<JsonObject> listener) {
		// Integer.MAX_VALUE takes every line of the log.
		JsonArray events = read(0, Integer.MAX_VALUE, 4000).getJsonArray("events");
		events.forEach(event -> listener.accept((JsonObject) event));
		listeners.add(listener);
	}

	public void unsubscribe(Consumer<JsonObject> listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(JsonObject event) {
		for (Consumer<JsonObject> listener : listeners) {
			try {
				// One failing listener is logged and does not stop the others or the caller.
				listener.accept(event);
			} catch (Exception e) {
				LOG.warn("A run-log listener failed", e);
			}
		}
	}

	/**
	 * Returns the run-log entries from line {@code from} on, at most {@code max} of them; every string field
	 * is capped at {@code maxTextChars} characters, with the truncation marked inline. {@code next} is the index
	 * to continue from.
	 */
	public synchronized JsonObject read(int from, int max, int maxTextChars) {
		JsonArray events = new JsonArray();
		int line = 0;
		if (Files.exists(file)) {
			try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				String raw;
				// Stops once max events are gathered; the remaining lines are not read.
				while ((raw = reader.readLine()) != null && events.size() < max) {
					// Every physical line counts, unreadable ones too, so from and next are line
					// indexes into the file.
					if (line++ < from) continue;
					try {
						events.add(truncate(new JsonObject(raw), maxTextChars));
					} catch (Exception e) {
						// A placeholder keeps one event per line, so next stays aligned with the
						// file.
						events.add(new JsonObject().put("type", "unreadable"));
					}
				}
			} catch (IOException e) {
				LOG.error("Could not read the Peripheral run-log", e);
			}
		}
		return new JsonObject().put("from", from).put("next", from + events.size()).put("events", events);
	}

	/** Caps every string value of an event (recursively, arrays included) at maxTextChars. */
	private static JsonObject truncate(JsonObject json, int maxTextChars) {
		// Mutates the event in place. Replacing an existing key leaves the key set unchanged
		// during iteration.
		for (String key : json.fieldNames()) json.put(key, truncateValue(json.getValue(key), maxTextChars));
		return json;
	}

	private static Object truncateValue(Object value, int maxTextChars) {
		if (value instanceof String text && text.length() > maxTextChars) {
			// With a cap of 4000, a 4500-character string becomes its first 4000 characters plus "
			// … [500 characters truncated]".
			return text.substring(0, maxTextChars) + " … [" + (text.length() - maxTextChars) + " characters truncated]";
		}
		if (value instanceof JsonObject object) return truncate(object, maxTextChars);
		if (value instanceof JsonArray array) {
			JsonArray copy = new JsonArray();
			array.forEach(item -> copy.add(truncateValue(item, maxTextChars)));
			return copy;
		}
		return value;
	}

	/** The prompt as Peripheral sent it, tagged with the driving session. */
	public void prompt(String session, String text) {
		event("prompt", session, new JsonObject().put("text", text));
	}

	/**
	 * Records one streamed chunk: the engine's chunk json with a base64url-encoded message. Chunks that cannot
	 * be read are ignored.
	 */
	public void chunk(String session, String rawChunk) {
		JsonObject chunk;
		String message;
		try {
			chunk = new JsonObject(rawChunk);
			String encoded = chunk.getString("message", "");
			// Uses the url-safe base64 alphabet; a malformed message drops the whole chunk.
			message = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return;
		}
		String type = chunk.getString("type", "");

		// 1. Forward streaming text chunks, masked, to the live subscribers
		if (!listeners.isEmpty() && ("CHUNK".equals(type) || "REASONING".equals(type))) {
			notifyListeners(new JsonObject().put("type", "chunk").put("session", session).put("chunkType", type)
					.put("text", ToolResultMasker.mask(message)));
		}

		// 2. Log the chunk type
		switch (type) {
		case "CHUNK" -> pendingText.computeIfAbsent(session, s -> new StringBuilder()).append(message);
		case "REASONING" -> pendingThinking.computeIfAbsent(session, s -> new StringBuilder()).append(message);
		case "TOOL_CALL" -> {
			// Flushing first puts the text said before the call ahead of the call in the log.
			flush(session);
			event("tool_call", session, new JsonObject().put("call", parse(message)));
		}
		// No flush here: text streamed around a result stays pending until the next call, error or
		// DONE.
		case "TOOL_RESULT" -> event("tool_result", session, new JsonObject().put("result", parse(message)));
		case "STATUS" -> event("notice", session, new JsonObject().put("text", message));
		case "ERROR" -> {
			flush(session);
			event("error", session, new JsonObject().put("text", message));
		}
		case "DONE" -> flush(session);
		default -> {
			// other chunk types are not written to the run-log
		}
		}
	}

	/** Folds a session's accumulated text and reasoning into one response line. */
	public void flush(String session) {
		// Uses remove, so a second flush for the same session writes nothing.
		StringBuilder text = pendingText.remove(session);
		StringBuilder thinking = pendingThinking.remove(session);
		// Whitespace-only text still counts as a response, whereas whitespace-only reasoning does
		// not.
		boolean hasText = text != null && !text.isEmpty();
		boolean hasThinking = thinking != null && !thinking.toString().isBlank();
		if (!hasText && !hasThinking) return;
		// Reasoning is kept in its own field, apart from the response text
		JsonObject response = new JsonObject().put("text", hasText ? text.toString() : "");
		if (hasThinking) response.put("thinking", thinking.toString());
		event("response", session, response);
	}

	private static Object parse(String message) {
		try {
			return new JsonObject(message);
		} catch (Exception e) {
			// Non-json messages are kept as plain strings.
			return message;
		}
	}
}
