/*
 * Stores a connection string and API key alongside the fields inherited from AbstractGPTSettings.
 */
package josf.storage.workspace;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash use only the two fields declared here, not inherited ones.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
@Getter
@Setter
public class AzureClaudeGPTSettings extends AbstractGPTSettings implements ApiKeySettings {
    private String connectionString;
    private String apiKey;

}
