/*
 * Locates, reads and deletes run recordings under a per-user root, laid out as
 * root/project/run/pass. dir and runDir build the paths, read merges a pass's meta.json with the
 * parsed lines of index.jsonl, frame resolves a single image file, and deleteRuns removes whole
 * runs. Project and run ids, and frame file names, are checked against fixed patterns before they
 * reach a path.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import josf.util.Logger;

/**
 * The run recordings on this machine. Per run: a meta record, one JSON line per frame, and the frame images.
 */
public final class RecordingStore {

	private static final Logger LOG = Logger.getLogger(RecordingStore.class);

	static final String INDEX = "index.jsonl";
	static final String META = "meta.json";

	/** A safe path segment. */
	private static final String SAFE = "[A-Za-z0-9_-]+";
	/** A frame file name. */
	private static final String FILE = SAFE + "\\.(jpg|png)";

	/**
	 * Not final, so the root can be reassigned; every path here is resolved against its current
	 * value.
	 */
	static Path root = Paths.get(System.getProperty("user.home"), ".josf", "recordings");

	private RecordingStore() {
	}

	/** A run's recording directory. A continuation gets its own ({@code index-cContinuation}). */
	static Path dir(String projectId, String runId, int index) {
		return dir(projectId, runId, index, 0);
	}

	static Path dir(String projectId, String runId, int index, int continuation) {
		// Pass 3 with no continuation is "3"; its second continuation is "3-c2".
		return runDir(projectId, runId).resolve(
				continuation > 0 ? index + "-c" + continuation : String.valueOf(index));
	}

	/** The directory of all recordings of a run. Validates project and run ids. */
	static Path runDir(String projectId, String runId) {
		// Ids may hold only letters, digits, '_' and '-', so they cannot carry separators or dots;
		// anything else, null included, throws.
		if (projectId == null || !projectId.matches(SAFE) || runId == null || !runId.matches(SAFE)) {
			throw new IllegalArgumentException("Invalid project or run id.");
		}
		return root.resolve(projectId).resolve(runId);
	}

	/** The recording of a run's first pass; {@code available} is false when there is none. */
	static JsonObject read(String projectId, String runId, int index) throws IOException {
		return read(projectId, runId, index, 0);
	}

	static JsonObject read(String projectId, String runId, int index, int continuation) throws IOException {
		Path dir = dir(projectId, runId, index, continuation);
		// A missing directory or meta.json gives available:false rather than an exception.
		if (!Files.isDirectory(dir) || !Files.exists(dir.resolve(META))) {
			return new JsonObject().put("available", false).put("reason",
					"No recording on this machine. A run is recorded on the machine that ran it.");
		}
		JsonObject meta = new JsonObject(Files.readString(dir.resolve(META), StandardCharsets.UTF_8));
		JsonArray frames = new JsonArray();
		Path indexFile = dir.resolve(INDEX);
		if (Files.exists(indexFile)) {
			for (String line : Files.readAllLines(indexFile, StandardCharsets.UTF_8)) {
				if (line.isBlank()) { continue; }
				try {
					// Each non-blank index line is parsed separately, so one damaged line costs
					// only that frame; a missing index gives an empty frames array.
					frames.add(new JsonObject(line));
				} catch (Exception notAFrame) {
					// a line that is not JSON is skipped
				}
			}
		}
		// The meta's own fields are returned, with available and frames set over any same-named
		// keys.
		return meta.copy().put("available", true).put("frames", frames);
	}

	/** The path of one frame file, for serving it. */
	static Path frame(String projectId, String runId, int index, String file) {
		return frame(projectId, runId, index, 0, file);
	}

	static Path frame(String projectId, String runId, int index, int continuation, String file) {
		// The name must be one safe segment ending in .jpg or .png, so it names a single file.
		if (file == null || !file.matches(FILE)) {
			throw new IllegalArgumentException("Invalid frame: " + file);
		}
		Path dir = dir(projectId, runId, index, continuation);
		Path frame = dir.resolve("frames").resolve(file).normalize();
		// The normalized path must still lie under the pass directory and be an existing regular
		// file; otherwise the same exception is thrown.
		if (!frame.startsWith(dir) || !Files.isRegularFile(frame)) {
			throw new IllegalArgumentException("Unknown frame: " + file);
		}
		return frame;
	}

	/** Best-effort cleanup of the recordings of runs. */
	static void deleteRuns(String projectId, List<String> runIds) {
		for (String runId : runIds) {
			try {
				delete(runDir(projectId, runId));
			} catch (Exception e) {
				LOG.warn("Could not delete the recording of run " + runId, e);
			}
		}
	}

	static void delete(Path dir) throws IOException {
		if (!Files.exists(dir)) { return; }
		try (Stream<Path> paths = Files.walk(dir)) {
			// Reverse path order puts children before their parent directory, so each directory is
			// empty by the time it is deleted.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(path);
			}
		}
	}
}
