/*
 * Holds the workspace's telemetry, version, getting started entry and ordered project list, and
 * reads or writes each project's project.json in its location folder. Lookups match by id and take
 * the first hit; getProject and updateProjectVersion throw IllegalArgumentException for an unknown
 * id, while updateProjectSettings and removeProject then change nothing.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.Optional;

import josf.util.Logger;
import josf.util.ObjectMapper;

import lombok.Getter;
import lombok.Setter;

import nl.sellavik.receivePorts.VersionRoutes;

@Getter
public class WorkspaceModel {
    @Setter
    private TelemetryModel telemetry;

    @Setter
    private String version;

    /** The getting started entry for this workspace; {@code null} until it is first set. */
    @Setter
    private GettingStartedModel gettingStarted;

    /**
     * Jackson can read and write this list through the annotation even though it has no setter; it
     * starts empty, so a fresh model has no projects.
     */
    @JsonProperty
    private LinkedList<ProjectModel> projects = new LinkedList<>();

    private static Logger logger = Logger.getLogger("Workspace model");

    /**
     * Jackson builds models through this constructor, so a file without a version keeps the
     * implemented version, while a version in the file replaces it.
     */
    WorkspaceModel() {
        this.version = VersionRoutes.getImplementedVersion();
    }

    public ProjectModel getProject(String projectId) {
        Optional<ProjectModel> first = this.projects.stream().filter(project -> project.getId().equals(projectId)).findFirst();
        if (first.isPresent()) {
            ProjectModel found = first.get();

            // Read the project file and set the version
            File projectFile = Paths.get(found.getLocation(), "project.json").toFile();
            if (projectFile.exists()) {
                try {
                    ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectFile, ProjectInfo.class);
                    found.version = projectInfo.getProjectVersion();
                } catch (IOException e) {
                    logger.error("Error reading project file to hashmap", e);
                }
            }

            return found;
        }
        throw new IllegalArgumentException("Project with ID `" + projectId + "` is not present in this workspace.");
    }

    public ProjectModel updateProjectVersion(String projectId) {
        Optional<ProjectModel> first = this.projects.stream().filter(project -> project.getId().equals(projectId)).findFirst();
        if (first.isPresent()) {
            ProjectModel found = first.get();

            // Write the implemented version into the project file
            File projectFile = Paths.get(found.getLocation(), "project.json").toFile();
            if (projectFile.exists()) {
                try {
                    ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectFile, ProjectInfo.class);
                    // The implemented version is written even when it is unchanged; without a
                    // project.json nothing is written, but the project is still returned.
                    String newVersion = VersionRoutes.getImplementedVersion();
                    projectInfo.setProjectVersion(newVersion);
                    ObjectMapper.getMapper().writeValue(projectFile, projectInfo);
                } catch (IOException e) {
                    logger.error("Error updating project file with new version", e);
                }
            }
            return found;
        }
        throw new IllegalArgumentException("Project with ID `" + projectId + "` is not present in this workspace.");
    }

    public WorkspaceModel addProject(ProjectModel model) {
        // New projects go to the head and ids are not checked, so adding a second project with id
        // "a" keeps both, and later lookups of "a" find the newer one.
        this.projects.addFirst(model);

        return this;
    }

    WorkspaceModel updateProjectSettings(ProjectModel model) {
        // Only name and version control settings are copied; project.json is looked up under the
        // argument's location and rewritten through the mapper, and any failure leaves it as it
        // was.
        this.projects.stream().filter(project -> project.getId().equals(model.getId())).findFirst().ifPresent(project -> {
            project.setName(model.getName());
            project.setVersionControlSettings(model.getVersionControlSettings());

            File projectInfoFile = Paths.get(model.getLocation(), "project.json").toFile();
            if (projectInfoFile.exists()) {
                try {
                    ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectInfoFile, ProjectInfo.class);
                    ObjectMapper.getMapper().writeValue(projectInfoFile, projectInfo);
                } catch (Exception e) {
                    // The project file cannot be read or written; it is left as it is.
                }
            }
        });
        return this;
    }

    public WorkspaceModel removeProject(String projectId) {
        // Only the first project with the id is removed, so a duplicate id stays listed once more.
        this.projects.stream().filter(project -> project.getId().equals(projectId)).findFirst().ifPresent(projectModel -> this.projects.remove(projectModel));

        return this;
    }

    public boolean exists(Path path) {
        // Paths are compared as strings without resolving to absolute form, so a relative and an
        // absolute path to the same folder do not match.
        return this.projects.stream().anyMatch(project -> Paths.get(project.getLocation()).toString().equals(path.toString()));
    }
}
