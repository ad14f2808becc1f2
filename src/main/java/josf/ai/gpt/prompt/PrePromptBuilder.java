/*
 * Assembles the system prompt for a chat context by reading prompt templates from the classpath,
 * chosen by the context's task and flags, and by filling their placeholders with generated
 * catalogues of JOSF test actions and functions. Action catalogues are encoded with JToon and then
 * filtered line by line to drop default or noisy fields before they reach the prompt. Static entry
 * points build catalogues limited to an allowed-actions map, either in the same JToon form or as a
 * terse one-line-per-action overview. A missing or unreadable template adds empty text instead of
 * failing the build.
 */
package josf.ai.gpt.prompt;

import dev.toonformat.jtoon.JToon;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.PeripheralRole;
import josf.ai.gpt.tools.GPTTool;
import josf.peripheral.ApplicationIntro;
import josf.peripheral.GrillMe;
import josf.peripheral.MarkingLesson;
import josf.peripheral.PeripheralChat;
import josf.util.Logger;

import nl.sellavik.receivePorts.JosfFunctionsRoutes;
import nl.sellavik.test.action.ExposableJosfAction;
import nl.sellavik.test.action.TestActionTranslator;
import nl.sellavik.test.data.functions.JosfFunction;

public class PrePromptBuilder {

    /**
     * Tokens are substituted with String.replace, so every occurrence in a template is replaced
     * and a template without the token passes through unchanged.
     */
    private static final String PLACEHOLDER_JOSF_ACTIONS = "{{JOSF_BASE_ACTIONS}}";
    private static final String PLACEHOLDER_JOSF_FUNCTIONS = "{{JOSF_FUNCTIONS}}";

    private ChatContext context;
    private List<GPTTool> tools;

    private Logger logger = Logger.getLogger(PrePromptBuilder.class.getName());

    /**
     * Delegates with an empty immutable tool list.
     */
    public PrePromptBuilder(ChatContext context) {
        this(context, List.of());
    }

    public PrePromptBuilder(ChatContext context, List<GPTTool> tools) {
        this.context = context;
        this.tools = tools;
    }

    /**
     * Loads a classpath resource as UTF-8 text; a missing resource is logged and turned into an
     * IOException, so callers handle absence and read errors through the same exception.
     */
    private String readFile(String path) throws IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream(path);
        if (is == null) {
            logger.error("Failed to read file: " + path + " - resource not found");
            throw new IOException("Resource not found: " + path);
        }
        // Try-with-resources closes the stream even when reading fails; the read error is logged
        // and rethrown wrapped with the path.
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to read file: " + path + " - " + e.getMessage());
            throw new IOException("Failed to read file: " + path, e);
        }
    }

    /*
     * Helper method to read either the primary or backup file.
     */
    private String readEitherFile(String path, String backupPath) {
        // The backup is tried only when the primary throws; a primary that exists but is empty is
        // not retried and is reported as a failure of both files.
        String content = "";
        try {
            content = readFile(path);
        } catch (IOException e) {
            try {
                content = readFile(backupPath);
            } catch (IOException ex) {
                logger.error("Failed to read backup file: " + backupPath + " - " + ex.getMessage());
            }
        }
        if (!content.isEmpty()) {
            return content;
        } else {
            logger.error("Failed to read both files: " + path + " and backup file: " + backupPath);
            return "";
        }
    }

    /** Read an optional file, returning empty content instead of throwing when it is absent or unreadable. */
    private String readFileOrEmpty(String path) {
        try {
            return readFile(path);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Exactly one arrow case runs for the task, since arrow cases do not fall through; every piece
     * is followed by a newline, so a missing template still contributes an empty line.
     */
    public String buildPrePrompt() {
        final StringBuilder prompt = new StringBuilder();
        switch (context.getTask()) {
            case CHAT -> {
                // With tools, the entry prompt receives both the function and action catalogues;
                // without tools, a test-case generation template is used as is, with no
                // placeholders filled.
                if (context.isCanUseTools()) {
                    final String entryPrompt = (new PromptTemplate(readFileOrEmpty("chat-prompts/entry-prompt.txt")))
                            .apply(PLACEHOLDER_JOSF_FUNCTIONS, getJosfFunctions())
                            .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                            .build();
                    prompt.append(entryPrompt).append("\n");

                    // Peripheral chat instructions and the PeripheralChat context section are
                    // added only when tools and the peripheral flag are both on.
                    if (context.isPeripheralEnabled()) {
                        prompt.append(readFileOrEmpty("peripheral-prompts/chat.txt")).append("\n")
                              .append(PeripheralChat.contextSection(context)).append("\n");
                    }
                } else {
                    final String chatInstructions =
                            (new PromptTemplate(readFileOrEmpty("chat-prompts/test-case-generate.txt")))
                                    .build();
                    prompt.append(chatInstructions).append("\n");
                }
            }
            case DESCRIBE_TESTCASE -> {
                prompt.append((new PromptTemplate(readFileOrEmpty("chat-prompts/test-case-describe.txt")))
                                .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                                .build())
                        .append("\n");
            }
            case DESCRIBE_API_REQUEST -> {
                prompt.append((new PromptTemplate(readFileOrEmpty("chat-prompts/api-request-describe.txt")))
                                .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                                .build())
                        .append("\n");
            }
            case DESCRIBE_TEST_ERROR -> {
                prompt.append((new PromptTemplate(readFileOrEmpty("chat-prompts/error-describe.txt")))
                                .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                                .build())
                        .append("\n");
            }
            case HELP_DOCUMENTATION -> {
                prompt.append(readFileOrEmpty("chat-prompts/help-documentation.txt")).append("\n");
            }
            case SUMMARIZE_CONVERSATION -> {
                prompt.append(readFileOrEmpty("chat-prompts/conversation-subject.txt")).append("\n");
            }
            case PERIPHERAL_EXECUTION -> {
                // The role decides between the subagent and the orchestrator prompt.
                if (context.getPeripheralRole() == PeripheralRole.SUBAGENT) {
                    // A subagent uses the context's pre-filtered catalogue when one is set, for
                    // example from actionCatalog, and otherwise the full catalogue of all actions.
                    final String catalog =
                            context.getActionCatalog() != null ? context.getActionCatalog() : getJosfActions();
                    prompt.append((new PromptTemplate(readFileOrEmpty("peripheral-prompts/subagent.txt")))
                                    .apply(PLACEHOLDER_JOSF_FUNCTIONS, getJosfFunctions())
                                    .apply(PLACEHOLDER_JOSF_ACTIONS, catalog)
                                    .build())
                            .append("\n");
                } else {
                    prompt.append(readFileOrEmpty("peripheral-prompts/orchestrator.txt")).append("\n");
                    // The continuation text is appended after the base orchestrator prompt, never
                    // instead of it.
                    if (context.isPeripheralContinuation()) {
                        prompt.append(readFileOrEmpty("peripheral-prompts/orchestrator-continuation.txt")).append("\n");
                    }
                }
            }
            case GRILL_ME -> {
                prompt.append(readFileOrEmpty("peripheral-prompts/grill-me.txt")).append("\n");
                // Drafting instructions sit between the base grill-me prompt and the GrillMe
                // context section.
                if (context.isDrafting()) {
                    prompt.append(readFileOrEmpty("peripheral-prompts/grill-me-drafting.txt")).append("\n");
                }
                prompt.append(GrillMe.contextSection(context)).append("\n");
            }
            case ADVISOR -> {
                prompt.append(readFileOrEmpty("peripheral-prompts/advisor.txt")).append("\n");
            }
            case TICKET_RECIPE -> {
                prompt.append(readFileOrEmpty("peripheral-prompts/ticket-recipe.txt")).append("\n");
            }
            case APPLICATION_INTRO -> {
                prompt.append(readFileOrEmpty("peripheral-prompts/application-intro.txt")).append("\n")
                      .append(ApplicationIntro.contextSection(context)).append("\n");
            }
            case MARKING_LESSON -> {
                prompt.append(readFileOrEmpty("peripheral-prompts/marking-lesson.txt")).append("\n")
                      .append(MarkingLesson.contextSection(context)).append("\n");
            }
            case CONFIGURATION_INTRODUCTION -> {
                // A fixed instruction string with no file lookup.
                prompt.append("Only return that you are the JOSF AI and that you are here to help them with their testing efforts, but start your response with \"Configuration successful\" and end your response with \"Happy testing!\"");
            }
        }
        return prompt.toString();
    }

    /**
     * Only "ui" and "api_clt" map to a prompt file; any other type yields an empty string, while a
     * null type makes the string switch throw a NullPointerException.
     */
    public String buildConstraintPrompt(String type) {
        return switch (type) {
            case "ui" -> readFileOrEmpty("chat-prompts/web-form-automation.txt");
            case "api_clt" -> readFileOrEmpty("chat-prompts/api-automation.txt");
            default -> "";
        };
    }

    /**
     * Fluent wrapper: apply changes the held text and returns the same instance, so the order of
     * calls matters when an inserted value itself contains a later placeholder.
     */
    private static class PromptTemplate {
        private String content;

        PromptTemplate(String content) {
            this.content = content;
        }

        PromptTemplate apply(String placeholder, String value) {
            content = content.replace(placeholder, value);
            return this;
        }

        String build() {
            return content;
        }
    }

    private String getJosfActions() {
        // Encodes the entire action collection, with no filtering, and strips defaults; the work
        // is repeated on each call.
        return stripJToonDefaults(JToon.encode(TestActionTranslator.getActionCollection()));
    }

    /**
     * Compact text catalogue of the allowed actions, filtered by {@code category →
     * action id → sub-action ids}. Actions missing from the map are dropped; an empty sub-action
     * set keeps the whole action, otherwise only the listed sub-actions are kept.
     */
    public static String actionCatalog(Map<String, Map<String, Set<String>>> allowed) {
        // Filtering runs removeIf on the subActions lists of the action objects returned by
        // getActionCollection, so those lists are trimmed in place.
        return stripJToonDefaults(JToon.encode(allowedActions(allowed)));
    }

    /**
     * Shorter alternative to {@link #actionCatalog}: one terse line per allowed action
     * (category heading, action name, and its sub-action names or description).
     */
    public static String actionOverview(Map<String, Map<String, Set<String>>> allowed) {
        return actionOverviewOf(allowedActions(allowed));
    }

    /**
     * Categories appear in the map's iteration order; sub-action names take precedence over the
     * description, and a description's line breaks collapse to single spaces, so "Click\n   the
     * button " becomes "Click the button".
     */
    static String actionOverviewOf(Map<String, List<ExposableJosfAction>> byCategory) {
        final StringBuilder text = new StringBuilder();
        byCategory.forEach((category, actions) -> {
            text.append(category).append(":\n");
            for (ExposableJosfAction action : actions) {
                text.append("- ").append(action.name);
                if (action.subActions != null && !action.subActions.isEmpty()) {
                    text.append(" — sub-actions: ").append(String.join(", ",
                            action.subActions.stream().map(sub -> sub.name).toList()));
                } else if (action.description != null && !action.description.isBlank()) {
                    text.append(" — ").append(action.description.strip().replaceAll("\\s*\\n\\s*", " "));
                }
                text.append("\n");
            }
        });
        return text.toString();
    }

    /** Allowed actions by category, the shared filtering step of every catalogue variant. */
    private static Map<String, List<ExposableJosfAction>> allowedActions(Map<String, Map<String, Set<String>>> allowed) {
        // LinkedHashMap keeps categories in the order the action collection yields them.
        final Map<String, List<ExposableJosfAction>> filtered = new LinkedHashMap<>();
        TestActionTranslator.getActionCollection().forEach((category, actions) -> {
            final Map<String, Set<String>> byAction = allowed.get(category);
            // A category missing from the map is skipped whole; within a kept category, an action
            // missing from the inner map is dropped. For example, {"c": {"a": {"s1"}}} keeps
            // action a of category c with only sub-action s1, and {"c": {"a": {}}} keeps a with
            // all its sub-actions.
            if (byAction == null) return;
            final List<ExposableJosfAction> kept = new ArrayList<>();
            for (ExposableJosfAction action : actions) {
                final Set<String> subs = byAction.get(action.actionId);
                if (subs == null) continue;
                if (!subs.isEmpty() && action.subActions != null)
                    action.subActions.removeIf(sub -> !subs.contains(sub.subActionId));
                kept.add(action);
            }
            // Categories left with no actions are omitted, so no empty heading is rendered.
            if (!kept.isEmpty()) filtered.put(category, kept);
        });
        return filtered;
    }

    /**
     * Lines dropped from the rendered catalogue when they match exactly. Besides these,
     * icon, category and actionPack lines, the dataFieldOptions and objectFieldOptions blocks,
     * and description lines that have a sibling extendedDescription are dropped too.
     */
    private static final Set<String> STRIP_EXACT = Set.of("options[0]:", "extendedDescription: \"\"", "version: 2", "requiresLicence: false");

    private static String stripJToonDefaults(String jtoon) {
        // The limit of -1 keeps trailing empty strings, so trailing blank lines survive as
        // newlines.
        final String[] lines = jtoon.split("\n", -1);
        final StringBuilder result = new StringBuilder();
        // A value of -1 means no skip is in progress; otherwise it holds the indent of an options
        // header. With a header at indent 4, lines at indent 6 are dropped until a line at indent
        // 4 or less ends the skip and is processed normally.
        int skipChildrenBelowIndent = -1;
        for (int index = 0; index < lines.length; index++) {
            final String line = lines[index];
            if (line.isBlank()) {
                // Blank lines inside a skipped block are dropped as well.
                if (skipChildrenBelowIndent < 0) result.append('\n');
                continue;
            }
            final String stripped = line.stripLeading();
            // Indent is the count of leading whitespace characters.
            final int indent = line.length() - stripped.length();
            if (skipChildrenBelowIndent >= 0 && indent <= skipChildrenBelowIndent) skipChildrenBelowIndent = -1;
            if (skipChildrenBelowIndent >= 0) continue;
            final String trimmed = stripped.stripTrailing();
            // The header line itself is dropped, together with every deeper line beneath it.
            if (trimmed.equals("dataFieldOptions:") || trimmed.equals("objectFieldOptions:")) {
                skipChildrenBelowIndent = indent;
                continue;
            }
            if (STRIP_EXACT.contains(trimmed)
                    || trimmed.startsWith("icon: ")
                    || trimmed.startsWith("category: ")
                    || trimmed.startsWith("actionPack: ")) {
                continue;
            }
            // A description line is dropped when a non-empty extendedDescription sits at the same indent.
            if (trimmed.startsWith("description: ") && hasExtendedDescription(lines, index, indent)) continue;
            result.append(line).append('\n');
        }
        return result.toString();
    }

    /**
     * Whether a non-empty {@code extendedDescription:} line sits at the same indent as the line at
     * {@code index}, scanning backward and then forward until a shallower line is reached.
     */
    private static boolean hasExtendedDescription(String[] lines, int index, int indent) {
        // Scans backward and then forward among sibling lines, ignoring blank lines and stepping
        // over deeper nested lines, and stops each direction at the first shallower line. With "
        // description: x" next to "  extendedDescription: y", the result is true; with "
        // extendedDescription: \"\"", which is listed in STRIP_EXACT, it is false and the
        // description is kept.
        for (int step : new int[]{ -1, 1 }) {
            for (int i = index + step; i >= 0 && i < lines.length; i += step) {
                final String stripped = lines[i].stripLeading();
                if (stripped.isEmpty()) continue;
                final int lineIndent = lines[i].length() - stripped.length();
                if (lineIndent < indent) break;
                if (lineIndent > indent) continue; // nested value inside a sibling field — step over
                final String trimmed = stripped.stripTrailing();
                if (trimmed.startsWith("extendedDescription:") && !STRIP_EXACT.contains(trimmed)) return true;
            }
        }
        return false;
    }

    private String getJosfFunctions() {
        List<Method> functions = JosfFunctionsRoutes.getJosfFunctions();
        StringBuilder sb = new StringBuilder();
        for (Method method : functions) {
            JosfFunction annotation = method.getAnnotation(JosfFunction.class);
            if (method.isAnnotationPresent(Deprecated.class)) {
                continue;
            }
            sb.append("- ").append(annotation.name());
            if (!annotation.description().isEmpty()) {
                sb.append(" - ").append(annotation.description());
            }
            sb.append("\n");
        }
        return sb.toString();
    }

}
