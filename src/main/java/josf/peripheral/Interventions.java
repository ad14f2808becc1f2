package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import josf.ai.gpt.ToolResultMasker;

/**
 * The interventions.json of a test case folder: the recorded human
 * interventions, appended one by one and masked on write.
 */
final class Interventions {

  static final String FILE = "interventions.json";

  private Interventions() {
  }

  /**
   * Both methods lock on the class, so a read cannot overlap an append in any test case folder.
   */
  static synchronized JsonArray read(Path testCaseDir) throws IOException {
    Path file = testCaseDir.resolve(FILE);
    return Files.exists(file) ? new JsonArray(Files.readString(file, StandardCharsets.UTF_8)) : new JsonArray();
  }

  static synchronized void append(Path testCaseDir, JsonObject intervention) throws IOException {
    JsonArray all = read(testCaseDir);
    all.add(intervention);
    // The whole array is masked again on every append, so earlier entries pass through the masker
    // each time.
    Files.writeString(testCaseDir.resolve(FILE), ToolResultMasker.mask(all.encodePrettily()),
        StandardCharsets.UTF_8);
  }

}
