/*
 * Lets the chat model load an instruction prompt by type. The prompt is built with
 * PrePromptBuilder and stored in the shared ChatContext, so the state lives in the context, not in
 * the tool. An unknown type comes back as a JSON error field instead of an exception.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.prompt.PrePromptBuilder;

/**
 * Loads the instructions for one kind of automation into the chat: from the next round on they are
 * sent with every request, after the history.
 */
public class LoadInstructionsTool implements GPTTool {

    private final ChatContext context;

    public LoadInstructionsTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "load_instructions";
    }

    @Override
    public String getDescription() {
        return "Load the detailed instructions for a kind of automation before you build its steps: "
            + "'ui' for web page (form) automation, 'api_clt' for API automation. "
            + "The instructions apply from your next step on; load each kind once per chat.";
    }

    @Override
    public JsonObject getInputSchema() {
        // The enum and the required list tell the model that type must be ui or api_clt.
        return new JsonObject().put("type", "object")
            .put("properties", new JsonObject().put("type", new JsonObject().put("type", "string")
                .put("enum", new JsonArray().add("ui").add("api_clt"))
                .put("description", "ui: web page automation; api_clt: API automation")))
            .put("required", new JsonArray().add("type"));
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // A missing type becomes the empty string and goes through the same check as any other
        // value.
        String type = input.getString("type", "");
        String prompt = new PrePromptBuilder(context).buildConstraintPrompt(type);
        if (prompt.isEmpty()) {
            return new JsonObject().put("error", "No instructions for type '" + type + "'; use ui or api_clt.");
        }
        // The list is created on first use, because the context may hold null.
        if (context.getLoadedConstraintPrompts() == null) {
            context.setLoadedConstraintPrompts(new ArrayList<>());
        }
        // Compared by prompt text, so loading the same type twice leaves one copy.
        if (!context.getLoadedConstraintPrompts().contains(prompt)) {
            context.getLoadedConstraintPrompts().add(prompt);
        }
        return new JsonObject().put("status", "ok").put("loaded", type);
    }
}
