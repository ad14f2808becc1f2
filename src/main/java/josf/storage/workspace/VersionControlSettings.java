/*
 * Plain Lombok-accessed strings: the remote address, the login name and password, and the alias
 * and email address of the identity.
 */
package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/**
 * The remote repository of a project and the identity used for it, kept in the workspace file.
 */
@Getter
@Setter
public class VersionControlSettings {
    private String remoteUrl;
    private String username;
    private String password;
    private String alias;
    private String emailAddress;
}
