package josf.peripheral;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import josf.ai.gpt.ToolResultMasker;
import josf.util.Logger;

/**
 * The {@code knowledge-changes.json} of a run folder: a record of every
 * knowledge file change and every data-source connection change. Appends
 * are serialized.
 */
final class KnowledgeChanges {

  static final String FILE = "knowledge-changes.json";
  private static final Logger LOG = Logger.getLogger(KnowledgeChanges.class.getName());

  private final Path file;

  KnowledgeChanges(Path runDir) {
    this.file = runDir.resolve(FILE);
  }

  /** An empty list, so the file exists even before the first change. */
  synchronized void start() throws IOException {
    // An existing file is left alone, so calling start() again never wipes recorded changes.
    if (!Files.exists(file)) {
      Files.writeString(file, "[]", StandardCharsets.UTF_8);
    }
  }

  /**
   * Locks are per instance. Only calls through the same KnowledgeChanges object are serialized.
   */
  synchronized boolean file(String session, Integer testCase, String knowledgeFile,
                            String kind, String was, String now) {
    return add(entry(session, testCase, kind, was, now)
        .put("file", knowledgeFile)
        .putNull("connection"));
  }

  synchronized boolean connection(String session, Integer testCase, String id, String name,
                                  String was, String now) {
    // A non-blank previous value means the connection was replaced. Null or blank means it was
    // added.
    String kind = was != null && !was.isBlank() ? "replaced" : "added";
    return add(entry(session, testCase, kind, was, now)
        .putNull("file")
        .put("connection", new JsonObject().put("id", id).put("name", name)));
  }

  private static JsonObject entry(String session, Integer testCase, String kind,
                                  String was, String now) {
    return new JsonObject()
        .put("at", Instant.now().toString())
        .put("session", session)
        .put("testCase", testCase)
        .put("kind", kind)
        .put("was", blankAsNull(was))
        .put("now", blankAsNull(now));
  }

  // Best effort: a failed record is logged and reported as false, not
  // propagated.
  private boolean add(JsonObject entry) {
    try {
      JsonArray all = Files.exists(file)
          ? new JsonArray(Files.readString(file, StandardCharsets.UTF_8)) : new JsonArray();
      // The id is 1-based and follows the list size, e.g. the third entry gets "kc-3". It is put
      // first, so it leads each entry's fields.
      all.add(new JsonObject().put("id", "kc-" + (all.size() + 1)).mergeIn(entry));
      Files.writeString(file, ToolResultMasker.mask(all.encodePrettily()), StandardCharsets.UTF_8);
      return true;
    } catch (IOException | DecodeException e) {
      LOG.error("Could not record a lesson in " + file, e);
      return false;
    }
  }

  /** The recorded changes, or {@code null} if the file is missing or cannot be read. */
  static JsonArray read(Path runDir) {
    Path path = runDir.resolve(FILE);
    if (!Files.exists(path)) {
      return null;
    }
    try {
      return new JsonArray(Files.readString(path, StandardCharsets.UTF_8));
    } catch (IOException | DecodeException e) {
      LOG.error("Could not read the lessons in " + path, e);
      return null;
    }
  }

  private static String blankAsNull(String text) {
    return text != null && !text.isBlank() ? text : null;
  }

}
