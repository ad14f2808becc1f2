/*
 * Builds the tools and the context text for a conversation about the application under test, both
 * backed by glossary.md through ProjectKnowledgeTool. contextSection reads the stored glossary,
 * renders its description and terms as plain lines, and caps the text at GLOSSARY_LIMIT
 * characters. The two nested GPTTool classes write a description or a batch of terms. Their
 * failures go back to the model as JSON objects with an "error" key rather than as exceptions.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.ProjectKnowledgeTool;
import josf.util.Logger;

/**
 * The tools and the context section of the conversation about the application
 * under test.
 */
public final class ApplicationIntro {

  private static final Logger LOG = Logger.getLogger(ApplicationIntro.class);

  /**
   * The most characters of the glossary that go into the context; the rest is cut off.
   */
  static final int GLOSSARY_LIMIT = 8000;

  private ApplicationIntro() {
  }

  /**
   * The tools of the conversation about the application.
   *
   * @param context the conversation
   * @return the tools
   */
  public static List<GPTTool> tools(ChatContext context) {
    // List.of gives a fixed list, so every conversation is offered these same three tools in this
    // order.
    return List.of(new SetApplicationDescription(), new PutGlossaryTerms(), new ProjectKnowledgeTool(true));
  }

  /**
   * What is written down so far, for the context of the conversation.
   *
   * @param context the conversation
   * @return the context appendix
   */
  public static String contextSection(ChatContext context) {
    String glossary;
    try {
      JsonObject current = ProjectKnowledgeTool.readGlossary(context.getProjectId());
      StringBuilder text = new StringBuilder();
      String description = current.getString("description", "");
      text.append("Description: ").append(description.isBlank() ? "(none yet)" : description).append("\n");
      JsonArray terms = current.getJsonArray("terms", new JsonArray());
      // When terms exist, the "Terms:" line stays bare and each term follows on its own "- term:
      // definition" line.
      text.append("Terms: ").append(terms.isEmpty() ? "(none yet)" : "").append("\n");
      for (Object item : terms) {
        // An item that is not a JSON object throws ClassCastException here, which the catch below
        // turns into the placeholder for the whole section.
        JsonObject term = (JsonObject) item;
        text.append("- ").append(term.getString("term")).append(": ")
          .append(term.getString("definition")).append("\n");
      }
      // The cut counts characters of the rendered text, not whole terms. For example, 8,200
      // characters become the first 8,000 plus "…", and the cut may fall inside a definition.
      glossary = text.length() > GLOSSARY_LIMIT ? text.substring(0, GLOSSARY_LIMIT) + "…" : text.toString();
    } catch (Exception e) {
      // Any failure still leaves a section with the same heading, so the conversation goes on
      // without the glossary.
      LOG.warn("The glossary could not be read for the conversation about the application", e);
      glossary = "(glossary.md could not be read)";
    }
    return "## glossary.md now\n" + glossary;
  }

  /**
   * Writes the description of the application under test into glossary.md.
   */
  static final class SetApplicationDescription implements GPTTool {

    @Override
    public String getName() {
      return "set_application_description";
    }

    @Override
    public String getDescription() {
      return "Write the description of the application under test at the opening of glossary.md, "
        + "replacing the one that is there. In English, two to four sentences: what the application "
        + "is, for whom, and its main flows. No test data, no URLs, no secrets. The tester sees it at "
        + "once and can edit it.";
    }

    @Override
    public JsonObject getInputSchema() {
      return new JsonObject("""
          {
            "type": "object", "additionalProperties": false, "required": ["description"],
            "properties": {
              "description": { "type": "string", "minLength": 1, "maxLength": 1200,
                "description": "In English: what the application is, for whom, and its main flows." }
            }
          }
          """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
      // An IllegalArgumentException message is handed to the model as it is. Any other failure is
      // logged and replaced by a fixed message, so its details stay in the log.
      try {
        ProjectKnowledgeTool.putGlossaryDescription(projectId, input.getString("description"));
        return new JsonObject().put("result", "written");
      } catch (IllegalArgumentException e) {
        return new JsonObject().put("error", e.getMessage());
      } catch (Exception e) {
        LOG.error("The description of the application could not be written", e);
        return new JsonObject().put("error", "glossary.md could not be written.");
      }
    }
  }

  /**
   * Writes terms of the application into glossary.md.
   */
  static final class PutGlossaryTerms implements GPTTool {

    @Override
    public String getName() {
      return "put_glossary_terms";
    }

    @Override
    public String getDescription() {
      return "Write terms of the application to glossary.md: user roles and domain concepts the tester "
        + "named. A term that is already there gets the new definition. The tester sees them at once and "
        + "can remove one.";
    }

    @Override
    public JsonObject getInputSchema() {
      return new JsonObject("""
          {
            "type": "object", "additionalProperties": false, "required": ["terms"],
            "properties": {
              "terms": {
                "type": "array", "minItems": 1, "maxItems": 10,
                "items": {
                  "type": "object", "additionalProperties": false, "required": ["term", "definition"],
                  "properties": {
                    "term": { "type": "string", "minLength": 1, "maxLength": 80,
                      "description": "The term as the application uses it." },
                    "definition": { "type": "string", "minLength": 1, "maxLength": 600,
                      "description": "In English: what it is in this application, in one or two sentences. No test data." },
                    "avoid": { "type": "array", "maxItems": 10, "items": { "type": "string", "minLength": 1 },
                      "description": "Other words for the same thing that should not be used." }
                  }
                }
              }
            }
          }
          """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
      List<String> written = new ArrayList<>();
      List<String> seen = new ArrayList<>();
      // A missing "terms" array means no iterations, and the answer is {"written": []}.
      for (Object item : input.getJsonArray("terms", new JsonArray())) {
        // Items are checked one by one while writing. An invalid item after valid ones returns the
        // error after those earlier terms are already stored, and this answer carries no "written"
        // list.
        if (!(item instanceof JsonObject term) || term.getString("term", "").isBlank()
          || term.getString("definition", "").isBlank()) {
          return new JsonObject().put("error", "Each term is an object with a term and a definition.");
        }
        // Duplicates are matched after strip and lower-casing. "Role" and " role " both give
        // "role", so only the first definition in the batch is stored.
        String key = term.getString("term").strip().toLowerCase(Locale.ROOT);
        if (seen.contains(key)) {
          continue;
        }
        seen.add(key);
        List<String> avoid = new ArrayList<>();
        // String.valueOf turns non-string entries into text, so a number 5 becomes "5".
        term.getJsonArray("avoid", new JsonArray()).forEach(word -> avoid.add(String.valueOf(word)));
        try {
          ProjectKnowledgeTool.putGlossaryTerm(projectId, term.getString("term"),
            term.getString("definition"), avoid);
          // The reported name is stripped, while the unstripped term was passed to
          // putGlossaryTerm.
          written.add(term.getString("term").strip());
        } catch (Exception e) {
          LOG.error("A glossary term could not be written", e);
          // The first storage failure stops the batch. The answer lists the terms stored before
          // it, so the caller can see which ones took effect.
          return new JsonObject().put("error", "glossary.md could not be written.")
            .put("written", new JsonArray(written));
        }
      }
      return new JsonObject().put("written", new JsonArray(written));
    }
  }
}
