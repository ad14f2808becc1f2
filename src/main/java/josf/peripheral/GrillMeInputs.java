/*
 * Keeps, for each Peripheral test case, the inputs a grill-me conversation was built from, with
 * the notices that came with them, and hands them back later. They are stored as one JSON file per
 * conversation in the test case's grill-me-inputs folder. save writes the file and then trims the
 * folder to the newest KEEP files. read returns the stored object marked available, or an
 * explanation when there is none. The conversation id becomes the file name, so both methods
 * accept only ids made of word characters and hyphens.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import josf.util.Logger;

final class GrillMeInputs {

    private static final Logger LOG = Logger.getLogger(GrillMeInputs.class);

    static final String FOLDER = "grill-me-inputs";

    static final int KEEP = 20;

    private GrillMeInputs() {
    }

    /**
     * Never throws: a missing id returns at once, and any other failure is only logged.
     */
    static void save(String projectId, String peripheralId, String conversationId,
                     JsonArray inputs, List<String> notices) {
        // The pattern allows only letters, digits, underscores and hyphens, so an id such as
        // "../x" cannot point outside the folder.
        if (peripheralId == null || conversationId == null || !conversationId.matches("[\\w-]+")) {
            return;
        }
        try {
            Path dir = PeripheralStorage.findTestCaseDir(projectId, peripheralId).resolve(FOLDER);
            Files.createDirectories(dir);
            JsonObject saved = new JsonObject()
                    .put("conversationId", conversationId)
                    .put("builtAt", Instant.now().toString())
                    .put("inputs", inputs)
                    .put("notices", new JsonArray(notices));
            // A second save for the same conversation replaces its file.
            Files.writeString(dir.resolve(conversationId + ".json"), saved.encodePrettily(),
                    StandardCharsets.UTF_8);
            // Pruning runs after the write, so the new file counts among the KEEP kept; with 21
            // files, the oldest one is deleted.
            prune(dir);
        } catch (Exception e) {
            LOG.warn("Could not keep the inputs of grill-me conversation " + conversationId + ": "
                    + e.getMessage());
        }
    }

    /**
     * Throws IOException when the file exists but cannot be read.
     */
    static JsonObject read(Path testCaseDir, String conversationId) throws IOException {
        Path file = conversationId != null && conversationId.matches("[\\w-]+")
                ? testCaseDir.resolve(FOLDER).resolve(conversationId + ".json") : null;
        if (file == null || !Files.isRegularFile(file)) {
            return new JsonObject()
                    .put("available", false)
                    .put("reason", "Grill-me has not started in this conversation yet, "
                            + "or it was before JOSF kept its inputs.");
        }
        // The stored fields come back as saved, with "available" added.
        return new JsonObject(Files.readString(file, StandardCharsets.UTF_8)).put("available", true);
    }

    // Keeps the newest KEEP files and deletes the rest.
    private static void prune(Path dir) throws IOException {
        // Files are sorted newest first by last-modified time, so skip(KEEP) leaves only the older
        // ones to delete.
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> old = files
                    .filter(p -> p.toString().endsWith(".json"))
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                    .skip(KEEP).toList();
            for (Path file : old) {
                Files.deleteIfExists(file);
            }
        }
    }
}
