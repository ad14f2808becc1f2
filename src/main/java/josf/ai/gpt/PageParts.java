package josf.ai.gpt;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Paging for the page under test.
 *
 * <p>Markup longer than {@link #PART_CHARS} characters is split into parts.
 * When there is more than one part, each part comes with an outline of the
 * whole page (dialogs, forms, headings and landmarks, each tagged with the
 * part it sits in), so another part can be asked for by number.
 *
 * <p>Open dialogs are moved to the top of the body, so the first part starts
 * with them.
 */
public final class PageParts {

    /** Character budget per part. */
    public static final int PART_CHARS = 50_000;

    /** Marker attribute for dialogs: "true" or "false" (open / hidden). */
    static final String OPEN = "data-josf-open";

    /** Cap on outline lines; headings are dropped first when it is exceeded. */
    static final int MAX_OUTLINE_LINES = 80;

    /**
     * One selector list: the backslashes join the text block's lines, and the list serves both
     * select and is() below.
     */
    private static final String LANDMARKS = """
            header, nav, main, footer, aside,\
             [role=banner], [role=navigation], [role=main],\
             [role=contentinfo], [role=search], [role=complementary]""";

    /** Elements explicitly marked as dialogs. */
    private static final String STRONG_DIALOGS =
            "dialog, [role=dialog], [role=alertdialog], [aria-modal=true]";

    /**
     * Prefix of the temporary HTML comments put before outline elements; the number after it is
     * the entry's index in the outline.
     */
    private static final String MARKER = "josf-outline-";

    /**
     * Also takes the indentation before a marker and the line break after it, so removing markers
     * leaves no blank lines.
     */
    private static final Pattern MARKERS =
            Pattern.compile("[ \\t]*<!--" + MARKER + "(\\d+)-->\\r?\\n?");

    private PageParts() {
    }

    /**
     * Marks every dialog candidate of the document (except html) with its
     * open state, given in document order. Does nothing when the number of
     * states does not match the number of candidates.
     */
    public static void markOpen(Document doc, List<?> open) {
        // Same candidate selector as dialogs(), but unfiltered, so the given states must line up
        // with this raw list in document order.
        List<Element> dialogs = new ArrayList<>(doc.select(
                STRONG_DIALOGS + ", [class*=modal], [class*=dialog], [class*=popup], "
                        + "[class*=overlay], [class*=lightbox]"));
        // html can match a class selector, but it is never counted as a dialog candidate.
        dialogs.remove(doc.selectFirst("html"));
        if (open == null || open.size() != dialogs.size()) {
            return;
        }
        for (int i = 0; i < dialogs.size(); i++) {
            // Only a Boolean true marks a dialog open; null or any other value gives "false".
            dialogs.get(i).attr(OPEN, String.valueOf(Boolean.TRUE.equals(open.get(i))));
        }
    }

    /**
     * Cuts a body into parts.
     *
     * @param body body, already without script / style
     * @param part 1-based part number
     */
    public static JsonObject part(Element body, int part) {
        // Runs before outline() so the offsets follow the moved dialogs. The body is changed in
        // place throughout.
        boolean moved = openDialogsFirst(body);

        List<Entry> outline = outline(body);
        for (int i = 0; i < outline.size(); i++) {
            // Each marker's number is the entry's index in the outline, so the offsets below line
            // up with the entries.
            outline.get(i).element().before(new Comment(MARKER + i));
        }
        // Removed only after openDialogsFirst and outline have read the marks, so they never reach
        // the html handed out.
        body.select("[" + OPEN + "]").removeAttr(OPEN);

        StringBuilder html = new StringBuilder();
        int[] offsets = new int[outline.size()];
        String page = body.html();
        Matcher markers = MARKERS.matcher(page);
        int last = 0;
        while (markers.find()) {
            html.append(page, last, markers.start());
            // Where the element begins in the marker-free text, measured before the final strip.
            offsets[Integer.parseInt(markers.group(1))] = html.length();
            last = markers.end();
        }
        html.append(page.substring(last));
        page = html.toString().strip();

        List<Integer> starts = starts(page);
        // Never below 1: starts always holds 0, so an empty body is one empty part.
        int parts = starts.size();

        JsonObject result = new JsonObject();
        if (part < 1 || part > parts) {
            // Example: with 3 parts the error reads "This page has 3 parts; ask for part 1 to 3."
            return result.put("error", "This page has " + parts
                    + (parts == 1 ? " part" : " parts") + "; ask for part 1"
                    + (parts == 1 ? "." : " to " + parts + "."));
        }
        // Part n runs from start n-1 up to the next start; the last part runs to the end.
        int end = part < parts ? starts.get(part) : page.length();
        result.put("part", part)
                .put("parts", parts)
                .put("html", page.substring(starts.get(part - 1), end));
        if (parts > 1) {
            result.put("outline", render(outline, offsets, starts, part));
        }
        if (moved) {
            result.put("dialogsFirst",
                    "The open dialog is shown first; in the page it sits further down.");
        }
        return result;
    }

    /** Part start offsets - boundaries fall right after a '>' where one is in reach. */
    static List<Integer> starts(String page) {
        List<Integer> starts = new ArrayList<>(List.of(0));
        int start = 0;
        // Each part holds at most PART_CHARS characters; the last one holds whatever remains.
        while (page.length() - start > PART_CHARS) {
            // Searches back from the part's last possible character and cuts right after the '>',
            // so that tag stays whole.
            int end = page.lastIndexOf('>', start + PART_CHARS - 1) + 1;
            // A -1 from lastIndexOf, or a '>' before start, would make no progress. Example:
            // 120,000 characters without '>' give starts 0, 50,000 and 100,000.
            if (end <= start) {
                end = start + PART_CHARS;   // no '>' in reach - cut blindly
            }
            starts.add(end);
            start = end;
        }
        return starts;
    }

    /** Moves open dialogs (document order) to the very top, un-nested. */
    private static boolean openDialogsFirst(Element body) {
        // Only outermost open dialogs move, so a nested one travels inside its parent.
        List<Element> open = outermost(dialogs(body).stream()
                .filter(d -> "true".equals(d.attr(OPEN)))
                .toList());
        // Prepending in reverse leaves the dialogs at the top in document order.
        for (int i = open.size() - 1; i >= 0; i--) {
            body.prependChild(open.get(i));
        }
        return !open.isEmpty();
    }

    /**
     * heading marks the entries that are dropped first when the outline is too long.
     */
    private record Entry(Element element, String line, boolean heading) {
    }

    /** The page outline: dialogs (open/hidden with a label), forms, headings,
     *  landmarks - in document order, headings thinned out first when the
     *  outline would exceed {@link #MAX_OUTLINE_LINES}. */
    private static List<Entry> outline(Element body) {
        // Candidates dropped by dialogs() or nested in another dialog fall through to the other
        // branches, or are not listed at all.
        List<Element> dialogs = outermost(dialogs(body));
        List<Entry> entries = new ArrayList<>();
        for (Element element : body.select(
                "form, h1, h2, h3, " + LANDMARKS + ", "
                        + "dialog, [role=dialog], [role=alertdialog], [aria-modal=true], "
                        + "[class*=modal], [class*=dialog], [class*=popup], "
                        + "[class*=overlay], [class*=lightbox]")) {
            if (dialogs.contains(element)) {
                String state = element.attr(OPEN);
                entries.add(new Entry(element,
                        "dialog"
                                + (state.isEmpty() ? "" : "true".equals(state) ? " (open)" : " (hidden)")
                                + label(element), false));
            } else if (element.is("form")) {
                int fields = element.select("input:not([type=hidden]), select, textarea").size();
                entries.add(new Entry(element,
                        "form" + named(element) + " (" + fields + " fields)", false));
            } else if (element.is("h1, h2, h3") && !element.text().isBlank()) {
                entries.add(new Entry(element,
                        element.tagName() + quoted(element.text()), true));
            } else if (element.is(LANDMARKS)) {
                // An explicit role names the landmark ahead of its tag.
                String tag = element.attr("role").isEmpty()
                        ? element.tagName() : element.attr("role");
                entries.add(new Entry(element, tag + named(element), false));
            }
        }
        int headings = (int) entries.stream().filter(Entry::heading).count();
        int over = entries.size() - MAX_OUTLINE_LINES;
        if (over <= 0) {
            return entries;
        }
        // Thin out headings first.
        int keep = Math.max(0, headings - over);
        // Keeps the first headings in document order. Example: 100 entries with 30 headings give
        // over 20, so 10 headings stay and 80 lines remain. With fewer headings than over, all
        // headings go and the cap can still be exceeded.
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.heading() && keep-- <= 0) {
                continue;
            }
            kept.add(entry);
        }
        return kept;
    }

    /** The outline every part of a multi-part page uses. */
    private static String render(List<Entry> outline, int[] offsets,
                                 List<Integer> starts, int part) {
        StringBuilder text = new StringBuilder("This page has " + starts.size()
                + " parts; this is part " + part + ". "
                + "Ask for another with 'part'. Outline of the whole page:");
        for (int i = 0; i < outline.size(); i++) {
            text.append("\n- [part ").append(partOf(offsets[i], starts)).append("] ")
                    .append(outline.get(i).line());
        }
        return text.toString();
    }

    private static int partOf(int offset, List<Integer> starts) {
        int part = 1;
        // The last part whose start is at or before the offset. Example: starts 0, 50,000 and
        // 98,000 with offset 60,000 give part 2.
        while (part < starts.size() && starts.get(part) <= offset) {
            part++;
        }
        return part;
    }

    /**
     * The page's dialogs. Strong signals (role, aria-modal, native dialog)
     * are trusted as-is. Weak signals (the word "modal" and friends in some
     * class name) count only when the element holds no strong dialog and at
     * most half of the page's text. Elements without content are dropped.
     */
    private static List<Element> dialogs(Element body) {
        // Example: with 1,000 characters of page text, a weak candidate holding 600 is dropped and
        // one holding 500 is kept.
        int pageText = body.text().length();
        return body.select(STRONG_DIALOGS + ", [class*=modal], [class*=dialog], "
                        + "[class*=popup], [class*=overlay], [class*=lightbox]").stream()
                .filter(e -> e.is(STRONG_DIALOGS)
                        || (e.select(STRONG_DIALOGS).isEmpty()
                        && (e.text().length() * 2 <= pageText)))
                .filter(PageParts::hasContent)
                .toList();
    }

    /** Dialogs containing other dialogs are represented by the outer one. */
    private static List<Element> outermost(List<Element> elements) {
        // Keeps an element only when none of its ancestors is in the list.
        return elements.stream()
                .filter(element -> element.parents().stream()
                        .noneMatch(elements::contains))
                .toList();
    }

    /** True when the element has text or any link or control. */
    private static boolean hasContent(Element element) {
        return !element.text().isBlank() || !element.select(
                "a, button, input, select, textarea").isEmpty();
    }

    private static String label(Element dialog) {
        if (!dialog.attr("aria-label").isBlank()) {
            return quoted(dialog.attr("aria-label"));
        }
        Element heading = dialog.selectFirst("h1, h2, h3, h4, h5, h6");
        // Falls back to the whole text, which quoted() cuts to 60 characters; an empty heading
        // yields no label.
        return quoted(heading != null ? heading.text() : dialog.text());
    }

    private static String named(Element element) {
        StringBuilder name = new StringBuilder();
        // Each present attribute is appended, e.g. id="login" name="q".
        for (String attr : List.of("id", "name", "aria-label")) {
            if (!element.attr(attr).isBlank()) {
                name.append(' ').append(attr).append("=\"")
                        .append(element.attr(attr)).append('"');
            }
        }
        return name.toString();
    }

    private static String quoted(String text) {
        // Whitespace runs collapse to one space; past 60 characters, the first 60 plus an ellipsis
        // are kept. Empty text gives "", so no empty quotes appear.
        String clean = text.strip().replaceAll("\\s+", " ");
        if (clean.isEmpty()) {
            return "";
        }
        return " \"" + (clean.length() > 60 ? clean.substring(0, 60) + "…" : clean) + "\"";
    }
}
