package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import josf.ai.gpt.ToolResultMasker;
import josf.util.Logger;

import webApp.Starter;

/**
 * Reads and writes the knowledge a project keeps about itself: {@value #MEMORY_FILE}
 * (what the project remembers, optionally with provenance) and {@code glossary.md}
 * (the application's terms). Both files live in the project folder and are shared by
 * every session in the project.
 * 
 * <p>
 * The model can {@code read} a whole file, {@code search} it by keywords, {@code append}
 * to it, or {@code replace} one exact piece of text, which must occur exactly once. A
 * read-only tool only offers and accepts {@code read} and {@code search}.
 * 
 * <p>
 * Errors are returned to the model as a JSON object with an {@code error} member, not
 * thrown.
 */
public class ProjectKnowledgeTool implements GPTTool{
	/** Name as it appears to the model: {@value}. */
	public static final String TOOL_NAME = "project_knowledge";

	/**
	 * The only files the tool reads or writes. The schema's "file" enum lists the same names, so a
	 * change here needs the same change there.
	 */
	private static final List<String> FILES = List.of("memory.md", "glossary.md");

	/** The file whose entries carry provenance comments. */
	private static final String MEMORY_FILE = "memory.md";

	/**
	 * The tester's instruction file, kept next to {@value #MEMORY_FILE}; the tool refuses
	 * to let the model read or write it.
	 */
	public static final String AGENTS_FILE = "AGENTS.md";

	/** Results longer than this have their content left out of the conversation history. */
	private static final int COMPRESSION_THRESHOLD = 500;

	/** One lock per file, for the whole application: sessions share the storage. */
	private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final Logger LOG = Logger.getLogger(ProjectKnowledgeTool.class.getName());

	private final boolean readOnly;

	/** Whose entries this writes; null when no entry is traced at all. */
	private final Supplier<String> provenance;

	/** Who hears about every write that changed something; null when nothing is listening. */
	private final WriteListener listener;

	/** The description a new glossary starts with, treated as no description. */
	static final String GLOSSARY_PLACEHOLDER = "The terms of this application and what they mean.";

	/**
	 * A tool that may read, search and write.
	 */
	public ProjectKnowledgeTool() {
		this(false);
	}

	/**
	 * @param readOnly true for a tool that may only read or search; write actions are
	 *                 refused at execution time, and they are not offered to the model.
	 */
	public ProjectKnowledgeTool(final boolean readOnly) {
		this.readOnly = readOnly;
		this.provenance = null;
		this.listener = null;
	}

	/**
	 * A writing tool that traces whatever it adds to {@value #MEMORY_FILE}: every bullet
	 * carries the {@code provenance} as an HTML comment invisible in the rendered file.
	 * 
	 * @param provenance the origin to record, asked at every write
	 */
	public ProjectKnowledgeTool(final Supplier<String> provenance) {
		this(provenance, null);
	}

	/**
	 * @param provenance the origin to record, asked at every write
	 * @param listener   who hears about every change; may be null
	 */
	public ProjectKnowledgeTool(final Supplier<String> provenance, final WriteListener listener) {
		this.readOnly = false;
		this.provenance = provenance;
		this.listener = listener;
	}

	/**
	 * @param provenance the origin to record
	 * @return the provenance rendered as the invisible comment traced entries carry
	 */
	public static String provenanceComment(final String provenance) {
		return "<!-- " + provenance + " -->";
	}

	/**
	 * Traces each bullet of a memory entry with its provenance. Other lines, and bullets
	 * that already carry an origin comment, are left alone.
	 * 
	 * @param memory     the entry exactly as the model wrote it
	 * @param provenance the origin to record
	 * @return the entry as it is written to the file; the input when it traces nothing
	 */
	public static String withProvenance(final String memory, final String provenance) {
		if (provenance == null || provenance.isBlank() || memory == null) {
			return memory;
		}
		final var comment = provenanceComment(provenance);
		final var result = new StringBuilder();
		// The -1 limit keeps trailing empty strings, so a final newline survives the rebuild
		// below.
		final var lines = memory.split("\n", -1);
		for (var i = 0; i < lines.length; i++) {
			final var line = lines[i];
			final var trimmed = line.stripLeading();
			final var entry = trimmed.startsWith("- ") || trimmed.startsWith("* ");

			// A bullet that already carries an origin keeps it.
			result.append(entry && !line.contains("<!-- from run")
					? line.stripTrailing() + " " + comment
					: line);
			if (i < lines.length - 1) {
				result.append('\n');
			}
		}
		return result.toString();
	}

	/** An origin comment, with the spaces and tabs before it. */
	private static final Pattern ORIGIN = Pattern
			.compile("[ \\t]*<!-- from run [^>]*?-->");

	/**
	 * The text with every origin comment taken out.
	 * 
	 * @param text the file's text
	 * @return the text without origin comments; null when it is null
	 */
	public static String withoutOrigins(final String text) {
		return text == null ? null : ORIGIN.matcher(text).replaceAll("");
	}

	/** Who is told when a knowledge file was just changed. */
	@FunctionalInterface
	public interface WriteListener {

		/**
		 * A knowledge file was just changed.
		 * 
		 * @param file the file changed
		 * @param kind the change: "added", "replaced" or "removed"
		 * @param was  the text removed, without origin comments
		 * @param now  the text put in its place, without origin comments
		 */
		void written(String file, String kind, String was, String now);
	}

	/**
	 * The line difference between a file's text before and after a write.
	 * 
	 * The lines common to both at the start and at the end are kept as they are; in
	 * between, when {@code provenance} is given, a line also found among the removed
	 * lines (ignoring origins) keeps the removed line with its origin, and a new bullet
	 * gets the provenance comment.
	 * 
	 * @param was        the file's text before the write
	 * @param now        the file's text after the write
	 * @param provenance the origin for new bullets; null to keep the new lines as they are
	 * @return the text to write, with what was removed and what was put in its place
	 */
	public static Change lineChange(final String was, final String now, final String provenance) {
		// Keep the -1 limit on both splits. Without it, a trailing newline would vanish and the
		// prefix/suffix match would shift.
		final var oldLines = java.util.List.of(was.split("\n", -1));
		final var newLines = java.util.List.of(now.split("\n", -1));
		var start = 0;

		// Common prefix. Example: was "a\nb\nc", now "a\nx\nc" gives start = 1.
		while (start < oldLines.size() && start < newLines.size()
				&& oldLines.get(start).equals(newLines.get(start))) {
			start++;
		}

		var endOld = oldLines.size();
		var endNew = newLines.size();
		// Common suffix, never overlapping the prefix. In the example endOld = endNew = 2, so only
		// "b" was removed and only "x" added. Was "a\na", now "a" stops at endNew = 1, and removed
		// is "a".
		while (endOld > start && endNew > start && oldLines.get(endOld - 1).equals(newLines.get(endNew - 1))) {
			endOld--;
			endNew--;
		}

		final var changedOld = oldLines.subList(start, endOld);

		final var traced = new java.util.ArrayList<String>(newLines.subList(0, start));
		final var changedNew = new java.util.ArrayList<String>();
		var from = 0;
		// Only the changed middle of the new text is traced. The prefix and suffix are copied
		// unchanged, origins included.
		for (final var rawLine : newLines.subList(start, endNew)) {
			final var line = withoutOrigins(rawLine);
			var before = -1;
			// Matching only moves forward through the removed lines. That way two equal new lines
			// cannot both claim the same old line and its origin.
			for (var i = from; i < changedOld.size() && before < 0; i++) {
				if (withoutOrigins(changedOld.get(i)).equals(line)) {
					before = i;
				}
			}
			if (provenance == null) {
				traced.add(rawLine);
			} else if (before >= 0) {
				// A kept line keeps the origin it already had.
				traced.add(changedOld.get(before));
			} else {
				traced.add(isBullet(line) ? line.stripTrailing() + " " + provenanceComment(provenance) : line);
			}

			// Later lines are only matched after the one just matched.
			if (before >= 0) {
				from = before + 1;
			}
			// What listeners hear never carries origin comments.
			changedNew.add(line);
		}
		traced.addAll(newLines.subList(endNew, newLines.size()));

		final var removed = changedOld.stream().map(ProjectKnowledgeTool::withoutOrigins).toList();
		// joinLines trims blank edge lines from the reported texts. A change that only adds or
		// drops blank lines then reports "" for both, and changed() is false.
		return new Change(String.join("\n", traced), joinLines(removed), joinLines(changedNew));
	}

	private static boolean isBullet(final String line) {
		final var trimmed = line.stripLeading();
		return trimmed.startsWith("- ") || trimmed.startsWith("* ");
	}

	private static String joinLines(final java.util.List<String> lines) {
		var start = 0;
		var end = lines.size();
		while (start < end && lines.get(start).isBlank()) {
			start++;
		}
		while (end > start && lines.get(end - 1).isBlank()) {
			end--;
		}
		return String.join("\n", lines.subList(start, end));
	}

	/**
	 * A change to a knowledge file.
	 * 
	 * @param text the file's new text, as it is written
	 * @param was  the text taken out, empty when the change only added
	 * @param now  the text put in its place, empty when the change only removed
	 */
	public record Change(String text, String was, String now) {

		/**
		 * @return "added", "removed" or "replaced"
		 */
		public String kind() {
			// Empty "was" wins over empty "now": nothing removed and nothing added still reads
			// "added". heard() skips that case through changed().
			return was.isEmpty() ? "added" : now.isEmpty() ? "removed" : "replaced";
		}

		/**
		 * @return true when the removed and the added text differ
		 */
		public boolean changed() {
			return !was.equals(now);
		}
	}
	
	/**
	 * Marks the entries of {@value #MEMORY_FILE} that carry the given provenance as a
	 * finding. Failures are ignored.
	 * 
	 * @param projectId the catalog id of the project
	 * @param marked    the provenance whose comments are marked
	 */
	public static void markFinding(final String projectId, final String marked) {
		try {
			final var file = resolve(projectId, MEMORY_FILE);
			withLock(file, () -> {
				final var was = read(file);
				// The marked comment no longer equals provenanceComment(marked), so a second call
				// finds nothing and writes nothing. Example: "<!-- r -->" becomes "<!-- r: finding
				// -->".
				final var now = was.replace(provenanceComment(marked), provenanceComment(marked + ": finding"));
				if (!now.equals(was)) {
					write(file, now);
				}
				return null;
			});
		} catch (Exception ignored) {
			// Marking is best effort.
		}
	}
	
	@Override
	public String getName() {
		return TOOL_NAME;
	}

	@Override
	public String getDescription() {
		if (readOnly)
			return "Read or search the project knowledge, shared by every session in this project. "
					+ "Files: 'memory.md' – lessons learned, decisions, how flows behave; "
					+ "'glossary.md' – the application's terms. Actions: 'read' – the whole file; "
					+ "'search' – lines matching keywords.";
	
		return "Read, search or update the project knowledge, shared by every session in this project. "
				+ "Files: 'memory.md' – what to remember (lessons learned, decisions, how flows behave); "
				+ "'glossary.md' – the application's terms and what they mean. "
				+ "Always write in English, keep entries short and factual, and never write secret values. "
				+ "Actions: 'read' – the whole file; 'search' – lines matching keywords; "
				+ "'append' – add content at the end; 'replace' – replace one exact piece of text ('find') with new content, to correct or update an entry.";
	}
	

	@Override
	public JsonObject getInputSchema() {
		final var schema = fullSchema();
		if (readOnly) {
			final var properties = schema.getJsonObject("properties");
			// Because additionalProperties is false, removing "content" and "find" here keeps the
			// model from sending them to a read-only tool.
			properties.getJsonObject("action").put("enum", new JsonArray().add("read").add("search"));
			properties.remove("content");
			properties.remove("find");
		}
		return schema;
	}

	private static JsonObject fullSchema() {
		return new JsonObject(
				"{\n  \"type\": \"object\",\n  \"additionalProperties\": false,\n"
				+ "  \"required\": [\"action\", \"file\"],\n  \"properties\": {\n"
				+ "    \"action\": { \"type\": \"string\", \"enum\": [\"read\", \"search\", \"append\", \"replace\"] },\n"
				+ "    \"file\": { \"type\": \"string\", \"enum\": [\"memory.md\", \"glossary.md\"] },\n"
				+ "    \"content\": {\n      \"type\": \"string\",\n"
				+ "      \"description\": \"Markdown to add ('append') or the replacement text ('replace').\",\n"
				+ "      \"maxLength\": 20000\n    },\n"
				+ "    \"find\": {\n      \"type\": \"string\",\n"
				+ "      \"description\": \"Exact text to replace. Required for 'replace'; must occur exactly once.\",\n"
				+ "      \"maxLength\": 20000\n    },\n"
				+ "    \"keywords\": {\n      \"type\": \"array\",\n"
				+ "      \"items\": { \"type\": \"string\", \"minLength\": 1 },\n      \"minItems\": 1,\n"
				+ "      \"description\": \"Search terms for 'search'. Case-insensitive.\"\n    }\n  }\n}\n");
	}

	@Override
	public String compressResult(final String result) {
		// Search results have "matches" rather than "content", so they always stay whole in the
		// history.
		if (result == null || result.length() <= COMPRESSION_THRESHOLD) {
			return result;
		}
		try {
			final var json = new JsonObject(result);
			final var content = json.getString("content", null);
			if (content == null) {
				return result;
			}
			// The copy leaves the parsed result untouched. Only the history form loses its
			// content.
			return json.copy().put("content",
					GPTTool.omittedFromHistory("Project knowledge", content.length(),
							"Call " + TOOL_NAME + " with action 'read' to read it again."))
					.encode();
		} catch (Exception e) {
			return result;
		}
	}

	@Override
	public JsonObject execute(final JsonObject input, final String projectId) {
		final var action = input.getString("action", "");
		final var file = input.getString("file", "");
		// Checked before the file, so a read-only tool refuses a write even for an unknown file.
		if (readOnly && !"read".equals(action) && !"search".equals(action)) {
			return error("Only 'read' and 'search' are allowed here.");
		}
		// Checked before FILES so the model gets the specific reason. FILES would reject it
		// anyway.
		if (AGENTS_FILE.equals(file)) {
			return error(AGENTS_FILE + " holds the tester's instructions: a Peripheral execution gets them in its "
					+ "input, and only the tester changes them. Use one of " + FILES + ".");
		}
		if (!FILES.contains(file)) {
			return error("Unknown file '" + file + "'. Use one of " + FILES + ".");
		}
		final Path path;
		try {
			path = resolve(projectId, file);
		} catch (Exception e) {
			LOG.error("Could not resolve project knowledge path for project " + projectId, e);
			return error("Could not resolve the project folder.");
		}
		try {
			// Only IOException becomes an error result. Other exceptions from the actions reach
			// the caller.
			return switch (action) {
				case "read" -> new JsonObject().put("file", file).put("content", read(path));
				case "search" -> search(path, keywords(input.getValue("keywords")));
				case "append" -> append(path, file, input.getString("content"));
				case "replace" -> replace(path, file, input.getString("find"), input.getString("content"));
				default -> error("Unknown action '" + action + "'. Use 'read', 'search', 'append' or 'replace'.");
			};
		} catch (IOException e) {
			LOG.error("Project knowledge " + action + " on " + file + " failed", e);
			return error("Failed to " + action + " " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Traces a write with the provenance when this tool traces the file.
	 */
	private String traced(final String file, final String content) {
		// Origin comments the model wrote are dropped first, so each bullet carries only this
		// tool's provenance. The supplier is asked anew on every write.
		return traces(file) ? withProvenance(withoutOrigins(content), provenance.get()) : content;
	}

	/** true when the writes are to memory.md and its entries are written with provenance. */
	private boolean traces(final String file) {
		return provenance != null && MEMORY_FILE.equals(file);
	}

	/**
	 * Passes on a write to who is listening; a failing listener is logged and does not
	 * make the write fail.
	 */
	private void heard(final String file, final Change change) {
		// A replace with identical text writes the file but tells no one.
		if (listener == null || !change.changed()) {
			return;
		}
		try {
			listener.written(file, change.kind(), change.was(), change.now());
		} catch (RuntimeException e) {
			LOG.error("Could not pass on a write to " + file, e);
		}
	}

	/**
	 * A file of the project's folder, or "" when it does not exist or cannot be read.
	 */
	public static String read(final String projectId, final String file) {
		try {
			return read(resolve(projectId, file));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Where a project's file lives, resolved freshly at every call.
	 * 
	 * @param projectId the catalog id
	 * @param file      the file's name
	 * @return the file in the project's folder
	 */
	private static Path resolve(final String projectId, final String file) {
		return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation(), file);
	}

	/**
	 * Writes the {@value #AGENTS_FILE} of a project, masked.
	 * 
	 * @param projectId the catalog id
	 * @param content   the file's text, null for an empty file
	 * @throws IOException when the file cannot be written
	 */
	public static void writeAgents(final String projectId, final String content) throws IOException {
		final var text = content == null ? "" : content;
		final var file = resolve(projectId, AGENTS_FILE);
		withLock(file, () -> {
			// The lock keeps this write from interleaving with another write to the same file in
			// this process.
			write(file, ToolResultMasker.mask(text));
			return null;
		});
	}
	
	/**
	 * Adds a term to {@code glossary.md}, or replaces it when it was already there.
	 * 
	 * @param projectId  the catalog id of the project
	 * @param term       the term, as it is used in the project
	 * @param definition what it is
	 * @param avoid      the words it must not be confused with, may be null or empty
	 * @return "added" or "replaced"
	 * @throws IOException when the file cannot be written
	 */
	public static String putGlossaryTerm(final String projectId, final String term, final String definition,
			final List<String> avoid) throws IOException  {
		if (term == null || term.isBlank() || definition == null || definition.isBlank()) {
			throw new IllegalArgumentException("A glossary term needs a term and a definition.");
		}
		final var file = resolve(projectId, "glossary.md");
		// Reading, checking and writing under one lock keeps two concurrent adds from losing each
		// other.
		return withLock(file, () -> {
			final var was = read(file);
			// The term is looked up stripped but not masked, case-insensitively.
			final var existed = glossaryEntryLine(was, term.strip()) >= 0;
			write(file, withGlossaryTerm(was, ToolResultMasker.mask(term.strip()), ToolResultMasker.mask(definition.strip()),
					avoid == null ? List.of()
							: avoid.stream().filter(a -> a != null && !a.isBlank()).map(a -> ToolResultMasker.mask(a.strip())).toList()));
			return existed ? "replaced" : "added";
		});
	}
	
	
	/**
	 * Adds a lesson to {@value #MEMORY_FILE}, or puts it in place of the entry it
	 * replaces when that entry occurs exactly once.
	 * 
	 * @param projectId the catalog id of the project
	 * @param lesson    the lesson, Markdown
	 * @param replaces  the entry it replaces, may be null or empty
	 * @return "added" or "replaced"
	 * @throws IOException when the file cannot be written
	 */
	public static String putLesson(final String projectId, final String lesson, final String replaces)
			throws IOException {
		if (lesson == null || lesson.isBlank()) {
			throw new IllegalArgumentException("A lesson needs text.");
		}
		final var file = resolve(projectId, MEMORY_FILE);
		return withLock(file, () -> {
			final var was = read(file);
			// Checked on the unmasked "replaces", the same text withLesson looks for.
			final var replacing = occursOnce(was, replaces);
			write(file, withLesson(was, ToolResultMasker.mask(lesson.strip()), replaces));
			return replacing ? "replaced" : "added";
		});
	}
	
	/**
	 * The project's memory with a lesson added: in place of the one it replaces, or at
	 * the end.
	 * 
	 * @param memory  the memory, may be null
	 * @param lesson  the lesson, masked
	 * @param replaces the lesson it supersedes, may be null or empty
	 * @return the memory with the lesson in it
	 */
	public static String withLesson(final String memory, final String lesson, final String replaces) {
		final var was = memory == null ? "" : memory;
		if (occursOnce(was, replaces)) {
			final var at = was.indexOf(replaces);
			return was.substring(0, at) + lesson + was.substring(at + replaces.length());
		}
		
		if (was.isBlank()) {
			// A blank or missing memory starts with a title.
			return "# Memory\n\n" + lesson + "\n";
		}
		return was.stripTrailing() + "\n\n" + lesson + "\n";
	}
	
	
	/**
	 * Rewrites one entry of {@value #MEMORY_FILE}.
	 * 
	 * @param projectId   the catalog id
	 * @param find        the entry, which must occur exactly once
	 * @param replacement what it becomes, null or empty to remove it
	 * @throws IOException when the file cannot be written
	 */
	public static void correctMemory(final String projectId, final String find, final String replacement)
			throws IOException {
		final var file = resolve(projectId, MEMORY_FILE);
		withLock(file, () -> {
			final var was = read(file);
			if (!occursOnce(was, find)) {
				// Thrown inside withLock, so the lock is still released. It reaches the caller as
				// IllegalArgumentException, not IOException.
				throw new IllegalArgumentException("This entry is no longer in " + MEMORY_FILE + " exactly once; "
						+ "it may have changed since grill-me proposed it.");
			}
			write(file, withCorrection(was, find, replacement == null ? "" : ToolResultMasker.mask(replacement.strip())));
			return null;
		});
	}
	
	/**
	 * The memory with the entry corrected. When removing an entry that stands alone on
	 * its line (possibly after a {@code -} bullet), the whole line goes; otherwise only
	 * the text itself.
	 * 
	 * @param was         the memory
	 * @param find        the entry
	 * @param replacement what it becomes, empty to remove it
	 * @return the corrected memory
	 */
	public static String withCorrection(final String was, final String find, final String replacement) {
		// Precondition: find occurs in was. correctMemory checks that first, and with at = -1 the
		// substrings below would be wrong.
		final var at = was.indexOf(find);
		if (!replacement.isEmpty()) {
			return was.substring(0, at) + replacement + was.substring(at + find.length());
		}
		// When at is 0, lastIndexOf(..., -1) returns -1, so lineStart is 0.
		final var lineStart = was.lastIndexOf('\n', at - 1) + 1;
		final var lineEnd = was.indexOf('\n', at + find.length());
		// Only a "-" bullet counts. Text after "* " is removed but its line stays.
		final var onTheLineAlone = was.substring(lineStart, at).isBlank()
				|| was.substring(lineStart, at).strip().equals("-");
		final var afterIsDone = (lineEnd < 0 ? was.substring(at + find.length())
				: was.substring(at + find.length(), lineEnd)).isBlank();
		
		if (onTheLineAlone && afterIsDone) {
			// The line goes with its newline. Example: removing "x" from "a\n- x\nb" gives "a\nb".
			// On a last line without a newline, the newline before it stays.
			return was.substring(0, lineStart) + (lineEnd < 0 ? "" : was.substring(lineEnd + 1));
		}
		return was.substring(0, at) + was.substring(at + find.length());
	}
	
	public static boolean occursOnce(final String text, final String find) {
		// A blank "find" never counts as occurring, so it never replaces or removes anything.
		if (text == null || find == null || find.isBlank()) {
			return false;
		}
		final var first = text.indexOf(find);
		// Overlapping occurrences count. "aa" occurs twice in "aaa".
		return first >= 0 && text.indexOf(find, first + 1) < 0;
	}
	

	/**
	 * The glossary with the term added or replaced, as an entry {@code **Term**:}, the
	 * definition on the following line, then {@code _Avoid_:} when it has words to
	 * avoid. A replaced term keeps its place; a new one goes at the end.
	 * 
	 * @param was        the glossary
	 * @param term       the term, replaced when it was already there
	 * @param definition what it is
	 * @param avoid      the words it must not be confused with, kept in the given order
	 * @return the glossary with the term in it
	 */
	public static String withGlossaryTerm(final String was, final String term, final String definition,
			final java.util.List<String> avoid) {
		final var entry = new StringBuilder("**").append(term).append("**:\n")
				.append(definition.replaceAll("\\s*\\n\\s*\\n\\s*","\n")).append("\n");
		if (avoid != null && !avoid.isEmpty()) {
			entry.append("_Avoid_: ").append(String.join(", ", avoid)).append("\n");
		}
		
		// Blank lines inside the definition are collapsed so that the entry stays one block.
		if (was == null || was.isBlank()) {
			// glossaryDescription reads this placeholder back as "", so a new glossary reports no
			// description.
			return "# Glossary\n\n" + GLOSSARY_PLACEHOLDER + "\n\n" + entry;
		}
		final var lines = new java.util.ArrayList<>(java.util.List.of(was.split("\n", -1)));
		final var start = glossaryEntryLine(was, term);
		if (start < 0) {
			// A new term goes at the end of the file.
			final var tail = was.stripTrailing();
			return tail + "\n\n" + entry;
		}
		var end = start + 1;
		// An entry runs from its heading to the first blank line. That is why definitions must not
		// contain blank lines.
		while (end < lines.size() && !lines.get(end).isBlank()) {
			end++;
		}

		final var result = new java.util.ArrayList<>(lines.subList(0, start));
		// stripTrailing stops the entry's final newline from adding an empty line. The blank line
		// that followed the old entry comes from the rest of the file.
		result.addAll(java.util.List.of(entry.toString().stripTrailing().split("\n")));
		result.addAll(lines.subList(end, lines.size()));
		return String.join("\n", result);
	}
	
	/**
	 * The application's description and every term of the glossary.
	 * 
	 * @param projectId the catalog id of the project
	 * @return {@code {description, terms: [{term, definition, avoid}]}}
	 * @throws IOException when the file cannot be read
	 */
	public static JsonObject readGlossary(final String projectId) throws IOException {
		final var was = read(resolve(projectId, "glossary.md"));
		return new JsonObject()
				.put("description", glossaryDescription(was))
				.put("terms", new JsonArray(glossaryTerms(was)));
	}

	/**
	 * Rewrites the description of {@code glossary.md}, keeping its title and every term.
	 * 
	 * @param projectId   the catalog id of the project
	 * @param description what the application is about, never empty
	 * @throws IOException when the file cannot be written
	 */
	public static void putGlossaryDescription(final String projectId, final String description) throws IOException {
		if (description == null || description.isBlank()) {
			throw new IllegalArgumentException("The description of the application cannot be empty.");
		}
		final var file = resolve(projectId, "glossary.md");
		withLock(file, () -> {
			write(file, withGlossaryDescription(read(file), ToolResultMasker.mask(description.strip())));
			return null;
		});
	}
	
	
	/**
	 * Takes a term out of {@code glossary.md}, along with its definition.
	 * 
	 * @param projectId the catalog id of the project
	 * @param term      the term
	 * @return true when the term was in the glossary, false when it was not
	 * @throws IOException when the file cannot be written
	 */
	public static boolean removeGlossaryTerm(final String projectId, final String term) throws IOException {
		final var file = resolve(projectId, "glossary.md");
		return withLock(file, () -> {
			final var was = read(file);
			if (glossaryEntryLine(was, term == null ? "" : term.strip()) < 0) {
				return false;
			}
			write(file, withoutGlossaryTerm(was, term.strip()));
			return true;
		});
	}
	
	/**
	 * The description of a glossary: the lines between its title and its first entry or
	 * section; "" when it is only the placeholder.
	 * 
	 * @param was the file
	 * @return the description, "" when there is none
	 */
	public static String glossaryDescription(final String was) {
		if (was == null || was.isBlank()) {
			return "";
		}
		final var lines = java.util.List.of(was.split("\n", -1));
		final var first = titleLine(lines) + 1;
		final var end = firstEntryOrSection(lines, first);
		final var description = String.join("\n", lines.subList(first, end)).strip();
		return GLOSSARY_PLACEHOLDER.equals(description) ? "" : description;
	}
	
	
	/**
	 * The glossary with its description replaced and its title kept. A glossary without
	 * a title gets {@code # Glossary}.
	 * 
	 * @param was         the file
	 * @param description the new description
	 * @return the file
	 */
	public static String withGlossaryDescription(final String was, final String description) {
		if (was == null || was.isBlank()) {
			return "# Glossary\n\n" + description + "\n";
		}
		final var lines = java.util.List.of(was.split("\n", -1));
		final var title = titleLine(lines);
		final var first = firstEntryOrSection(lines, title + 1);
		// Without a title, whatever came before the first entry is dropped and "# Glossary" put in
		// its place.
		final var result = new java.util.ArrayList<>(title < 0 ? java.util.List.of("# Glossary") : lines.subList(0, title + 1));
		result.add("");
		result.addAll(java.util.List.of(description.split("\n")));
		if (first < lines.size()) {
			result.add("");
			result.addAll(lines.subList(first, lines.size()));
		} else {
			// The empty last element gives the joined file a final newline.
			result.add("");
		}
		return String.join("\n", result);
	}
	
	/**
	 * Every term of a glossary, as the file keeps them.
	 * 
	 * @param was the file
	 * @return {@code {term, definition, avoid}}, one per entry, in the file's order
	 */
	public static java.util.List<JsonObject> glossaryTerms(final String was) {
		final var terms = new java.util.ArrayList<JsonObject>();
		if (was == null) {
			return terms;
		}
		final var lines = was.split("\n", -1);
		for (var i = 0; i < lines.length; i++) {
			final var term = entryTerm(lines[i]);
			if (term == null) {
				continue;
			}
			final var definition = new StringBuilder();
			final var avoid = new JsonArray();
			var j = i + 1;
			// Definition lines run until a blank line or the next heading. They are joined with
			// single spaces, so line breaks inside a definition are not kept.
			while (j < lines.length && !lines[j].isBlank() && entryTerm(lines[j]) == null) {
				final var line = lines[j].strip();
				if (line.startsWith("_Avoid_:")) {
					for (final var word : line.substring("_Avoid_:".length()).split(",")) {
						if (!word.isBlank()) {
							avoid.add(word.strip());
						}
					}
				} else {
					// Every line other than "_Avoid_:" belongs to the definition, whatever its
					// position.
					definition.append(definition.length() > 0 ? " " : "").append(line);
				}
				j++;
			}
			terms.add(new JsonObject().put("term", term).put("definition", definition.toString()).put("avoid", avoid));
			// The for loop's i++ then resumes right after the entry.
			i = j - 1;
		}
		return terms;
	}
	
	/**
	 * The glossary with a term taken out, along with its definition and its words to avoid.
	 * 
	 * @param was  the file
	 * @param term the term
	 * @return the file
	 */
	public static String withoutGlossaryTerm(final String was, final String term) {
		final var start = glossaryEntryLine(was, term);
		if (start < 0) {
			return was;
		}
		final var lines = new java.util.ArrayList<>(java.util.List.of(was.split("\n", -1)));
		var end = start + 1;
		while (end < lines.size() && !lines.get(end).isBlank()) {
			end++;
		}
		if (end < lines.size()) { // The blank line after the entry goes with it.
			end++;
		}
		lines.subList(start, end).clear();
		return String.join("\n", lines);
	}
	
	
	private static int titleLine(final java.util.List<String> lines) {
		for (var i = 0; i < lines.size(); i++) {
			// Only blank lines may come before the title. Any other first line means there is no
			// title.
			if (lines.get(i).startsWith("# ")) {
				return i;
			}
			if (!lines.get(i).isBlank()) {
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Where a glossary goes from description to entries or sections, stopping at the
	 * first of either.
	 */
	private static int firstEntryOrSection(final java.util.List<String> lines, final int from) {
		for (var i = Math.max(from, 0); i < lines.size(); i++) {
			// A "## " section also ends the description, so description text never swallows later
			// sections.
			if (entryTerm(lines.get(i)) != null || lines.get(i).startsWith("## ")) {
				return i;
			}
		}
		return lines.size();
	}
	
	/** The term an entry defines, from its {@code **Term**:} line, null when the line is no entry. */
	private static String entryTerm(final String line) {
		final var stripped = line.strip();
		// At least one character between the markers. "****:" (5 chars) is no entry, "**x**:" (6)
		// is.
		if (stripped.startsWith("**") && stripped.endsWith("**:") && stripped.length() > 5) {
			return stripped.substring(2, stripped.length() - 3).strip();
		}
		return null;
	}

	/**
	 * The line of a term's {@code **Term**:} heading, compared case-insensitively.
	 * 
	 * @param was  the glossary, may be null
	 * @param term the term
	 * @return the heading's line index in {@code was}, -1 when the term is not there
	 */
	private static int glossaryEntryLine(final String was, final String term) {
		if (was == null) {
			return -1;
		}
		final var lines = was.split("\n", -1);
		// Locale.ROOT keeps case folding independent of the default locale. The term is not
		// stripped here, so callers strip it first.
		final var header = ("**" + term + "**:").toLowerCase(java.util.Locale.ROOT);
		for (var i = 0; i < lines.length; i++) {
			if (lines[i].strip().toLowerCase(java.util.Locale.ROOT).equals(header)) {
				return i;
			}
		}
		return -1;
	}
	
	
	private static String read(final Path path) throws IOException {
		// A missing file reads as "". Writing creates it.
		return Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "";
	}

	public static JsonArray keywords(final Object value) {
		// A JSON array is used as given. search turns non-string items into text through
		// String.valueOf.
		if (value instanceof JsonArray keywords) {
			return keywords;
		}

		final var keywords = new JsonArray();
		if (value instanceof final String list) { // A single string is split at commas
			for (final var keyword : list.split(",")) {
				if (!keyword.isBlank()) {
					keywords.add(keyword.strip());
				}
			}
		}
		return keywords;
	}

	JsonObject search(final Path path, final JsonArray keywords) throws IOException {
		if (keywords == null || keywords.isEmpty()) {
			return error("Parameter 'keywords' is required for 'search'.");
		}
		// Line numbers are 1-based. A missing file gives no matches instead of an error.
		final var lines = Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : List.<String>of();
		final var matches = new JsonArray();
		for (var i = 0; i < lines.size(); i++) {
			final var line = lines.get(i).toLowerCase(Locale.ROOT);
			for (final var keyword : keywords) {
				if (line.contains(String.valueOf(keyword).toLowerCase(Locale.ROOT))) {
					matches.add(new JsonObject().put("line", i + 1).put("text", lines.get(i)));
					break; // A line matches once, not once per keyword
				}
			}
		}
		return new JsonObject().put("matches", matches);
	}

	JsonObject append(final Path path, final String file, final String content) throws IOException {
		if (content == null || content.isBlank()) {
			return error("Parameter 'content' is required for 'append'.");
		}
		// Masking happens before tracing, so the provenance comment itself is never masked.
		final var safe = traced(file, ToolResultMasker.mask(content));
		return withLock(path, () -> {
			final var was = read(path);
			// Content always starts on its own line, and the file always ends with a newline.
			final var separator = was.isEmpty() || was.endsWith("\n") ? "" : "\n";
			// With null provenance the returned text equals the new text. The call only computes
			// what listeners hear.
			final var change = lineChange(was, was + separator + safe + (safe.endsWith("\n") ? "" : "\n"), null);
			write(path, change.text());
			heard(file, change);
			return new JsonObject().put("result", "Appended to " + path.getFileName() + ".");
		});
	}

	JsonObject replace(final Path path, final String file, final String find, final String content) throws IOException {
		// Empty content is allowed and deletes the found text. An empty "find" is refused because
		// it matches everywhere.
		if (find == null || find.isEmpty() || content == null) {
			return error("Parameters 'find' and 'content' are required for 'replace'.");
		}
		// Only masked here. lineChange does the tracing, so lines the replacement keeps retain
		// their origins.
		final var safe = ToolResultMasker.mask(content);
		return withLock(path, () -> {
			final var was = read(path);
			// "find" is matched against the raw file, origin comments included. That is the text
			// 'read' returns.
			final var first = was.indexOf(find);
			if (first < 0) {
				return error("The text to replace was not found. Read the file again; another session may have changed it.");
			}			
			if (was.indexOf(find, first + 1) >= 0) {
				return error("The text to replace occurs more than once. Include more surrounding text.");
			}
			final var change = lineChange(was, was.substring(0, first) + safe + was.substring(first + find.length()),
					traces(file) ? provenance.get() : null);
			write(path, change.text());
			heard(file, change);
			return new JsonObject().put("result", "Replaced in " + path.getFileName() + ".");
		});
	}

	private static void write(final Path path, final String content) throws IOException {
		Files.writeString(path, content, StandardCharsets.UTF_8);
	}

	/** Runs the body while holding the file's lock, released even when the body fails. */
	private static <T> T withLock(final Path path, final IOSupplier<T> work) throws IOException {
		// Keyed by the normalized absolute path, so different spellings of one file share a lock.
		// Entries are never removed. The locks only coordinate threads of this process.
		final var lock = LOCKS.computeIfAbsent(path.toAbsolutePath().normalize(), key -> new ReentrantLock());
		lock.lock();
		try {
			return work.get();
		} finally {
			lock.unlock();
		}
	}

	/** A body that may fail on I/O. */
	@FunctionalInterface
	private interface IOSupplier<T> {
		T get() throws IOException;
	}

	private static JsonObject error(final String message) {
		return new JsonObject().put("error", message);
	}
}
