/*
 * Each route hands a body-producing lambda to handle, which sends the returned JSON string with
 * status 200, or 201 for template creation, and maps exceptions to 403, 404, 422 or 500. Every
 * route reads the project from the project-id header. Storage goes through ActionSetStore and
 * expansion through ActionSetResolver. Routes that need the catalogue rebuild it from the
 * installed actions on each request, so previews and resolutions match what is installed right
 * now.
 */
package josf.peripheral.actionset;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import josf.util.Logger;

/**
 * REST handlers for the action set registry.
 */
public final class ActionSetRoutes {

    private static final Logger LOG = Logger.getLogger(ActionSetRoutes.class);

    private ActionSetRoutes() {
    }

    /** The installed catalogue: categories with actions and their sub-actions. */
    public static void catalog(RoutingContext rc) {
        // describe returns a copy, and the catalogue is built anew here anyway, so the encoded
        // list always ends with the synthetic Models category.
        handle(rc, () -> ActionCatalog.installed().describe().encode());
    }

    /** The project preferences. */
    public static void readPreferences(RoutingContext rc) {
        handle(rc, () -> {
            JsonObject preferences = ActionSetStore.readPreferences(projectId(rc));
            return new JsonObject().put("preferences", preferences).encode();
        });
    }

    /**
     * Store the preferences (a whole container, see {@link ActionSetStore}); a
     * container with a {@code templateRef} follows that template, one with a
     * {@code selection} uses it, and one with neither follows the built-in default.
     */
    public static void updatePreferences(RoutingContext rc) {
        handle(rc, () -> {
            String projectId = projectId(rc);
            JsonObject preferences = rc.body().asJsonObject();
            // An empty or JSON-null body gives null preferences, which the store writes as "no
            // preferences yet", so the project follows the built-in default again.
            String ref = preferences == null ? null : preferences.getString("templateRef");
            // A reference is checked before anything is written; built-in ids pass only if the
            // classpath index loaded them.
            if (ref != null && ActionSetStore.template(projectId, ref) == null) {
                throw new IllegalArgumentException("Unknown action set template: " + ref);
            }
            ActionSetStore.writePreferences(projectId, preferences);
            return new JsonObject().put("preferences", preferences).encode();
        });
    }

    /** All templates: built-in first, then own ones. */
    public static void listTemplates(RoutingContext rc) {
        handle(rc, () -> {
            String projectId = projectId(rc);
            JsonArray list = new JsonArray();
            for (JsonObject template : ActionSetStore.templates(projectId)) {
                JsonObject references = ActionSetStore.references(projectId, template.getString("id"));
                // The counts are put straight onto the listed objects; templates hands out copies
                // of built-ins and freshly parsed own files, so the store's built-in map stays
                // unchanged.
                list.add(template
                        .put("referenceCount", references.getInteger("count"))
                        .put("usedByPreferences", references.getBoolean("preferences")));
            }
            return list.encode();
        });
    }

    public static void createTemplate(RoutingContext rc) {
        handle(rc, 201, () -> {
            JsonObject body = rc.body().asJsonObject();
            return ActionSetStore.createTemplate(projectId(rc),
                    body.getString("name"), body.getJsonObject("selection")).encode();
        });
    }

    public static void readTemplate(RoutingContext rc) {
        handle(rc, () -> {
            String projectId = projectId(rc);
            // An id that would resolve outside the templates folder yields null from the store and
            // so ends here as a 404.
            JsonObject template = ActionSetStore.template(projectId, rc.pathParam("id"));
            if (template == null) {
                throw new NotFound("Unknown action set template: " + rc.pathParam("id"));
            }
            // Dry-run against the installed actions: which parts would fall away?
            EffectiveActionSet preview = ActionSetResolver.expand(
                    template.getJsonObject("selection"), ActionCatalog.installed(), new JsonObject());
            return template.put("warnings", new JsonArray(preview.warnings())).encode();
        });
    }

    public static void updateTemplate(RoutingContext rc) {
        handle(rc, () -> {
            JsonObject body = rc.body().asJsonObject();
            // A built-in id gives 403, while an unknown own id is an IllegalArgumentException and
            // so a 422 rather than a 404.
            return ActionSetStore.updateTemplate(projectId(rc), rc.pathParam("id"),
                    body.getString("name"), body.getJsonObject("selection")).encode();
        });
    }

    public static void deleteTemplate(RoutingContext rc) {
        handle(rc, () -> {
            // The store first clears matching test-case choices and inlines the selection into
            // preferences that pointed here; only then is the file removed.
            ActionSetStore.deleteTemplate(projectId(rc), rc.pathParam("id"));
            return new JsonObject().put("deleted", rc.pathParam("id")).encode();
        });
    }

    public static void references(RoutingContext rc) {
        // An id no one points to, known or not, gives count 0 and preferences false.
        handle(rc, () -> ActionSetStore.references(projectId(rc), rc.pathParam("id")).encode());
    }

    /**
     * Resolve an {@code actionSet} choice of a test case — the body is the
     * choice itself, or empty for "follow the project preferences".
     */
    public static void resolve(RoutingContext rc) {
        handle(rc, () -> {
            String body = rc.body().asString();
            // A blank body or the literal null means no choice, which resolves through the project
            // preferences.
            JsonObject choice = body == null || body.isBlank() || "null".equals(body.strip())
                    ? null
                    : new JsonObject(body);
            return ActionSetResolver.resolve(projectId(rc), choice, ActionCatalog.installed())
                    .toJson().encode();
        });
    }

    // ── Plumbing: one place for the status codes ──

    @FunctionalInterface
    private interface Handler {
        String handle() throws Exception;
    }

    private static void handle(RoutingContext rc, Handler handler) {
        handle(rc, 200, handler);
    }

    private static void handle(RoutingContext rc, int okStatus, Handler handler) {
        try {
            send(rc, okStatus, handler.handle());
        } catch (ActionSetStore.BuiltInTemplateException e) {
            // This catch must precede the IllegalArgumentException one because
            // BuiltInTemplateException extends it; otherwise built-in edits would fall into the
            // 422 branch.
            send(rc, 403, error(e));
        } catch (NotFound e) {
            send(rc, 404, error(e));
        } catch (IllegalArgumentException e) {
            send(rc, 422, error(e));
        } catch (Exception e) {
            // Only unexpected failures are logged; the mapped client errors above are not.
            LOG.error("Action set request failed", e);
            send(rc, 500, error(e));
        }
    }

    private static String projectId(RoutingContext rc) {
        String projectId = rc.request().getHeader("project-id");
        if (projectId == null || projectId.isBlank()) {
            // A missing or blank header thus answers 422 on every route.
            throw new IllegalArgumentException("The project-id header is missing.");
        }
        return projectId;
    }

    private static String error(Exception e) {
        // Without a message the class name stands in, e.g. a bare NullPointerException sends
        // {"error":"NullPointerException"}.
        return new JsonObject().put("error",
                e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).encode();
    }

    private static void send(RoutingContext rc, int status, String body) {
        rc.response().setStatusCode(status)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(body);
    }

    /** A resource that does not exist (404). */
    private static class NotFound extends RuntimeException {
        /**
         * NotFound is unchecked so a lambda can throw it; handle maps it to 404.
         */
        NotFound(String message) {
            super(message);
        }
    }
}
