/*
 * Checks that the platform field of a settings JSON picks both the concrete AISettingsInterface
 * class the shared mapper builds and the chat engine class that AIRoutes.createGPT makes from it.
 * It then checks that writing the setting and reading it back keeps its platform and model name,
 * for each of five platform keys.
 */
package josf.storage.workspace;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import josf.ai.gpt.ClaudeGPT;
import josf.ai.gpt.OllamaGPT;
import josf.ai.gpt.OpenAIGPT;

import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.AIRoutes;

import org.junit.Test;

public class AISettingsInterfaceTest {

    @Test
    public void platformPicksTheSettingsClassAndSurvivesARoundTrip() throws Exception {
        // Each platform key maps to a pair: the expected settings class first, the expected engine
        // class second; several platform keys share one engine class.
        Map<String, List<Class<?>>> platforms = Map.of("claude", List.of(ClaudeGPTSettings.class, ClaudeGPT.class),
            "azure_claude", List.of(AzureClaudeGPTSettings.class, ClaudeGPT.class),
            "openai", List.of(OpenAIGPTSettings.class, OpenAIGPT.class),
            "azure_openai", List.of(AzureOpenAIGPTSettings.class, OpenAIGPT.class),
            "local_ollama", List.of(OllamaGPTSettings.class, OllamaGPT.class));
        for (Map.Entry<String, List<Class<?>>> platform : platforms.entrySet()) {
            // needsKey/hasKey are what the settings description adds; a UI sends them back.
            String json = "{\"id\":\"a\",\"platform\":\"" + platform.getKey()
                + "\",\"modelName\":\"m\",\"connectionString\":\"http://127.0.0.1:1\",\"apiKey\":\"k\",\"needsKey\":true}";
            AISettingsInterface setting = ObjectMapper.getMapper().readValue(json, AISettingsInterface.class);
            assertEquals(platform.getValue().get(0), setting.getClass());
            // The platform also picks the chat engine; openai and claude use the SDKs' own addresses.
            assertEquals(platform.getValue().get(1), AIRoutes.createGPT(setting, null).getClass());
            // The round trip must land on the same platform, since the platform field is what
            // chooses the class when the JSON is read back.
            String written = ObjectMapper.getMapper().writeValueAsString(setting);
            AISettingsInterface again = ObjectMapper.getMapper().readValue(written, AISettingsInterface.class);
            assertEquals(platform.getKey(), again.getPlatform());
            assertEquals("m", again.getModelName());
        }
    }
}
