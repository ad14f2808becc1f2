package nl.sellavik.models.licence;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import josf.util.Logger;

/**
 * Persists token-usage reports whose upload to the licence service failed, so they
 * can be sent later. Reports wait per email and are only handed back for that email.
 *
 * <p>One JSON object per line, {@code {"email": ..., "report": {...}}}. The queue is
 * best-effort: a queueing or reading failure is logged, never thrown.
 */
public class PendingUsageQueue {

    private static final Logger LOG = Logger.getLogger(PendingUsageQueue.class);

    /**
     * One shared file under the user's home directory.
     */
    public static final PendingUsageQueue DEFAULT = new PendingUsageQueue(
            Paths.get(System.getProperty("user.home"), ".josf", "pending-usage.jsonl"));

    private final Path file;

    public PendingUsageQueue(Path file) {
        this.file = file;
    }

    /** Appends a report that could not be delivered. */
    public synchronized void add(String email, TokenUsageReporter.Report report) {
        try {
            Files.createDirectories(file.getParent());
            final String line = new JsonObject()
                    .put("email", email)
                    .put("report", JsonObject.mapFrom(report))
                    .encode();
            // CREATE makes the first add create the file; APPEND keeps earlier lines.
            Files.writeString(file, line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.warn("Token usage report " + report.requestId() + " could not be queued: " + e.getMessage());
        }
    }

    /**
     * Removes and returns the reports queued for {@code email}, leaving the rest of
     * the queue intact. When the queue cannot be read, the file is left unchanged.
     */
    public synchronized List<TokenUsageReporter.Report> takeAll(String email) {
        final List<TokenUsageReporter.Report> taken = new ArrayList<>();
        // A null email or an absent file takes nothing and leaves everything as it is.
        if (email == null || !Files.exists(file)) {
            return taken;
        }
        try {
            final List<String> kept = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank()) {
                    continue;
                }
                // A malformed line aborts the loop before the rewrite below, so the file is left
                // as it was.
                final JsonObject entry = new JsonObject(line);
                if (email.equals(entry.getString("email"))) {
                    taken.add(entry.getJsonObject("report").mapTo(TokenUsageReporter.Report.class));
                } else {
                    kept.add(line);
                }
            }
            // The file is rewritten with only the other emails' lines; when none remain it stays,
            // empty.
            Files.write(file, kept, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warn("The queued token usage could not be read: " + e.getMessage());
        }
        return taken;
    }
}
