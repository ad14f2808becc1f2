/*
 * Reads the page source of the context's browser once per scan, walks its fields in document order
 * and turns each usable one into a ready-made web step. Call init, then scan, then build; build
 * returns the very list that scan appends to, so a second scan adds to it instead of replacing it.
 * label, locator and sample each derive one part of a step from the parsed page, and step
 * assembles them.
 */
package josf.ai.FormFiller;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import josf.model.testStep.TestStep;
import josf.model.testStep.actionTypes.WebStep;
import josf.peripheral.GeneratedTestCase;
import josf.test.TestContext;

/**
 * Scans the form on the page of a test context's browser and builds the web steps that fill each of
 * its fields with sample data: web-type into text fields, web-select an option, web-click a checkbox or radio.
 */
public class FormFiller {

    /**
     * Input types with nothing to type or select; a field of one of these types gets no step.
     */
    private static final Set<String> SKIPPED_TYPES = Set.of("hidden", "submit", "button", "reset", "image", "file");

    private final TestContext context;
    private final List<TestStep> steps = new ArrayList<>();

    private FormFiller(TestContext context) {
        this.context = context;
    }

    public static FormFiller init(TestContext context) {
        return new FormFiller(context);
    }

    /** Reads the current page; the first form is scanned, or the whole page when it has none. */
    public FormFiller scan(FormFillerConfiguration configuration) {
        Document page = Jsoup.parse(context.getWebAUT().getWebDriver().getPageSource());
        Element form = page.selectFirst("form");
        Set<String> radioGroups = new HashSet<>();
        for (Element field : (form != null ? form : page.body()).select("input, select, textarea")) {
            String tag = field.tagName();
            // select and textarea usually have no type attribute, so type is empty for them and
            // only disabled or readonly can skip them.
            String type = field.attr("type").toLowerCase();
            if (SKIPPED_TYPES.contains(type) || field.hasAttr("disabled") || field.hasAttr("readonly")) continue;
            String label = label(page, field);
            if ("select".equals(tag)) {
                // an option without a value attribute has its text as value
                Element option = field.select("option").stream()
                        .filter(o -> !(o.hasAttr("value") ? o.attr("value") : o.text()).isEmpty()).findFirst()
                        .orElse(field.selectFirst("option"));
                // option is null only when the select has no options at all, and such a select
                // gets no step. For the options "Choose" (value '') and "Netherlands" (value
                // 'nl'), Netherlands is chosen.
                if (option == null) continue;
                steps.add(step("select", locator(page, field), option.text(), "Select '" + option.text() + "' in " + label));
            } else if ("checkbox".equals(type) || "radio".equals(type)) {
                // Only the first radio button of each name is clicked; radios without a name all
                // share the empty name, so only the first of those gets a step.
                if ("radio".equals(type) && !radioGroups.add(field.attr("name"))) continue;
                steps.add(step("click", locator(page, field), "", "Click " + label));
            } else {
                steps.add(step("type", locator(page, field), sample(field, label), "Type into " + label));
            }
        }
        return this;
    }

    public List<TestStep> build() {
        return steps;
    }

    /** The field's label text (without the text of a field inside the label), else its placeholder, name or id. */
    private static String label(Document page, Element field) {
        Element label = field.id().isEmpty() ? null : page.selectFirst("label[for=" + field.id() + "]");
        if (label == null) label = field.closest("label");
        // Works on a copy, so the removal below never changes the parsed page that locator later
        // counts positions in.
        if (label != null) label = label.clone();
        // Removing these drops their option and content text, which would otherwise become part of
        // the label's text.
        if (label != null) label.select("select, textarea").remove();
        if (label != null && !label.text().isBlank()) return label.text().strip();
        for (String attr : List.of("placeholder", "aria-label", "name", "id")) {
            if (!field.attr(attr).isBlank()) return field.attr(attr);
        }
        return field.tagName();
    }

    /** An XPath to the field: by id, by name (and value for a radio), else by position. */
    private static String locator(Document page, Element field) {
        String tag = field.tagName();
        if (!field.id().isEmpty()) return "//" + tag + "[@id='" + field.id() + "']";
        // A radio named size with value m becomes //input[@name='size' and @value='m'], so each
        // radio of a group gets its own path.
        if (!field.attr("name").isEmpty()) {
            return "//" + tag + "[@name='" + field.attr("name") + "'"
                + ("radio".equalsIgnoreCase(field.attr("type")) ? " and @value='" + field.attr("value") + "'" : "") + "]";
        }
        // The position counts every element of that tag in the whole page, starting at 1, so the
        // third input becomes (//input)[3].
        return "(//" + tag + ")[" + (page.select(tag).indexOf(field) + 1) + "]";
    }

    /** Sample data that fits the field's type. */
    private static String sample(Element field, String label) {
        return switch (field.attr("type").toLowerCase()) {
            case "email" -> "test@example.com";
            // A number field with min="5" gets 5; without min it gets 1.
            case "number", "range" -> field.hasAttr("min") ? field.attr("min") : "1";
            case "tel" -> "0612345678";
            case "url" -> "https://example.com";
            // Today's date in ISO yyyy-MM-dd form, the format a date input takes.
            case "date" -> LocalDate.now().toString();
            case "password" -> "Secret123!";
            // For a text field labelled Email this gives Test Email.
            default -> "Test " + label;
        };
    }

    private static TestStep step(String verb, String locator, String data, String description) {
        TestStep step = new TestStep();
        step.version = GeneratedTestCase.STEP_VERSION;
        step.userDescription = description;
        step.webAction = new WebStep();
        // verb gives web-type, web-select or web-click as the action id.
        step.webAction.actionId = "web-" + verb;
        step.webAction.actionName = "";
        step.webAction.subAction = "";
        step.webAction.object.object = locator;
        step.webAction.testdata.data = data;
        step.webAction.userDescription = description;
        return step;
    }
}
