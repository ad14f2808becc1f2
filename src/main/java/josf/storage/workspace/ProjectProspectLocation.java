/*
 * Examines a candidate project directory once, in the constructor, and exposes the results through
 * Lombok getters. Checks run in order: a path inside the working directory, or one already
 * registered in the workspace, is invalid; an existing unwritable path is invalid. Otherwise the
 * directory counts as a JOSF directory when project.json parses, or when settings/settings.json
 * exists if project.json is absent, and only then is its licence checked. A path that does not
 * exist yet is still a valid location.
 */
package josf.storage.workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.util.ObjectMapper;

import lombok.Getter;

import nl.sellavik.models.licence.LicenceKeyModel;

@Getter
public class ProjectProspectLocation {
    private boolean exists;
    private Path absoluteLocation;
    private boolean isJosfDirectory;
    private boolean hasProjectFile;
    private ProjectInfo projectInfo;

    private boolean isValidLocation;
    private String invalidReason;

    private boolean hasValidLicence;

    /**
     * Leaves every flag false and every reference null.
     */
    public ProjectProspectLocation(){

    }

    public ProjectProspectLocation(Path projectLocation){
        this.absoluteLocation = projectLocation.toAbsolutePath();

        Path root = Paths.get("");
        WorkspaceController controller = new WorkspaceController();


        // Path.startsWith compares whole name elements: with the working directory at /opt/josf,
        // /opt/josf/projects/a is rejected but /opt/josfx is not.
        if(projectLocation.toAbsolutePath().startsWith(root.toAbsolutePath())){
            isValidLocation = false;
            invalidReason = String.format("The project cannot reside within the JOSF directory (%s)", root.toAbsolutePath());
        } else if (controller.read().exists(projectLocation)){
            isValidLocation = false;
            invalidReason = String.format("That location is already added as a project");
        }
        else {
            // Assumed valid here, then set back to false if the existing directory is not
            // writable.
            isValidLocation = true;
            if(Files.exists(projectLocation)){
                exists = true;
                if(!Files.isWritable(projectLocation)){
                    isValidLocation = false;
                    invalidReason = String.format("Unable to write to %s", projectLocation.toAbsolutePath());
                } else {
                    if(Files.exists(projectLocation.resolve("project.json"))){
                        hasProjectFile = true;
                        try {
                            // If project.json fails to parse, hasProjectFile stays true while
                            // isJosfDirectory is false, so no licence check follows.
                            projectInfo = ObjectMapper.getMapper().readValue(projectLocation.resolve("project.json").toFile(), ProjectInfo.class);
                            isJosfDirectory = true;
                        } catch (IOException e) {
                            isJosfDirectory = false;
                        }
                    } else {
                        // Without project.json, the settings file alone marks the directory as
                        // JOSF.
                        isJosfDirectory = Files.exists(Paths.get(projectLocation.toString(), "settings", "settings.json"));
                    }

                    if(isJosfDirectory){
                        LicenceKeyModel licenceKey = LicenceKeyModel.init(projectLocation.toAbsolutePath().toString());
                        // A null result from LicenceKeyModel.init counts as no valid licence.
                        hasValidLicence = licenceKey != null && licenceKey.isValid();

                    }

                }
            } else {
                // These assignments repeat the default false values.
                isJosfDirectory=false;
                hasProjectFile=false;
                exists=false;
            }
        }
    }

}
