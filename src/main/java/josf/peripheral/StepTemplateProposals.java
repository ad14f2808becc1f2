package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;

/**
 * step-template-proposals.json: a test case's step template proposals. Each proposal carries its own name and
 * steps; it starts "open" and is decided once, as "accepted" or "rejected".
 */
final class StepTemplateProposals {

    /** The file's name inside a test case's folder. */
    static final String FILE = "step-template-proposals.json";

    private StepTemplateProposals() {
    }

    /** The case's proposals (possibly none). */
    static synchronized JsonArray read(Path testCaseDir) throws IOException {
        Path file = testCaseDir.resolve(FILE);
        return Files.exists(file) ? new JsonArray(Files.readString(file, StandardCharsets.UTF_8)) : new JsonArray();
    }

    /** Records one open proposal; blank steps are dropped, the others stripped. */
    static synchronized JsonObject add(Path testCaseDir, String name, JsonArray steps,
            String rationale, JsonArray replacements, String source, String runId) throws IOException {
        JsonArray texts = new JsonArray();
        steps.forEach(s -> {
            // A step is either an object with a "text" field or a plain value taken as text.
            String text = s instanceof JsonObject o ? o.getString("text", "") : String.valueOf(s);
            if (!text.isBlank()) texts.add(text.strip());
        });
        // Ids are "st-" plus the first eight characters of a random UUID.
        JsonObject proposal = new JsonObject().put("id", "st-" + UUID.randomUUID().toString().substring(0, 8))
                .put("name", name).put("steps", texts).put("rationale", rationale)
                .put("parameters", new JsonArray(new ArrayList<>(
                        LogicalSteps.parameters(texts.stream().map(String::valueOf).toList()))))
                .put("replacements", replacements == null ? new JsonArray() : replacements)
                .put("source", source).put("runId", runId)
                .put("status", "open").put("createdAt", Instant.now().toString()).putNull("decidedAt");
        JsonArray all = read(testCaseDir);
        all.add(proposal);
        write(testCaseDir, all);
        return proposal;
    }

    /**
     * Decides an open proposal: "accepted" creates the project's step template from the proposal's name and
     * steps, "rejected" hands the proposal to {@link TestPlanProposals#inlineTemplate}. A proposal that is
     * already decided is returned unchanged.
     */
    static synchronized JsonObject decide(String projectId, Path testCaseDir, String id, String status) throws IOException {
        if (!"accepted".equals(status) && !"rejected".equals(status)) {
            throw new IllegalArgumentException("status must be accepted or rejected.");
        }
        JsonArray all = read(testCaseDir);
        JsonObject proposal = null;
        for (Object item : all) {
            // Should ids repeat, the last match is the one decided.
            if (id.equals(((JsonObject) item).getString("id"))) proposal = (JsonObject) item;
        }
        if (proposal == null) throw new IllegalArgumentException("Unknown step template proposal: " + id);
        // Deciding is one-way: a second decision, even the opposite one, changes nothing.
        if (!"open".equals(proposal.getString("status"))) return proposal;
        if ("accepted".equals(status)) {
            // The template creation or inlining comes first. If it throws, the proposal stays open
            // and the file is not rewritten.
            StepTemplates.create(projectId, id, proposal.getString("name"), proposal.getJsonArray("steps"));
        } else {
            TestPlanProposals.inlineTemplate(testCaseDir, proposal);
        }
        // The proposal object lives inside all, so writing all persists the new status.
        proposal.put("status", status).put("decidedAt", Instant.now().toString());
        write(testCaseDir, all);
        return proposal;
    }

    private static void write(Path testCaseDir, JsonArray all) throws IOException {
        Files.writeString(testCaseDir.resolve(FILE), all.encodePrettily(), StandardCharsets.UTF_8);
    }
}
