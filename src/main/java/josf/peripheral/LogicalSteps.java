package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The logical steps of a Peripheral test case.
 *
 * A {@link josf.peripheral.PeripheralTestCase.LogicalStep} is plain free text, or a step template
 * with values for its parameters ({@code ${…}} in the template text). Base steps are numbered
 * B1, B2, …, the steps of the test case 1, 2, …. A step template line is followed by its
 * sub-steps (<code>1.1</code>, <code>1.2</code>, …) with the parameter values filled in; the
 * template line itself shows the template name followed by a colon.
 */
final class LogicalSteps {

    /**
     * A name may not contain braces or parentheses, so a ${function(…)} is never taken for a
     * parameter.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^{}()]+)}");

    private LogicalSteps() {}

    /** Coordinate prefix of the base steps. */
    static final String BASE = "B";

    /** The section headers of the rendered listing. */
    static final String BASE_HEADING = "Base steps / preconditions (every test case starts with them)";
    static final String OWN_HEADING = "Steps of this test case";

    /** The JSON schema for a steps array of a tool call. */
    static final String STEPS_SCHEMA = """
            { "type": "array", "maxItems": 40,
              "description": "The logical test steps, in order. Each is a text, or a step template with values for its parameters; prefer a step template where one fits, so steps keep one style.",
              "items": { "type": "object", "additionalProperties": false,
                "properties": {
                  "text": { "type": "string", "maxLength": 1000, "description": "One step; leave out for a template." },
                  "templateId": { "type": "string", "description": "A step template, listed under Step templates." },
                  "values": { "type": "object", "additionalProperties": { "type": "string" },
                    "description": "For a template: per parameter its value, which may be a ${variable} or a ${function(…)}." }
                } } }
            """;

    /** The error text for a malformed steps array of a tool call, or null when it is well-formed. */
    static String invalid(JsonArray steps, java.util.Set<String> templateIds) {
        // A null array counts as empty and is valid. Checks run per step in order, and the first
        // error found is returned.
        for (Object item : steps == null ? new JsonArray() : steps) {
            if (!(item instanceof JsonObject step)) return "Each logical test step is an object"
                    + " with text, or with templateId and values.";
            String templateId = step.getString("templateId");
            // Blank text counts as no text.
            boolean text = !step.getString("text", "").isBlank();
            if (templateId == null && !text) return "A logical test step needs a text or a templateId.";
            if (templateId != null && text) return "A logical test step is a text or a template,"
                    + " not both.";
            if (templateId != null && !templateIds.contains(templateId))
                return "Unknown step template '" + templateId + "'. Use one listed under Step templates.";
        }
        return null;
    }

    /** One rendered logical step. */
    record Line(String number, String text, boolean template) {}

    /**
     * Matches "B2 ", "b2. ", "12. ", "3) " and "1.1 ". A bare integer needs a trailing "." or ")",
     * so "3 items" keeps its 3. The label must be followed by whitespace.
     */
    private static final Pattern NUMBER =
            Pattern.compile("^\\s*(B\\d+(\\.\\d+)*[.)]?|\\d+(\\.\\d+)*[.)]|\\d+(\\.\\d+)+)\\s+", Pattern.CASE_INSENSITIVE);

    /**
     * The steps with written-in number labels ("12. …", "1.1 …") removed from their texts, and
     * without text steps that repeat a base step. Template rows are kept as they are.
     */
    static JsonArray withoutNumbersAndBase(JsonArray steps, List<Line> baseLines) {
        // Base texts are normalised the same way as the steps, so a repeat is found despite case,
        // spacing, numbering or a final dot.
        Set<String> base = new HashSet<>();
        baseLines.forEach(line -> base.add(comparable(line.text())));
        JsonArray kept = new JsonArray();
        for (Object item : steps == null ? new JsonArray() : steps) {
            // Non-object items and template rows pass through unchanged.
            if (!(item instanceof JsonObject step) || step.getString("templateId") != null) {
                kept.add(item);
                continue;
            }
            String text = withoutNumber(step.getString("text", ""));
            if (base.contains(comparable(text))) continue;
            kept.add(step.copy().put("text", text));
        }
        return kept;
    }

    /** The text without its leading written-in number label(s). */
    static String withoutNumber(String text) {
        String result = text == null ? "" : text;
        // Repeats because a text may carry several labels: "B1. 1.1 Open" gives "Open". Each match
        // consumes at least one character, so the loop ends.
        for (Matcher matcher = NUMBER.matcher(result); matcher.find(); matcher = NUMBER.matcher(result)) {
            result = result.substring(matcher.end());
        }
        return result.strip();
    }

    private static String comparable(String text) {
        // "1. Open  the App." and "open the app" compare equal: the label is dropped, whitespace
        // collapsed, trailing dots and spaces removed, and the text lowercased.
        return withoutNumber(text).replaceAll("\\s+", " ")
                .replaceAll("[.\\s]+$", "").toLowerCase(java.util.Locale.ROOT);
    }

    /** A ${variable} in the values of a step template row. */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^{}()]+)}");

    /** The error text for template values that use variables not in {@code known}, or null. */
    static String unknownVariables(JsonArray steps, java.util.Set<String> known) {
        // Each unknown name is reported once, in first-seen order.
        java.util.Set<String> unknown = new java.util.LinkedHashSet<>();
        for (Object item : steps == null ? new JsonArray() : steps) {
            // Only template rows are checked; text steps may use any ${…}.
            if (!(item instanceof JsonObject step) || step.getString("templateId") == null) continue;
            step.getJsonObject("values", new JsonObject()).forEach(entry -> {
                // Non-string values are checked through their string form.
                Matcher matcher = VARIABLE.matcher(String.valueOf(entry.getValue()));
                while (matcher.find()) {
                    String name = matcher.group(1).strip();
                    if (!known.contains(name)) unknown.add("${" + name + "}");
                }
            });
        }
        if (unknown.isEmpty()) return null;
        // Singular or plural wording, following the number of unknown names.
        return "Not accepted: " + String.join(", ", unknown) + " in the values of a step"
                + " template row " + (unknown.size() == 1 ? "is no variable" : "are no variables")
                + " of this test case. Write the concrete test value instead, such as the value"
                + " to enter and the result to expect, or use a variable listed under Variables.";
    }

    // --- wire → models --------------------------------------------------------------------

    /** Tool-argument steps → model (unknown shapes skipped). */
    static List<PeripheralTestCase.LogicalStep> fromJson(JsonArray steps) {
        List<PeripheralTestCase.LogicalStep> result = new ArrayList<>();
        for (Object item : steps == null ? new JsonArray() : steps) {
            // Non-objects are skipped. A row with a templateId becomes a template even if it also
            // has text, and that text is dropped.
            if (!(item instanceof JsonObject step)) continue;
            if (step.getString("templateId") != null) {
                Map<String, String> values = new LinkedHashMap<>();
                step.getJsonObject("values", new JsonObject())
                        .forEach(e -> values.put(e.getKey(), String.valueOf(e.getValue())));
                result.add(PeripheralTestCase.LogicalStep.template(step.getString("templateId"), values));
            } else {
                result.add(PeripheralTestCase.LogicalStep.text(step.getString("text", "")));
            }
        }
        return result;
    }

    // --- template set ----------------------------------------------------------------------

    /** The template ids a test case may reference: the project's step templates plus the
     *  open step template proposals of the test case. */
    static java.util.Set<String> usableTemplateIds(String projectId, java.nio.file.Path testCaseDir) {
        // A copy, so adding proposal ids never changes the template map.
        java.util.Set<String> ids = new java.util.HashSet<>(StepTemplates.byId(projectId).keySet());
        try {
            // Only proposals with status "open" count. If they cannot be read, only the project
            // templates are usable.
            StepTemplateProposals.read(testCaseDir).forEach(p -> {
                if ("open".equals(((JsonObject) p).getString("status"))) ids.add(((JsonObject) p).getString("id"));
            });
        } catch (java.io.IOException ignored) { /* listing stays best-effort */ }
        return ids;
    }

    // --- rendering -------------------------------------------------------------------------

    /** The parameters a template's text lines use, in first-occurrence order. */
    static Set<String> parameters(List<String> texts) {
        Set<String> names = new LinkedHashSet<>();
        for (String text : texts) {
            // A null line counts as empty.
            Matcher matcher = PARAMETER.matcher(text == null ? "" : text);
            while (matcher.find()) names.add(matcher.group(1).strip());
        }
        return names;
    }

    /** The step lines of a template definition. */
    static List<String> texts(JsonObject template) {
        List<String> texts = new ArrayList<>();
        template.getJsonArray("steps", new JsonArray()).forEach(s -> texts.add(String.valueOf(s)));
        return texts;
    }

    /** Substitutes ${param} with the given values; an unfilled parameter stays as written. */
    static String fill(String text, Map<String, String> values) {
        Matcher matcher = PARAMETER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // Names are stripped, so "${ user }" looks up "user".
            String value = values == null ? null : values.get(matcher.group(1).strip());
            matcher.appendReplacement(result,
                    Matcher.quoteReplacement(value == null || value.isBlank() ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    static List<Line> lines(List<PeripheralTestCase.LogicalStep> steps,
                            Map<String, JsonObject> templates, List<String> notices) {
        return lines(steps, templates, notices, "");
    }

    /** Base steps (coordinates B1, B2, …) plus the test case's own steps (1, 2, …). */
    static List<Line> forTestCase(PeripheralTestCase input,
                                  PeripheralTestCase.PlannedTestCase planned,
                                  Map<String, JsonObject> templates, List<String> notices) {
        List<Line> lines = new ArrayList<>();
        // Base steps need the input and a planned case that does not opt out of them. With no
        // planned case, only base steps are listed.
        if (input != null && (planned == null || !planned.isWithoutBaseSteps())) {
            lines.addAll(lines(input.getBaseSteps(), templates, notices, BASE));
        }
        if (planned != null) lines.addAll(lines(planned.getSteps(), templates, notices, ""));
        return lines;
    }

    /** Whether the numbered line belongs to the base steps (coordinate B…). */
    static boolean isBase(Line line) {
        // Own rows start with a digit, so only base coordinates match.
        return line.number().startsWith(BASE);
    }

    static List<Line> lines(List<PeripheralTestCase.LogicalStep> steps,
                            Map<String, JsonObject> templates, List<String> notices, String prefix) {
        List<Line> lines = new ArrayList<>();
        // Every step advances the number, even one whose template is missing, so later coordinates
        // stay the same.
        int number = 0;
        for (PeripheralTestCase.LogicalStep step : steps == null ? List.<PeripheralTestCase.LogicalStep>of() : steps) {
            number++;
            String row = prefix + number;
            if (step.getTemplateId() == null) {
                String text = step.getText() == null ? "" : step.getText().strip();
                lines.add(new Line(row, text, false));
                continue;
            }
            JsonObject template = templates.get(step.getTemplateId());
            // The placeholder is marked as a template so it renders with a colon. It gets no
            // sub-steps.
            if (template == null) {
                notices.add(stepName(row) + " uses a step template that no longer exists; it was left out.");
                lines.add(new Line(row, "(a step template that no longer exists)", true));
                continue;
            }
            lines.add(new Line(row, template.getString("name"), true));
            List<String> texts = texts(template);
            // A notice is added for each unfilled parameter, and the sub-steps still render with
            // the placeholder left in.
            for (String parameter : parameters(texts)) {
                String value = step.getValues().get(parameter);
                if (value == null || value.isBlank()) {
                    notices.add(stepName(row) + " (" + template.getString("name")
                            + "): the parameter ${" + parameter + "} has no value.");
                }
            }
            for (int i = 0; i < texts.size(); i++) {
                // Row "B2" with three template lines gives B2.1, B2.2 and B2.3.
                lines.add(new Line(row + "." + (i + 1), fill(texts.get(i), step.getValues()), false));
            }
        }
        return lines;
    }

    /** "Base step B2" for a base coordinate, "Step 4" for an own step. */
    private static String stepName(String row) {
        return row.startsWith(BASE) ? "Base step " + row : "Step " + row;
    }

    /** The listing for prompts and briefing notes — section headers only when base steps exist. */
    static String render(List<Line> lines) {
        StringBuilder text = new StringBuilder();
        // Headings appear only when at least one base line exists.
        boolean withBase = lines.stream().anyMatch(LogicalSteps::isBase);
        // Null, so the first line always opens a section. A new heading follows each switch
        // between base and own lines.
        Boolean section = null;
        for (Line line : lines) {
            if (withBase && !Boolean.valueOf(isBase(line)).equals(section)) {
                section = isBase(line);
                // A blank line goes before every heading except the first.
                text.append(text.isEmpty() ? "" : "\n").append(section
                        ? BASE_HEADING : OWN_HEADING).append(":\n");
            }
            // Sub-steps are indented three spaces. Continuation lines are indented to sit under
            // the step text.
            boolean sub = line.number().contains(".");
            text.append(sub ? "   " : "").append(line.number()).append(sub ? " " : ". ")
                    .append(line.text().replace("\n", "\n" + (sub ? "      " : "   ")))
                    .append(line.template() ? ":" : "").append("\n");
        }
        return text.toString();
    }

    // --- selection (stepNumbers) -----------------------------------------------------------

    /**
     * Pick the steps named by coordinates: a step ("3", "B2", "3.2") with its sub-steps, or a
     * range ("2-4", "B1-B2") that also includes the sub-steps of its last step. Unknown
     * coordinates land in {@code unknown}.
     */
    static List<Line> select(List<Line> lines, List<String> numbers, List<String> unknown) {
        List<Line> chosen = new ArrayList<>();
        for (String raw : numbers == null ? List.<String>of() : numbers) {
            // An en dash counts as a range hyphen, and "b2" matches B2.
            String wanted = raw.strip().replace('–', '-').toUpperCase(java.util.Locale.ROOT);
            List<Line> found = new ArrayList<>();
            if (wanted.contains("-")) {
                String from = wanted.substring(0, wanted.indexOf('-')).strip();
                String to = wanted.substring(wanted.indexOf('-') + 1).strip();
                // "B1-2" reads as "B1-B2".
                if (from.startsWith(BASE) && !to.startsWith(BASE)) to = BASE + to;
                int start = index(lines, from);
                int end = index(lines, to);
                // The end is extended over the sub-steps of the last step: "2-3" with template
                // step 3 includes 3.1 and 3.2.
                while (end >= 0 && end + 1 < lines.size()
                        && lines.get(end + 1).number().startsWith(to + ".")) end++;
                // An unknown start or end, or a reversed range like "4-2", selects nothing and is
                // reported as unknown.
                if (start >= 0 && end >= start) found.addAll(lines.subList(start, end + 1));
            } else {
                for (Line line : lines) {
                    // "3" also takes 3.1 and 3.2. "3.2" takes only itself and any deeper levels.
                    if (line.number().equals(wanted) || line.number().startsWith(wanted + ".")) {
                        found.add(line);
                    }
                }
            }
            if (found.isEmpty()) unknown.add(raw);
            // Lines already chosen by an earlier coordinate are not added again. The first-chosen
            // order is kept.
            found.stream().filter(l -> !chosen.contains(l)).forEach(chosen::add);
        }
        return chosen;
    }

    private static int index(List<Line> lines, String number) {
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).number().equals(number)) return i;
        return -1;
    }

    /** The citation label for a selection, base steps left out: the coordinate of a single
     *  non-template line or a span like "2–4"; with only template lines the first one's
     *  coordinate; empty when nothing but base steps was chosen. */
    static String label(List<Line> chosen) {
        List<Line> own = chosen.stream().filter(l -> !isBase(l)).toList();
        List<String> numbers = own.stream().filter(l -> !l.template())
                .map(Line::number).toList();
        if (numbers.isEmpty()) return own.isEmpty() ? "" : own.get(0).number();
        return numbers.size() == 1 ? numbers.get(0)
                : numbers.get(0) + "–" + numbers.get(numbers.size() - 1);
    }

    // --- model → wire ----------------------------------------------------------------------

    static JsonArray toJson(List<PeripheralTestCase.LogicalStep> steps) {
        JsonArray array = new JsonArray();
        for (PeripheralTestCase.LogicalStep step : steps) {
            array.add(step.getTemplateId() == null
                    ? new JsonObject().put("text", step.getText())
                    : new JsonObject().put("templateId", step.getTemplateId())
                            .put("values", new JsonObject(new LinkedHashMap<>(step.getValues()))));
        }
        return array;
    }
}
