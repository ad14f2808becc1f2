/*
 * One Lombok-accessed field. Its default comes from VersionRoutes at construction, so a file
 * lacking the field keeps the running version.
 */
package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

import nl.sellavik.receivePorts.VersionRoutes;

/**
 * JSON form of a project's project.json. A new project is stamped with the running application's version.
 */
@Getter
@Setter
public class ProjectInfo {
    private String projectVersion = VersionRoutes.getImplementedVersion();
}
