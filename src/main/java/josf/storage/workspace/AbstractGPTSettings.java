/*
 * Lombok getters and setters for id, platform and model name implement the interface methods for
 * every subclass.
 */
package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/**
 * The fields every LLM platform setting has.
 */
@Getter
@Setter
public abstract class AbstractGPTSettings implements AISettingsInterface {
    private String id;
    private String platform;
    private String modelName;
}
