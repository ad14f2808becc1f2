/*
 * Checks that WorkspaceController.read recovers from an unparsable workspace file. It sets the
 * broken text aside in a workspace.json.broken-… file next to it and restores the file from
 * workspace.json.bak. It then returns a model that still holds the project added before the
 * damage.
 */
package josf.storage.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkspaceControllerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void brokenWorkspaceFileIsKeptAndRestoredFromBackup() throws Exception {
        // The home and josf-projects folders don't exist yet; by the time the test overwrites the
        // file, adding the project has created them.
        Path file = temp.getRoot().toPath().resolve("home/josf-projects/workspace.json");
        WorkspaceController controller = new WorkspaceController(file);
        ProjectModel project = new ProjectModel();
        project.setName("Kept");
        project.setLocation(temp.newFolder("project").getAbsolutePath());
        // Saving a project gives the workspace valid content before it is damaged below.
        controller.addProject(project, null, null);

        Files.writeString(file, "{ not json");
        WorkspaceModel model = controller.read();

        assertEquals("Kept", model.getProject(project.getId()).getName());
        // After recovery the workspace file holds exactly the backup's content.
        assertEquals(Files.readString(file.resolveSibling("workspace.json.bak")), Files.readString(file));
        File[] broken = file.getParent().toFile().listFiles((dir, name) -> name.startsWith("workspace.json.broken-"));
        assertEquals(1, broken.length);
        assertEquals("{ not json", Files.readString(broken[0].toPath()));
        // A second read finds a valid file again and still lists the project.
        assertTrue(controller.read().getProjects().stream().anyMatch(p -> p.getId().equals(project.getId())));
    }
}
