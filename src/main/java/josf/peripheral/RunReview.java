package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The review markings of a run's test cases, kept in review.json in the run folder:
 *
 * <ul>
 *   <li><em>noActionNeeded</em>: the indexes of the test cases marked as needing no action;</li>
 *   <li><em>guardrails</em>: per test case index, a list of free-text guardrails, stored verbatim;</li>
 *   <li><em>history</em>: per test case index and continuation number, the markings the case had when it was
 *       continued.</li>
 * </ul>
 */
final class RunReview {

	/** The review marking file in the run folder. */
	static final String FILE = "review.json";

	private RunReview() {
	}

	/** The current review markings; missing parts are empty. */
	static synchronized JsonObject read(Path runDir) throws IOException {
		Path file = runDir.resolve(FILE);
		// No file yet means empty markings.
		JsonObject review = Files.exists(file) ? new JsonObject(Files.readString(file, StandardCharsets.UTF_8)) : new JsonObject();
		return new JsonObject().put("noActionNeeded", review.getJsonArray("noActionNeeded", new JsonArray()))
				.put("guardrails", review.getJsonObject("guardrails", new JsonObject()))
				.put("history", review.getJsonObject("history", new JsonObject()));
	}

	/** Archives the case's current markings into history[index][continuation] and clears them. */
	static synchronized JsonObject archive(Path runDir, int index, int continuation) throws IOException {
		JsonObject review = read(runDir);
		String key = String.valueOf(index);
		JsonArray noAction = new JsonArray();
		boolean wasNoAction = false;
		for (Object item : review.getJsonArray("noActionNeeded")) {
			// Every occurrence of the index is removed; entries that are not numbers are kept.
			if (item instanceof Number number && number.intValue() == index) wasNoAction = true;
			else noAction.add(item);
		}
		// Taking the guardrails out clears them. A case without any archives an empty list.
		JsonArray guardrails = (JsonArray) review.getJsonObject("guardrails").remove(key);
		JsonObject versions = review.getJsonObject("history").getJsonObject(key, new JsonObject());
		// Archiving the same continuation twice overwrites the earlier entry.
		versions.put(String.valueOf(continuation), new JsonObject().put("continued", true)
				.put("noActionNeeded", wasNoAction).put("guardrails", guardrails == null ? new JsonArray() : guardrails));
		review.getJsonObject("history").put(key, versions);
		return write(runDir, review.put("noActionNeeded", noAction));
	}

	/** Sets or clears the case's no-action-needed marking; the test case must be finished. */
	static synchronized JsonObject setNoActionNeeded(Path runDir, int index, boolean noActionNeeded) throws IOException {
		if (!finished(runDir, index)) {
			throw new Markings.Conflict("Test case " + index + " of this run is not finished, so it cannot be reviewed.");
		}
		// A sorted set: duplicates collapse, and non-numeric entries are dropped on write.
		TreeSet<Integer> indexes = new TreeSet<>();
		for (Object item : read(runDir).getJsonArray("noActionNeeded")) {
			if (item instanceof Number number) indexes.add(number.intValue());
		}
		if (noActionNeeded) indexes.add(index); else indexes.remove(index);
		// Reads afresh so the guardrails and history are kept as they are on disk.
		return write(runDir, read(runDir).put("noActionNeeded", new JsonArray(new ArrayList<>(indexes))));
	}

	/** Appends one guardrail text, unless already present; the test case must be finished. */
	static synchronized JsonObject addGuardrail(Path runDir, int index, String text) throws IOException {
		String guardrail = text == null ? "" : text.strip();
		if (guardrail.isEmpty()) throw new IllegalArgumentException("A guardrail needs a text.");
		if (!finished(runDir, index)) {
			throw new Markings.Conflict("Test case " + index + " of this run is not finished, so it cannot be reviewed.");
		}
		JsonObject review = read(runDir);
		JsonObject guardrails = review.getJsonObject("guardrails");
		JsonArray texts = guardrails.getJsonArray(String.valueOf(index), new JsonArray());
		// Duplicates are detected on the stripped text, by exact match.
		if (!texts.contains(guardrail)) guardrails.put(String.valueOf(index), texts.add(guardrail));
		return write(runDir, review);
	}

	/** Persists review.json, pretty-printed. */
	private static JsonObject write(Path runDir, JsonObject review) throws IOException {
		Files.writeString(runDir.resolve(FILE), review.encodePrettily(), StandardCharsets.UTF_8);
		return review;
	}

	/** Whether the case of this run is finished (has an outcome in run.json). */
	private static boolean finished(Path runDir, int index) throws IOException {
		Path runFile = runDir.resolve("run.json");
		if (!Files.exists(runFile)) return false;
		JsonArray testCases = new JsonObject(Files.readString(runFile, StandardCharsets.UTF_8)).getJsonArray("testCases", new JsonArray());
		for (Object item : testCases) {
			if (item instanceof JsonObject testCase && testCase.getInteger("index", -1) == index) {
				// The first entry with this index decides; a null or absent outcome means not
				// finished.
				return testCase.getString("outcome") != null;
			}
		}
		return false;
	}
}
