/*
 * Turns HTTP requests into calls on the stored project-wide inputs and returns their JSON. Each
 * endpoint reads the project from the project-id header and passes a lambda to handle, which sends
 * the encoded result with the endpoint's success status. Any exception is mapped to an error body:
 * 404 for a missing template on read, 422 for input the stores reject (including a missing
 * header), 500 for anything else. Guardrail templates and PRA settings go to InputStore, step
 * templates to StepTemplates.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import josf.util.Logger;

/**
 * HTTP endpoints for the project-wide standard inputs: the PRA settings,
 * guardrail templates and step templates.
 *
 * Errors map to 404 (NotFound), 422 (IllegalArgumentException) and 500
 * (everything else).
 */
public final class InputRoutes {

  private static final Logger LOG = Logger.getLogger(InputRoutes.class);

  private InputRoutes() {
  }

  // --- PRA settings ---

  public static void readPra(RoutingContext rc) {
    // When no settings file exists yet, the built-in standard levels come back, marked with
    // standard true.
    handle(rc, 200, () -> InputStore.readPra(projectId(rc)).encode());
  }

  public static void updatePra(RoutingContext rc) {
    // The body goes unchanged to writePra, which checks that the default level is one of the
    // levels; the reply is the stored form, without the standard flag.
    handle(rc, 200, () -> InputStore.writePra(projectId(rc), rc.body().asJsonObject()).encode());
  }

  // --- Guardrail templates ---

  public static void listGuardrailTemplates(RoutingContext rc) {
    handle(rc, 200, () -> {
      JsonArray list = new JsonArray();
      // Only id, name and text are listed, with a missing text shown as an empty string; any other
      // stored fields, such as updatedAt, are left out.
      InputStore.guardrailTemplates(projectId(rc)).forEach(t -> list.add(new JsonObject()
          .put("id", t.getString("id"))
          .put("name", t.getString("name"))
          .put("text", t.getString("text", ""))));
      return list.encode();
    });
  }

  public static void createGuardrailTemplate(RoutingContext rc) {
    handle(rc, 201, () -> {
      JsonObject body = rc.body().asJsonObject();
      // A null id makes saveGuardrailTemplate create a new template; a missing or blank name ends
      // in 422.
      return InputStore.saveGuardrailTemplate(projectId(rc), null,
          body.getString("name"), body.getString("text")).encode();
    });
  }

  public static void readGuardrailTemplate(RoutingContext rc) {
    handle(rc, 200, () -> {
      JsonObject template = InputStore.guardrailTemplate(projectId(rc), rc.pathParam("id"));
      if (template == null) {
        // saveGuardrailTemplate rejects an id that contains "/" or "..", so such an id also ends
        // here as 404.
        throw new NotFound("Unknown guardrail template: " + rc.pathParam("id"));
      }
      return template.encode();
    });
  }

  public static void updateGuardrailTemplate(RoutingContext rc) {
    handle(rc, 200, () -> {
      JsonObject body = rc.body().asJsonObject();
      // Unlike a read, an unknown id here becomes 422, because saveGuardrailTemplate throws
      // IllegalArgumentException for it.
      return InputStore.saveGuardrailTemplate(projectId(rc), rc.pathParam("id"),
          body.getString("name"), body.getString("text")).encode();
    });
  }

  // --- Step templates ---

  public static void listStepTemplates(RoutingContext rc) {
    handle(rc, 200, () -> {
      // usedBy: the number of usages per template.
      Map<String, Integer> counts = StepTemplates.usageCounts(projectId(rc));
      JsonArray list = new JsonArray();
      // A template with no recorded usage gets usedBy 0 and is not left without the field; the
      // field is put onto the objects that list returns.
      StepTemplates.list(projectId(rc)).forEach(t -> list.add(
          t.put("usedBy", counts.getOrDefault(t.getString("id"), 0))));
      return list.encode();
    });
  }

  public static void createStepTemplate(RoutingContext rc) {
    handle(rc, 201, () -> {
      JsonObject body = rc.body().asJsonObject();
      // A null id means create, so the reply uses status 201.
      return StepTemplates.save(projectId(rc), null,
          body.getString("name"), body.getJsonArray("steps")).encode();
    });
  }

  public static void updateStepTemplate(RoutingContext rc) {
    handle(rc, 200, () -> {
      JsonObject body = rc.body().asJsonObject();
      return StepTemplates.save(projectId(rc), rc.pathParam("id"),
          body.getString("name"), body.getJsonArray("steps")).encode();
    });
  }

  public static void stepTemplateUsages(RoutingContext rc) {
    handle(rc, 200, () -> StepTemplates.usages(projectId(rc), rc.pathParam("id")).encode());
  }

  public static void deleteStepTemplate(RoutingContext rc) {
    handle(rc, 200, () -> {
      // asJsonObject can yield null when the request has no body; the null check below covers that
      // case.
      JsonObject body = rc.body().asJsonObject();
      // The optional copyAt list from the request body; no body means none.
      Set<String> copyAt = new HashSet<>();
      (body == null ? new JsonArray() : body.getJsonArray("copyAt", new JsonArray()))
          .forEach(p -> copyAt.add(String.valueOf(p)));
      // Each copyAt element is turned into its string form before it is passed on; the reply
      // reports how many places were changed.
      int changed = StepTemplates.delete(projectId(rc), rc.pathParam("id"), copyAt);
      return new JsonObject().put("deleted", rc.pathParam("id")).put("changed", changed).encode();
    });
  }

  public static void deleteGuardrailTemplate(RoutingContext rc) {
    handle(rc, 200, () -> {
      // An unknown id is thrown as IllegalArgumentException, so deleting it answers 422, not 404.
      InputStore.deleteGuardrailTemplate(projectId(rc), rc.pathParam("id"));
      return new JsonObject().put("deleted", rc.pathParam("id")).encode();
    });
  }

  // --- Plumbing ---

  private static void handle(RoutingContext rc, int okStatus, Handler handler) {
    // The success response is sent inside the try, so the success status is only used when the
    // handler returned normally. The catch order matters: Exception must come last, and only the
    // 500 case is logged.
    try {
      send(rc, okStatus, handler.handle());
    } catch (NotFound e) {
      send(rc, 404, error(e));
    } catch (IllegalArgumentException e) {
      send(rc, 422, error(e));
    } catch (Exception e) {
      LOG.error("Peripheral input request failed", e);
      send(rc, 500, error(e));
    }
  }

  private static String projectId(RoutingContext rc) {
    // This is called inside the handler lambdas, so a missing or blank header becomes an
    // IllegalArgumentException and a 422 reply, not an uncaught error.
    String projectId = rc.request().getHeader("project-id");
    if (projectId == null || projectId.isBlank()) {
      throw new IllegalArgumentException(
          "The project-id header is missing.");
    }
    return projectId;
  }

  private static String error(Exception e) {
    // An exception without a message is reported by its simple class name, for example
    // {"error":"IllegalStateException"}.
    return new JsonObject().put("error",
        e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).encode();
  }

  private static void send(RoutingContext rc, int status, String body) {
    // Every reply, error or not, is sent as UTF-8 JSON.
    rc.response().setStatusCode(status).putHeader("content-type", "application/json; charset=utf-8").end(body);
  }

  @FunctionalInterface
  private interface Handler {

    /**
     * Unlike Supplier, this lets the lambdas throw checked exceptions such as IOException, which
     * handle then maps to 500.
     */
    String handle() throws Exception;
  }

  /**
   * Private and unchecked, so only the lambdas in this class throw it, and handle turns it into
   * 404.
   */
  private static class NotFound extends RuntimeException {

    NotFound(String message) {
      super(message);
    }
  }
}
