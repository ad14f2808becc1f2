/*
 * Jackson reads the existing platform property to choose the class listed under that name. visible
 * = true also stores the name in the platform field after the type has been chosen. Unknown
 * properties are skipped instead of failing the read, so extra fields in stored settings do no
 * harm.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One LLM platform a project can use. The JSON property "platform" picks the settings class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "platform", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ClaudeGPTSettings.class, name = "claude"),
    @JsonSubTypes.Type(value = AzureClaudeGPTSettings.class, name = "azure_claude"),
    @JsonSubTypes.Type(value = OpenAIGPTSettings.class, name = "openai"),
    @JsonSubTypes.Type(value = AzureOpenAIGPTSettings.class, name = "azure_openai"),
    @JsonSubTypes.Type(value = OllamaGPTSettings.class, name = "local_ollama")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public interface AISettingsInterface {

    String getId();

    String getPlatform();

    String getModelName();
}
