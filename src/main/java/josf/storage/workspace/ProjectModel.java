/*
 * Describes a project by id, name, directory and version-control settings, while its description
 * lives in a README file inside that directory rather than in a field. getLocation turns the
 * stored path into an absolute one, and both description accessors use it to find the README,
 * matching the file name case-insensitively. The Jackson annotations keep exists out of JSON and
 * expose the description through its getter.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

import org.hashids.Hashids;

public class ProjectModel {
    /**
     * The id is the creation time in milliseconds encoded with Hashids, so two models built in the
     * same millisecond get the same id.
     */
    @Getter
    private String id = new Hashids("project", 3, "acefghkopqrstxy123456789").encode(System.currentTimeMillis());
    @Getter
    @Setter
    private String name;
    @Setter
    private String location;
    @Setter
    @Getter
    private VersionControlSettings versionControlSettings;
    @JsonIgnore
    @Setter
    private boolean exists;

    public String version;

    /**
     * A relative location resolves against the working directory; a null location makes Paths.get
     * throw.
     */
    public String getLocation(){
        return Paths.get(location).toAbsolutePath().toString();
    }

    /**
     * Only the presence of this keystore file is checked, not its contents.
     */
    public boolean isProtected(){
        return Paths.get(location,"security", "__STORAGE.jks").toFile().exists();
    }

    @JsonIgnore
    public void setDescription(String description){
        // A null description is written as an empty file.
        if(description == null){
            description = "";
        }
        File dir = Paths.get(getLocation()).toFile();
        // listFiles returns null when the directory is missing or unreadable, which falls through
        // to creating README.md.
        File[] files = dir.listFiles();
        File readmeFile = null;
        if (files != null) {
            for (File f : files) {
                // Matching any casing reuses an existing Readme.md instead of creating a second
                // README file.
                if (f.getName().equalsIgnoreCase("readme.md")) {
                    readmeFile = f;
                    break;
                }
            }
        }
        // Als het bestand niet bestaat, maak README.md aan
        if (readmeFile == null) {
            readmeFile = Paths.get(getLocation(), "README.md").toFile();
        }
        try {
            // writeString replaces the whole file; write errors are printed and not rethrown.
            Files.writeString(readmeFile.toPath(), description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JsonProperty
    public String getDescription() {
        File dir = Paths.get(getLocation()).toFile();
        File[] files = dir.listFiles();
        File readmeFile = null;
        if (files != null) {
            for (File f : files) {
                if (f.getName().equalsIgnoreCase("readme.md")) {
                    readmeFile = f;
                    break;
                }
            }
        }

        // Als er een readme.md is, lees de inhoud
        if (readmeFile != null) {
            try {
                // A failed read yields an empty string, just like a missing README.
                return new String(java.nio.file.Files.readAllBytes(readmeFile.toPath()));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

}
