package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The domain rules of the expectation sources. A source names where the behaviour an
 * execution went on comes from and carries a literal quote that is checked against that
 * place. This file holds only the rules; reading the parameters of a tool call and finding
 * the places happen elsewhere.
 */
final class ExpectationSources {

    /** The kinds a source may name; the same legend as in {@link #SCHEMA}. */
    static final List<String> KINDS = List.of("goal", "purpose", "step", "rationale", "requirements", "ticket",
            "guardrail", "data", "marking", "intervention", "memory", "glossary");

    /** Kinds that must name a place inside themselves: step names its number, ticket names
     * its ticket key. */
    private static final List<String> PLACED = List.of("step", "ticket");

    /** The kinds backed by memory.md and glossary.md; only for these is the provenance
     * comment read. */
    private static final List<String> KNOWLEDGE = List.of("memory", "glossary");

    /** A quote must carry at least this many words, unless it is the whole line. */
    private static final int MIN_WORDS = 3;

    /** The provenance comment in memory.md and glossary.md: the run and test case that
     * recorded the entry. */
    private static final Pattern WRITTEN_BY =
            Pattern.compile("<!--\\s*from run (\\S+?), test case (\\d+)\\s*-->");

    /** A leading bullet or numbering such as "- ", "* ", "1. " or "B2.": the line without it
     * is the text that counts when a whole line is cited. */
    private static final Pattern BULLET =
            Pattern.compile("^\\s*(?:[-*+]|\\d+[.)]|[A-Za-z]?\\d+(?:\\.\\d+)*[.)]?)\\s+");

    /** JSON schema of the sources parameter. */
    static final String SCHEMA = "{ \"type\": \"array\", \"minItems\": 1,\n  \"description\": \"Where the behaviour you expected comes from, one entry per place, each with a literal quote from what this execution was given (your instruction passes them on). Required for finding, and for aborted with an expectation that is to become a finding.\",\n  \"items\": {\n    \"type\": \"object\", \"additionalProperties\": false, \"required\": [\"kind\", \"quote\"],\n    \"properties\": {\n      \"kind\": { \"type\": \"string\", \"enum\": [\"goal\", \"purpose\", \"step\", \"rationale\", \"requirements\", \"ticket\", \"guardrail\", \"data\", \"marking\", \"intervention\", \"memory\", \"glossary\"],\n        \"description\": \"goal: the test goal. purpose: of this test case. step: a logical test step. rationale: of this test case. requirements: the requirements text or a requirements file. ticket: a ticket. guardrail. data: a data source. marking: the tester's explanation of a marking. intervention: the tester's words during a run. memory, glossary: memory.md, glossary.md. AGENTS.md is no source: it says how to work, not how the application behaves.\" },\n      \"place\": { \"type\": \"string\", \"maxLength\": 200,\n        \"description\": \"Required for step (its number, such as 3 or B2) and ticket (its key); otherwise optional, such as a file name.\" },\n      \"quote\": { \"type\": \"string\", \"minLength\": 1, \"maxLength\": 1000,\n        \"description\": \"Literally from that place, at least 3 words (or the whole line when it is shorter).\" }\n    }\n  }\n}\n";

    private ExpectationSources() {}

    /** One place that may serve as a source for one execution. An item without any text is
     * no quotable place and never serves. */
    static record Item(String place, String text, JsonObject link) {

        Item(String place, String text) {
            this(place, text, new JsonObject());
        }
    }

    /** Where an execution was led: one call per kind, answered with all of its places this
     * execution was given, together with the link of each place that carries one. */
    interface Inputs {

        List<Item> items(String kind);
    }

    /** The checked node: the cleaned array on success, the error verbatim on failure. */
    record Checked(JsonArray sources, String error) {

        boolean valid() {
            return error == null;
        }
    }

    /**
     * Checks the claimed sources against what was handed over; all problems are collected
     * into one error. Only verified entries carry on, and only with the known fields.
     */
    static Checked check(JsonArray sources, Inputs inputs) {
        if (sources == null || sources.isEmpty()) return new Checked(null, "'sources' is missing");
        var checked = new JsonArray();
        List<String> problems = new ArrayList<>();
        for (var entry : sources) {
            if (!(entry instanceof JsonObject source)) {
                problems.add("a source is not an object with kind and quote");
                continue;
            }
            // Locale.ROOT keeps the lowercasing independent of the default locale, so
            // "INTERVENTION" still becomes "intervention" under a Turkish locale.
            String kind = source.getString("kind", "").strip().toLowerCase(java.util.Locale.ROOT);
            String place = source.getString("place", "").strip();
            // The stored quote is the one with its surrounding quotation marks peeled off.
            String quote = unquoted(source.getString("quote", ""));
            // This is checked before the known kinds, so AGENTS.md gets its own explanation
            // instead of "unknown kind".
            if ("agents".equals(kind)) {
                problems.add("AGENTS.md is no source: it holds the tester's instructions for the "
                        + "AI, not how the application should behave");
                continue;
            }
            if (!KINDS.contains(kind)) {
                problems.add("unknown kind '" + kind + "'");
                continue;
            }
            if (PLACED.contains(kind) && place.isEmpty()) {
                problems.add(kind + " needs its place ("
                        + ("step".equals(kind) ? "the step number" : "the ticket key") + ")");
                continue;
            }
            // Places without text are dropped first, so a kind given only blank places is reported
            // as not given.
            List<Item> items = inputs.items(kind).stream()
                    .filter(i -> i.text() != null && !i.text().isBlank()).toList();
            // For step and ticket, only the items whose place equals the claimed one count,
            // ignoring case, so place "b2" finds step "B2".
            if (PLACED.contains(kind)) items = items.stream()
                    .filter(i -> i.place().equalsIgnoreCase(place)).toList();
            String name = name(kind, place);
            if (items.isEmpty()) {
                problems.add(name + " was not given to this execution");
                continue;
            }
            // The first place holding the quote wins, and its place and link are the ones
            // recorded.
            Item found = items.stream().filter(i -> contains(i.text(), quote)).findFirst().orElse(null);
            if (found == null) {
                problems.add(name + " does not contain \"" + cut(quote) + "\"");
                continue;
            }
            // The word count is checked only after a place matched, so a short quote still passes
            // when it is a whole line there. For example, "Login fails" taken from the line "-
            // Login fails" has two words but is accepted.
            if (words(quote) < MIN_WORDS && !isWholeLine(found.text(), quote)) {
                problems.add("the quote from " + name + " is shorter than "
                        + MIN_WORDS + " words");
                continue;
            }
            var ok = new JsonObject().put("kind", kind).put("quote", quote);
            // A place named in the claim is kept as written; otherwise the place of the matching
            // item is filled in.
            String shownPlace = place.isEmpty() ? found.place() : place;
            if (shownPlace != null && !shownPlace.isBlank()) ok.put("place", shownPlace);
            if (!found.link().isEmpty()) ok.put("link", found.link().copy());
            JsonObject writtenBy = KNOWLEDGE.contains(kind) ? writtenBy(found.text(), quote) : null;
            if (writtenBy != null) { // memory.md and glossary.md point back to the run
                ok.put("writtenBy", writtenBy);
            }
            checked.add(ok);
        }
        // Any single problem rejects the whole array. The result carries either every entry
        // verified or no array at all, with all problems joined by "; ".
        return problems.isEmpty() ? new Checked(checked, null)
                : new Checked(null, String.join("; ", problems));
    }

    /** Whether the quote is inside the place, compared case-folded with quotation marks
     * and whitespace normalized; an empty quote never matches. */
    static boolean contains(String text, String quote) {
        String wanted = comparable(quote);
        // Without the empty check, every place would contain an empty quote.
        return !wanted.isEmpty() && comparable(text).contains(wanted);
    }

    /** The run and test case from the provenance comment on the first line holding the
     * quote; null if that line carries none. */
    static JsonObject writtenBy(String text, String quote) {
        String wanted = comparable(quote);
        // Only the first line that holds the quote is looked at. A quote spanning several lines is
        // found in no single line and yields null.
        for (String line : text.split("\n")) {
            if (comparable(line).contains(wanted)) {
                var matcher = WRITTEN_BY.matcher(line);
                return matcher.find() ? new JsonObject()
                        .put("runId", matcher.group(1)).put("testCase", Integer.parseInt(matcher.group(2)))
                        : null;
            }
        }
        return null;
    }

    /** A quote may be a whole line regardless of how short, compared without its bullet
     * and provenance comment. */
    private static boolean isWholeLine(String text, String quote) {
        String wanted = comparable(quote);
        // The provenance comment is removed before the bullet, so a line such as "1. Save works
        // <!-- from run r1, test case 2 -->" compares as "save works".
        return text.lines().map(line -> comparable(
                BULLET.matcher(WRITTEN_BY.matcher(line).replaceAll("")).replaceFirst("")))
                .anyMatch(wanted::equals);
    }

    /** Case-folding with quotation marks and whitespace in one form, so that which
     * quotation marks surround a text does not count. */
    private static String comparable(String text) {
        // Curly, low and angle quotation marks, the backtick and the acute accent fold into the
        // two ASCII marks. Any run of whitespace, line breaks included, becomes one space.
        return (text == null ? "" : text).toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[‘’‚‛`´]", "'").replaceAll("[“”„‟«»]", "\"")
                .replaceAll("\\s+", " ").strip();
    }

    /**
     * A quote may arrive wrapped in quotation marks; they are peeled off as long as both
     * ends carry one.
     */
    private static String unquoted(String quote) {
        String strip = quote == null ? "" : quote.strip();
        // Each pass peels one mark from each end, as long as both ends carry one of these marks.
        // The two marks need not match, and a single mark on its own is kept.
        while (strip.length() > 1 && "\"'“”‘’„«»".indexOf(strip.charAt(0)) >= 0
                && "\"'“”‘’„«»".indexOf(strip.charAt(strip.length() - 1)) >= 0) {
            strip = strip.substring(1, strip.length() - 1).strip();
        }
        return strip;
    }

    private static int words(String text) {
        String strip = text.strip();
        // Words are runs of non-whitespace, and a blank text has none.
        return strip.isEmpty() ? 0 : strip.split("\\s+").length;
    }

    /** All named places come out the same way in the error answers, place included. */
    private static String name(String kind, String place) {
        return switch (kind) {
            case "goal" -> "the test goal";
            case "purpose" -> "the purpose of this test case";
            case "step" -> "logical test step " + place;
            case "rationale" -> "the rationale of this test case";
            case "requirements" -> "the requirements";
            case "ticket" -> "ticket " + place;
            case "guardrail" -> "the guardrails";
            case "data" -> "the data";
            case "marking" -> "the markings";
            case "intervention" -> "the interventions";
            case "memory" -> "memory.md";
            // Only glossary can reach this branch, since check rejects unknown kinds before naming
            // them.
            default -> "glossary.md";
        };
    }

    private static String cut(String text) {
        // This keeps error answers short: quotes longer than 120 characters are cut and end in an
        // ellipsis.
        return text.length() <= 120 ? text : text.substring(0, 120) + "…";
    }
}
