package josf.ai.gpt.models;

/**
 * Which prompt a peripheral execution runs: the orchestrator prompt or the subagent prompt.
 */
public enum PeripheralRole {
    /**
     * Any value other than SUBAGENT, including null, selects the orchestrator prompt.
     */
    ORCHESTRATOR,
    SUBAGENT
}
