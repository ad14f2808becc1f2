/*
 * Reads a JSON-lines run-log and rebuilds readable text for one test case, version by version.
 * walk replays the start, continuation and finish events to learn which version each event belongs
 * to, and passes the case's events to a visitor. of renders those events with line into one
 * builder per version, then joins the versions under headings and caps each with the head-and-tail
 * cut. highestStepId reuses the same walk to find the largest sN step id. Unparseable lines are
 * skipped, and a missing log yields an empty digest or 0.
 */
package josf.peripheral;

import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Condenses one test case's run-log into readable text. Every version of the case - the original run and each
 * continuation - appears in order; long texts are shortened per line, and a version's text as a whole is only
 * cut (head and tail kept) beyond {@link #MAX_PER_VERSION} characters. Tool calls and step entries are one line
 * each.
 */
final class RunDigest {

	static final int MAX_PER_VERSION = 12_000;
	private static final int HEAD = 3000;
	/**
	 * matches() must cover the whole id, so "s12" counts but "s12a" or "S3" do not.
	 */
	private static final Pattern STEP_ID = Pattern.compile("s(\\d+)");

	private RunDigest() {
	}

	/** The digest of the versions numbered below {@code before} (0 is the original, 1.. the continuations). */
	static String of(Path runLog, int index, int before) throws IOException {
		// The list position is the version number; a gap (say only continuation 2 logged) leaves
		// an empty builder that is skipped below.
		List<StringBuilder> versions = new ArrayList<>();
		walk(runLog, index, (version, event) -> {
			// With before = 2, only the original and continuation 1 are kept.
			if (version >= before) return;
			while (versions.size() <= version) versions.add(new StringBuilder());
			line(versions.get(version), event);
		});
		StringBuilder digest = new StringBuilder();
		for (int i = 0; i < versions.size(); i++) {
			String text = versions.get(i).toString().strip();
			// Skipping empty versions keeps headings tied to real version numbers, so a digest can
			// go from the original straight to "Continuation 2".
			if (text.isEmpty()) continue;
			digest.append(i == 0 ? "### The original" : "### Continuation " + i).append("\n").append(cut(text)).append("\n\n");
		}
		return digest.toString().strip();
	}

	/** The highest step id (s1, s2, ...) seen for the case, across versions; 0 if none. */
	static int highestStepId(Path runLog, int index) throws IOException {
		// A one-element array, because the lambda can only capture effectively final locals.
		int[] highest = { 0 };
		walk(runLog, index, (version, event) -> {
			Matcher matcher = STEP_ID.matcher(event.getString("stepId", ""));
			if (matcher.matches()) highest[0] = Math.max(highest[0], Integer.parseInt(matcher.group(1)));
		});
		return highest[0];
	}

	/** Replays the log's envelope state machine and visits every event inside the case's version segments. */
	private static void walk(Path runLog, int index, Visitor visitor) throws IOException {
		if (!Files.exists(runLog)) return;
		// The version of this case being read, or -1 outside its segments.
		int current = -1;
		try (BufferedReader reader = Files.newBufferedReader(runLog, StandardCharsets.UTF_8)) {
			String raw;
			while ((raw = reader.readLine()) != null) {
				JsonObject event;
				try {
					event = new JsonObject(raw);
				} catch (Exception unreadable) {
					continue;
				}
				String type = event.getString("type", "");
				Integer caseIndex = event.getInteger("testCase");
				if ("testcase_started".equals(type)) {
					// A start event for another case, or one without a testCase, ends this case's
					// segment instead of continuing it.
					current = caseIndex != null && caseIndex == index ? 0 : -1;
				} else if ("continuation_started".equals(type)) {
					// A continuation without a number counts as version 1.
					current = caseIndex != null && caseIndex == index ? event.getInteger("continuation", 1) : -1;
				}
				// The visit happens before the finish check below, so the testcase_finished event
				// still reaches its version and renders as the "Closed:" line.
				if (current >= 0) visitor.event(current, event);
				if ("testcase_finished".equals(type)) current = -1;
			}
		}
	}

	private interface Visitor {
		void event(int version, JsonObject event);
	}

	/** One log event as one readable line; long texts shortened to a single line. */
	private static void line(StringBuilder text, JsonObject event) {
		// A missing session renders as JOSF.
		String who = who(event.getString("session"));
		switch (event.getString("type", "")) {
		case "subgoal_started" -> text.append("Subgoal \"").append(event.getString("title", "")).append("\" (")
				.append(who).append("): ").append(cut(event.getString("instruction", ""), 400))
				.append(blank(event.getString("handover")) ? "" : "\n  Handover: " + cut(event.getString("handover"), 300))
				.append("\n");
		case "tool_call" -> {
			JsonObject call = event.getJsonObject("call", new JsonObject());
			String subject = call.getString("subject", "");
			text.append("  ").append(who).append(": ").append(call.getString("name", "tool"))
					.append(blank(subject) ? "" : " — " + cut(subject, 200)).append("\n");
		}
		// getValue prints the attempt as logged, numeric or text, and "?" when absent.
		case "attempt_failed" -> text.append("  Failed attempt ").append(event.getValue("attempt", "?")).append(" of ")
				.append(step(event)).append(" (").append(event.getString("result", "FAIL")).append("): ")
				.append(cut(event.getString("message", ""), 300)).append("\n");
		case "step_recorded" -> text.append("  Recorded ").append(step(event))
				.append(blank(event.getString("block")) ? "" : " (" + event.getString("block") + ")")
				.append(event.getBoolean("replayed", false) ? ", replayed" : "").append("\n");
		case "response" -> {
			String said = event.getString("text", "");
			if (!blank(said)) text.append("  ").append(who).append(" said: ").append(cut(said, 400)).append("\n");
		}
		case "intervention" -> text.append("  The tester wrote: ").append(cut(event.getString("text", ""), 400)).append("\n");
		case "notice" -> text.append("  JOSF: ").append(cut(event.getString("text", ""), 300)).append("\n");
		case "subgoal_finished" -> {
			JsonObject result = event.getJsonObject("result", new JsonObject());
			text.append("  Result: ").append(result.getString("status", "?"))
					.append(blank(result.getString("reason")) ? "" : " — " + cut(result.getString("reason"), 300))
					.append(blank(result.getString("observation")) ? "" : "\n  Observation: " + cut(result.getString("observation"), 400))
					.append(blank(result.getString("handover")) ? "" : "\n  Handover: " + cut(result.getString("handover"), 300))
					.append("\n");
		}
		case "replay_finished" -> text.append("Replay: passed up to ").append(event.getString("passedUpToStepId", "no step"))
				.append(blank(event.getString("failedStepId")) ? ""
						: "; step " + event.getString("failedStepId") + " failed: " + cut(event.getString("message", ""), 300))
				.append("\n");
		case "testcase_finished" -> text.append("Closed: ").append(event.getString("outcome", "?"))
				.append(blank(event.getString("abortCause")) ? "" : " (" + event.getString("abortCause") + ")")
				.append(blank(event.getString("reason")) ? "" : " — " + cut(event.getString("reason"), 300)).append("\n");
		// Unlisted types such as prompt and tool_result add nothing.
		default -> {
			// other events are left out of the digest
		}
		}
	}

	private static String step(JsonObject event) {
		String id = event.getString("stepId", "a step");
		String description = event.getString("description");
		return blank(description) ? id : id + " \"" + cut(description, 120) + "\"";
	}

	/**
	 * "subagent:3" becomes "Subagent 3", any session starting with orchestrator becomes
	 * "Orchestrator", and other names pass through unchanged.
	 */
	private static String who(String session) {
		if (session == null) return "JOSF";
		if (session.startsWith("subagent:")) return "Subagent " + session.substring("subagent:".length());
		return session.startsWith("orchestrator") ? "Orchestrator" : session;
	}

	/** Head+tail cut, only for texts beyond the 12 000-character cap. */
	private static String cut(String text) {
		if (text.length() <= MAX_PER_VERSION) return text;
		// A 15 000-character text keeps the first 3000 and last 9000 characters and reports 3000
		// left out; the marker makes the result slightly longer than the cap.
		int tail = MAX_PER_VERSION - HEAD;
		return text.substring(0, HEAD) + "\n  … (" + (text.length() - MAX_PER_VERSION) + " characters left out) …\n"
				+ text.substring(text.length() - tail);
	}

	private static String cut(String text, int max) {
		// Whitespace runs collapse to one space before measuring, so "a  b\ncdef" with max 5
		// becomes "a b c…".
		String single = text == null ? "" : text.strip().replaceAll("\\s+", " ");
		return single.length() <= max ? single : single.substring(0, max) + "…";
	}

	/**
	 * Null and whitespace-only values count alike, so optional fields are omitted either way.
	 */
	private static boolean blank(String text) {
		return text == null || text.isBlank();
	}
}
