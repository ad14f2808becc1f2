/*
 * Adds only a connection string to the shared fields. toString prints just that field as well,
 * because Lombok's ToString omits superclass fields unless callSuper is set.
 */
package josf.storage.workspace;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A local Ollama server; it takes no API key. Equality compares only connectionString, not the
 * AbstractGPTSettings fields.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
@Getter
@Setter
public class OllamaGPTSettings extends AbstractGPTSettings {
    private String connectionString;
}
