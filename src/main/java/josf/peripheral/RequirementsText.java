/*
 * Assembles one requirements text in fixed order: typed text, fetched tickets, then requirements
 * files, with pdfs read through PDFBox. Every source that is skipped or cut adds a line to the
 * caller's notices list, which therefore must accept additions. The overloads only fill defaults:
 * no tickets, then no parts. When parts is given, each source is also reported by kind, name,
 * length and status, computed against where maxChars falls.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/** The project's requirements and acceptance criteria as text. */
final class RequirementsText {

	/** Extensions of the requirements files read as plain text. */
	private static final Set<String> TEXT_EXTENSIONS =
			Set.of("txt", "md", "markdown", "csv", "json", "xml", "feature");

	private RequirementsText() {
	}

	/**
	 * The text of a pdf. A scanned pdf has no text at all — that is not seen here, it surfaces later as blank
	 * text.
	 */
	static String pdfText(Path file) throws IOException {
		// Try-with-resources closes the loaded document once its text has been taken.
		try (PDDocument document = Loader.loadPDF(file.toFile())) {
			return new PDFTextStripper().getText(document);
		}
	}

	/**
	 * The requirements text of a run: the typed text, then every fetched ticket under its key, then every
	 * requirements file — texts as read, pdfs as their text. A file that cannot be read, and a ticket that
	 * could not be fetched, are skipped, not sent: a note on both is appended to {@code notices}. The total
	 * is cut at {@code maxChars}, and the cut is noted, too.
	 */
	static String build(String text, List<String> fileIds, Path fileRepository, int maxChars,
			List<String> notices) {
		return build(text, fileIds, fileRepository, List.of(), maxChars, notices);
	}

	static String build(String text, List<String> fileIds, Path fileRepository,
			List<Tickets.Ticket> tickets, int maxChars, List<String> notices) {
		return build(text, fileIds, fileRepository, tickets, maxChars, notices, null);
	}

	/** The same, and — once asked — with {@code parts} filled: one JSON object per piece of the source in the
	 * order it was written, {kind: {@code text}/{@code ticket}/{@code file}, name, chars, status:
	 * {@code sent}/{@code skipped}/{@code failed}/{@code cut}/{@code notSent}, reason?} — lengths, not
	 * content. */
	static String build(String text, List<String> fileIds, Path fileRepository,
			List<Tickets.Ticket> tickets, int maxChars, List<String> notices, JsonArray parts) {
		// Typed text is stripped first; null counts as empty and then gets no part.
		StringBuilder result = new StringBuilder(text == null ? "" : text.strip());
		List<JsonObject> placed = new ArrayList<>();
		if (!result.isEmpty()) {
			// The typed text always starts at offset 0.
			placed.add(part("text", "Text", 0, result.length()));
		}
		for (Tickets.Ticket ticket : tickets) {
			// A ticket that was fetched becomes a "### Ticket key" section; a failed one leaves
			// the text unchanged and is recorded as failed with its error.
			if (ticket.ok()) {
				append(result, placed, "ticket", "Ticket " + ticket.key(),
						"### Ticket " + ticket.key() + "\n" + ticket.text().strip());
			} else {
				notices.add("Ticket " + ticket.key() + " could not be fetched: " + ticket.error()
						+ "; skipped.");
				placed.add(skipped("ticket", "Ticket " + ticket.key(), "failed", ticket.error()));
			}
		}
		// A null file list counts as empty.
		for (String fileId : fileIds == null ? List.<String>of() : fileIds) {
			Path file = fileRepository.resolve(fileId).normalize();
			// The id is resolved and normalized, and must stay under the normalized repository and
			// name a regular file; otherwise it is treated as nonexistent.
			if (!file.startsWith(fileRepository.normalize()) || !Files.isRegularFile(file)) {
				notices.add("Requirements file '" + fileId + "' does not exist; skipped.");
				placed.add(skipped("file", fileId, "skipped", "does not exist"));
				continue;
			}
			String name = file.getFileName().toString();
			// The extension is what follows the last dot, lowercased, so "Spec.PDF" is a pdf and a
			// name with no dot gives "" and is rejected.
			String extension = name.contains(".")
					? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
			if (!TEXT_EXTENSIONS.contains(extension) && !"pdf".equals(extension)) {
				notices.add("Requirements file '" + fileId + "' is not a text or pdf file and was not sent.");
				placed.add(skipped("file", fileId, "skipped", "not a text or pdf file"));
				continue;
			}
			try {
				// Text files are read as UTF-8; invalid UTF-8 raises an IOException and ends in
				// "could not be read".
				String content = "pdf".equals(extension)
						? pdfText(file) : Files.readString(file, StandardCharsets.UTF_8);
				if (content.isBlank()) {
					notices.add("Requirements file '" + fileId + "' has no text (a scanned pdf?); skipped.");
					placed.add(skipped("file", fileId, "skipped", "no text (a scanned pdf?)"));
					continue;
				}
				append(result, placed, "file", name, "### " + name + "\n" + content.strip());
			} catch (IOException e) {
				notices.add("Requirements file '" + fileId + "' could not be read; skipped.");
				placed.add(skipped("file", fileId, "skipped", "could not be read"));
			}
		}
		// Computed before the parts are labelled because both the statuses and the notice compare
		// against maxChars.
		boolean cut = result.length() > maxChars;
		if (parts != null) {
			for (JsonObject part : placed) {
				// Only parts placed in the text carry a start; it is removed so the output holds
				// lengths only, and skipped parts keep the status they already have.
				Integer start = (Integer) part.remove("start");
				if (start != null) {
					// where the part lies against the cut
					int end = start + part.getInteger("chars");
					// With maxChars 100: text 0–60 is sent; a ticket starting at 62, after the
					// "\n\n", with 50 chars ends at 112 and is cut; a file starting at 114 is
					// notSent.
					part.put("status", start >= maxChars ? "notSent" : end > maxChars ? "cut" : "sent");
				}
				parts.add(part);
			}
		}
		if (cut) {
			// The notice reports the full length before cutting.
			notices.add("The requirements text was cut at " + maxChars + " characters (of "
					+ result.length() + "); the limit is set in the Peripheral settings.");
			return result.substring(0, maxChars);
		}
		return result.toString();
	}

	private static void append(StringBuilder result, List<JsonObject> placed,
			String kind, String name, String section) {
		// The separator goes in before start is recorded, so it is counted in no part's chars.
		if (!result.isEmpty()) { result.append("\n\n"); }
		placed.add(part(kind, name, result.length(), section.length()));
		result.append(section);
	}

	private static JsonObject part(String kind, String name, int start, int chars) {
		return new JsonObject().put("kind", kind).put("name", name).put("start", start).put("chars", chars);
	}

	private static JsonObject skipped(String kind, String name, String status, String reason) {
		return new JsonObject().put("kind", kind).put("name", name).put("chars", 0)
				.put("status", status).put("reason", reason);
	}
}
