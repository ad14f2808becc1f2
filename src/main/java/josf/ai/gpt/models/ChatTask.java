/*
 * Enumerates the kinds of chat request; the prompt builder picks a distinct system prompt for
 * every constant.
 */
package josf.ai.gpt.models;

public enum ChatTask {
    CHAT,
    DESCRIBE_TESTCASE,
    DESCRIBE_API_REQUEST,
    DESCRIBE_TEST_ERROR,
    HELP_DOCUMENTATION,
    SUMMARIZE_CONVERSATION,
    CONFIGURATION_INTRODUCTION,
    PERIPHERAL_EXECUTION,
    GRILL_ME,
    MARKING_LESSON,
    TICKET_RECIPE,
    APPLICATION_INTRO,
    ADVISOR
}
