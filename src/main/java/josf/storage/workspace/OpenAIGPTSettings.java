/*
 * Adds an API key to AbstractGPTSettings; Lombok's generated accessors implement ApiKeySettings.
 */
package josf.storage.workspace;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality ignores inherited fields and compares only apiKey.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
@Getter
@Setter
public class OpenAIGPTSettings extends AbstractGPTSettings implements ApiKeySettings {
    private String apiKey;
}
