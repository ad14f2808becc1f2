package testsupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.WorkspaceController;
import josf.test.TestContext;

import webApp.Starter;

/** A project in a fresh folder under user.home, added to the workspace there as the program adds one. */
public record TestProject(String id, Path location) {

    public static TestProject create(String name) throws Exception {
        ProjectModel project = new ProjectModel();
        project.setName(name);
        project.setLocation(Files.createTempDirectory(Files.createDirectories(Paths.get(System.getProperty("user.home"))), name).toString());
        new WorkspaceController().addProject(project, null, null);
        return new TestProject(project.getId(), Paths.get(project.getLocation()));
    }

    /** A new test context of the project (null: of none), kept in Starter.contextMap as the routes find it. */
    public static TestContext context(String projectId) {
        TestContext context = TestContext.init(null);
        context.setProjectId(projectId);
        Starter.contextMap.put(context.getId(), context);
        return context;
    }
}
