/*
 * Each handler creates a fresh WorkspaceController, makes one read or change, and answers through
 * send. The changing calls chain .read() so the answer shows the workspace after the change. send
 * encodes a JsonObject directly and any other object through ObjectMapper, and switches to a 500
 * answer when encoding fails. fail logs the error and sends a 422 answer whose message is prefixed
 * with what was being attempted.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Paths;

import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.ProjectProspectLocation;
import josf.storage.workspace.WorkspaceController;
import josf.storage.workspace.WorkspaceModel;
import josf.test.ProjectType;
import josf.test.ProxySettings;
import josf.util.Logger;
import josf.util.ObjectMapper;

/**
 * The workspace: its projects, and where new projects go.
 */
public class WorkspaceRoutes {

    private static final Logger LOG = Logger.getLogger(WorkspaceRoutes.class);

    /** GET /api/workspace: the workspace file. */
    public static void read(RoutingContext routingContext) {
        send(routingContext, 200, new WorkspaceController().read());
    }

    /** GET /api/workspace/project-default-location: {location}. */
    public static void getDefaultProjectLocation(RoutingContext routingContext) {
        String location = new WorkspaceController().getDefaultProjectLocation().toString();
        send(routingContext, 200, new JsonObject().put("location", location));
    }

    /** GET /api/workspace/project/:path: whether the (URL-encoded) folder can become a project, and what is there. */
    public static void getProjectProspectInformation(RoutingContext routingContext) {
        String path = routingContext.pathParam("path");
        // A relative path is resolved against the server's working directory and then normalized.
        // For example, projects/../shop with working directory /home/u becomes /home/u/shop.
        send(routingContext, 200, new ProjectProspectLocation(Paths.get(path).toAbsolutePath().normalize()));
    }

    /**
     * POST /api/workspace/project: body {name, location, versionControlSettings?, projectType?, proxySettings?}.
     * Answers 201 with the added project, or 422 when it could not be added.
     */
    public static void createProject(RoutingContext routingContext) {
        try {
            JsonObject body = routingContext.body().asJsonObject();
            // The whole body is mapped onto the project model. projectType and proxySettings are
            // read from it separately.
            ProjectModel project = ObjectMapper.getMapper().readValue(body.encode(), ProjectModel.class);
            // valueOf needs the exact constant name and throws IllegalArgumentException for any
            // other value, which ends in a 422 answer.
            ProjectType type = body.getString("projectType") == null ? null : ProjectType.valueOf(body.getString("projectType"));
            JsonObject proxy = body.getJsonObject("proxySettings");
            // The proxy object is encoded again to text so the same mapper can turn it into
            // ProxySettings.
            ProxySettings proxySettings = proxy == null ? null : ObjectMapper.getMapper().readValue(proxy.encode(), ProxySettings.class);

            // The workspace is read again after the add, so the answer shows the project as it was
            // stored.
            WorkspaceModel workspace = new WorkspaceController().addProject(project, type, proxySettings).read();
            send(routingContext, 201, workspace.getProject(project.getId()));
        } catch (IllegalArgumentException | IOException e) {
            fail(routingContext, "Unable to create the project", e);
        }
    }

    /** PUT /api/workspace/project: body is the project; its name and version control settings are stored. */
    public static void updateProjectName(RoutingContext routingContext) {
        try {
            ProjectModel project = ObjectMapper.getMapper().readValue(routingContext.body().asString(), ProjectModel.class);
            WorkspaceModel workspace = new WorkspaceController().updateProjectSettings(project).read();
            send(routingContext, 200, workspace.getProject(project.getId()));
        } catch (IllegalArgumentException | IOException e) {
            fail(routingContext, "Unable to update the project", e);
        }
    }

    /** PATCH /api/workspace/project/:id: stamps the running version into the project's project.json. */
    public static void updateProjectVersion(RoutingContext routingContext) {
        String projectId = routingContext.pathParam("id");
        try {
            // Only IllegalArgumentException is caught here, because this path does no mapping that
            // could throw an IOException.
            WorkspaceModel workspace = new WorkspaceController().read();
            workspace.updateProjectVersion(projectId);
            send(routingContext, 200, workspace.getProject(projectId));
        } catch (IllegalArgumentException e) {
            fail(routingContext, "Unable to update the project version", e);
        }
    }

    /** DELETE /api/workspace/project/:id: removes the project from the workspace; its files stay. */
    public static void deleteProject(RoutingContext routingContext) {
        // The answer is the whole workspace read after the removal, not the removed project.
        send(routingContext, 200, new WorkspaceController().removeProject(routingContext.pathParam("id")).read());
    }

    /** PUT /api/workspace/project/description: body {description}; writes the README.md of the project in the project-id header. */
    public static void setProjectDescription(RoutingContext routingContext) {
        try {
            // The project is looked up by the project-id header, and the answer is that project
            // after its description has changed.
            ProjectModel project = new WorkspaceController().read().getProject(routingContext.request().getHeader("project-id"));
            project.setDescription(routingContext.body().asJsonObject().getString("description"));
            send(routingContext, 200, project);
        } catch (IllegalArgumentException e) {
            fail(routingContext, "Unable to set the project description", e);
        }
    }

    private static void fail(RoutingContext routingContext, String message, Exception e) {
        LOG.error(message, e);
        // For example: "Unable to create the project: <exception message>".
        send(routingContext, 422, new JsonObject().put("error", message + ": " + e.getMessage()));
    }

    private static void send(RoutingContext routingContext, int statusCode, Object body) {
        String json;
        try {
            // JsonObject values are encoded directly; any other value, such as a workspace or
            // project model, goes through ObjectMapper.
            json = body instanceof JsonObject jsonObject ? jsonObject.encode() : ObjectMapper.getMapper().writeValueAsString(body);
        } catch (IOException e) {
            LOG.error("Unable to encode the answer", e);
            // When the answer cannot be encoded, the status becomes 500 whatever status the caller
            // asked for, 201 included.
            statusCode = 500;
            json = new JsonObject().put("error", e.getMessage()).encode();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(json);
    }
}
