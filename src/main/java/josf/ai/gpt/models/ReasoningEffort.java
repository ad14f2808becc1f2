/*
 * Three reasoning effort levels, ordered from none through low to high.
 */
package josf.ai.gpt.models;

public enum ReasoningEffort {
    NONE,
    LOW,
    HIGH
}
