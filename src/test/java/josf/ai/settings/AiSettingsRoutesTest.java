/*
 * Drives the AI settings routes over HTTP, each test on its own new project, together with the
 * route that creates a project's password-protected secret storage. Saving checks each setting's
 * platform. For platforms that carry an API key, saving needs that storage to exist first; the key
 * then goes into the storage under a name built from the setting id and is left out of both the
 * settings file and the reply. Reading reports the default setting id and the state of the key
 * store.
 */
package josf.ai.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.sellavik.receivePorts.security.SecretStorageRoutes;

import testsupport.RouteHarness;
import testsupport.TestProject;
import webApp.Starter;

/** Saving and reading a project's AI settings through the routes; keys go to the project's secret storage. */
public class AiSettingsRoutesTest {

    /**
     * One harness is shared by all tests and closed after the last one. Tests keep apart by each
     * creating its own project.
     */
    static RouteHarness http;

    @BeforeClass
    public static void start() throws Exception {
        // Starter.config is static, so it is reset to an empty object before the routes are
        // registered.
        Starter.config = new JsonObject();
        http = new RouteHarness(router -> {
            router.get("/api/ai-settings").blockingHandler(AiSettingsRoutes::read);
            router.put("/api/ai-settings").blockingHandler(AiSettingsRoutes::save);
            router.post("/api/security/secret").blockingHandler(SecretStorageRoutes::createStorage);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        http.close();
    }

    static HttpResponse<String> save(String project, JsonObject body) throws Exception {
        // The project is chosen by the project-id header, not by anything in the body.
        return http.send("PUT", "/api/ai-settings", body.encode(), "project-id", project);
    }

    static JsonObject setting(String id, String platform, String apiKey) {
        // The model name is built from the id, so id "a" gives "model-a".
        return new JsonObject().put("id", id).put("platform", platform).put("modelName", "model-" + id)
                .put("connectionString", "http://127.0.0.1:1").put("apiKey", apiKey);
    }

    @Test
    public void ollamaSettingIsSavedAndReadWithoutAKey() throws Exception {
        String project = TestProject.create("aiollama").id();
        HttpResponse<String> saved = save(project, new JsonObject().put("settings", new JsonArray()
                .add(setting("o", "local_ollama", null))));
        assertEquals(saved.body(), 200, saved.statusCode());
        JsonObject read = new JsonObject(http.send("GET", "/api/ai-settings", null, "project-id", project).body());
        // The body had no defaultId, and the only setting's id, "o", is reported as the default.
        assertEquals("o", read.getString("defaultId"));
        // A project that never created secret storage reports its key store as "none".
        assertEquals("none", read.getString("keystore"));
        JsonObject ollama = read.getJsonArray("settings").getJsonObject(0);
        assertEquals("local_ollama", ollama.getString("platform"));
        assertEquals("http://127.0.0.1:1", ollama.getString("connectionString"));
        assertFalse(ollama.getBoolean("needsKey"));
    }

    @Test
    public void azureKeysNeedAnOpenKeystoreAndStayOutOfTheFile() throws Exception {
        TestProject project = TestProject.create("aikeys");
        JsonObject body = new JsonObject().put("defaultId", "c").put("settings", new JsonArray()
                .add(setting("a", "azure_openai", "key-a")).add(setting("c", "azure_claude", " key-c ")));
        // This first save comes before any secret storage exists, so it is refused with 422.
        HttpResponse<String> refused = save(project.id(), body);
        assertEquals(422, refused.statusCode());
        assertTrue(refused.body(), new JsonObject(refused.body()).getString("error").startsWith("The project needs a password"));

        // Creating the storage with a password answers 201. The second save below then succeeds
        // with the store reported as "unlocked".
        assertEquals(201, http.send("POST", "/api/security/secret", "{\"password\":\"pw\"}", "project-id", project.id()).statusCode());
        HttpResponse<String> saved = save(project.id(), body);
        assertEquals(saved.body(), 200, saved.statusCode());
        // The save reply has the same shape as a read, so the stored state is checked on it
        // directly.
        JsonObject read = new JsonObject(saved.body());
        assertEquals("unlocked", read.getString("keystore"));
        assertEquals("c", read.getString("defaultId"));
        for (Object item : read.getJsonArray("settings")) {
            JsonObject setting = (JsonObject) item;
            // Each key-bearing setting reports that it needs a key and has one, while the key
            // value itself is absent from the reply.
            assertTrue(setting.getBoolean("needsKey") && setting.getBoolean("hasKey"));
            assertNull(setting.getValue("apiKey"));
        }
        // Both test keys start with "key-", so this one check shows neither key text reached the
        // saved settings file.
        assertFalse(Files.readString(project.location().resolve("settings/ai-settings.json")).contains("key-"));
        // The key for id "c" is stored under "__ai_c__" with its surrounding spaces trimmed: "
        // key-c " reads back as "key-c".
        assertEquals("key-c", SecretStorageRoutes.getIntegrationKey("__ai_c__", project.id()));
    }

    @Test
    public void unknownPlatformIsRefused() throws Exception {
        String project = TestProject.create("aiunknown").id();
        HttpResponse<String> refused = save(project, new JsonObject().put("settings", new JsonArray()
                .add(setting("g", "gemini", null))));
        // The error names the platform value that was refused and lists the accepted ones.
        assertEquals(422, refused.statusCode());
        assertEquals("Unknown AI platform 'gemini'; use claude, azure_claude, openai, azure_openai or local_ollama.",
                new JsonObject(refused.body()).getString("error"));
    }
}
