/*
 * Kinds of streamed response piece: text, reasoning, usage, errors, tools, status, completion.
 */
package josf.ai.gpt.models;

public enum ResponseChunkType {
    CHUNK,
    REASONING,
    USAGE,
    ERROR,
    DONE,
    TOOL_CALL,
    TOOL_RESULT,
    STATUS
}
