package josf.storage.workspace;

import io.vertx.core.json.Json;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.function.Consumer;

import josf.test.ProjectType;
import josf.test.ProxySettings;
import josf.test.TestPreferences;
import josf.util.AtomicFiles;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.vcs.git.GitController;

import nl.sellavik.receivePorts.JosfSettingsRoutes;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Reads and writes the workspace file. Every change is a read, modify and write done while holding
 * the workspace file lock. These methods nest that lock (addProject holds it while calling read,
 * and read may call create, which calls addProject), so the lock must let the thread that holds it
 * take it again.
 */
public class WorkspaceController {

    Path workspacePath;

    Logger logger = Logger.getLogger(WorkspaceController.class.getName());

    public WorkspaceController() {
        // The default file is josf-projects/workspace.json under the user's home folder.
        this(Paths.get(System.getProperty("user.home"))
                .resolve("josf-projects/workspace.json"));
    }

    WorkspaceController(Path workspacePath) {
        this.workspacePath = workspacePath;
    }

    /**
     * Writes the given model to the workspace file atomically under the workspace lock and keeps a backup copy
     * of what was written. If that fails, the previous file is kept untouched.
     */
    private void update(WorkspaceModel workspaceModel) {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            try {
                AtomicFiles.writeJson(workspacePath, workspaceModel);
                // The backup is written only after the main write succeeded, and from the bytes
                // now on disk. A failed save therefore leaves the last good backup in place.
                AtomicFiles.write(backupPath(), Files.readAllBytes(workspacePath));
            } catch (IOException e) {
                logger.error("Could not save the workspace file; the previous version is kept.", e);
            }
        }
    }

    public WorkspaceModel read() {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            // A missing file is replaced by a fresh workspace, which may also pick up a testcases
            // folder.
            if (!Files.exists(workspacePath)) {
                create();
            }
            try {
                return ObjectMapper.getMapper().readValue(workspacePath.toFile(), WorkspaceModel.class);
            } catch (IOException e) {
                // A parse failure never reaches the caller; recover always returns some model.
                return recover(e);
            }
        }
    }

    /**
     * The workspace file is broken: keep that broken file, work from a backup copy if there is one, or start
     * over with a fresh workspace as the very last resort.
     */
    private WorkspaceModel recover(IOException cause) {
        logger.error("The workspace file " + workspacePath + " cannot be read.", cause);

        if (Files.exists(workspacePath)) {
            // The suffix has second resolution. Two failures within the same second replace the
            // earlier kept copy.
            Path broken = workspacePath.resolveSibling(workspacePath.getFileName() + ".broken-" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            try {
                // If this move fails, the broken file stays at the workspace path and is
                // overwritten by a restore or by create below.
                Files.move(workspacePath, broken, StandardCopyOption.REPLACE_EXISTING);
                logger.warn("Kept the unreadable workspace file as " + broken);
            } catch (IOException e) {
                logger.error("Could not keep the unreadable workspace file as " + broken, e);
            }
        }

        Path backup = backupPath();
        if (Files.exists(backup)) {
            try {
                byte[] json = Files.readAllBytes(backup);
                // The backup is parsed before it is written back, so an unreadable backup never
                // replaces the workspace file.
                WorkspaceModel model = ObjectMapper.getMapper().readValue(json, WorkspaceModel.class);
                AtomicFiles.write(workspacePath, json);
                logger.warn("Restored the workspace file from " + backup);
                return model;
            } catch (IOException e) {
                logger.error("The backup of the workspace file cannot be read either: " + backup, e);
            }
        }

        // Nothing usable is left behind: start over with a fresh workspace, possibly migrating a testcases
        // folder. From here on the usual error handling applies.
        create();
        try {
            return ObjectMapper.getMapper().readValue(workspacePath.toFile(), WorkspaceModel.class);
        } catch (IOException e) {
            logger.error("Could not create a new workspace file; working without one.", e);
            // This model exists only in memory; nothing is written for it.
            return new WorkspaceModel();
        }
    }

    private Path backupPath() {
        // The backup sits next to the workspace file, for example workspace.json.bak.
        return workspacePath.resolveSibling(workspacePath.getFileName() + ".bak");
    }

    /**
     * The default location for newly created projects: the josf-projects folder inside the parent of the folder
     * that holds the workspace file.
     */
    public Path getDefaultProjectLocation() {
        // With the default file ~/josf-projects/workspace.json, this goes up to ~ and resolves
        // ~/josf-projects again. The workspace file must be at least two levels below the root, or
        // getParent returns null.
        return workspacePath.toAbsolutePath().getParent().getParent().resolve("josf-projects");
    }

    /**
     * Adds the given project model to the workspace. Will create the project initially based on the {@link ProjectType}.
     *
     * @param newModel the project model
     * @param type     the type of project to be created
     * @return the workspace controller for chaining
     */
    public WorkspaceController addProject(ProjectModel newModel, ProjectType type, ProxySettings proxySettings) {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            // A null type means a web automation project.
            if (type == null) {
                type = ProjectType.WEB_AUTOMATION;
            }
            try {
                if (newModel.getVersionControlSettings() != null) {
                    VersionControlSettings versionControlSettings = newModel.getVersionControlSettings();
                    GitController.cloneRemoteRepo(versionControlSettings.getRemoteUrl(), new File(newModel.getLocation()),
                            versionControlSettings.getUsername(), versionControlSettings.getPassword(), proxySettings);

                    // create a local branch for the current branch and check it out
                    try {
                        GitController controller = new GitController(newModel.getLocation(),
                                versionControlSettings.getAlias(),
                                versionControlSettings.getEmailAddress(),
                                versionControlSettings.getUsername(),
                                versionControlSettings.getPassword());
                        // A GitAPIException here is only logged; the cloned project is still
                        // added.
                        controller.createBranch(GitController.stripBranchName(controller.getCurrentBranch().getName()));
                        controller.checkoutBranch(controller.getCurrentBranch().getName(), true);
                    } catch (GitAPIException e) {
                        logger.error(e);
                    }
                }


                ProjectInfo newInfo = new ProjectInfo();
                TestPreferences settings = JosfSettingsRoutes.getSettings(newModel.getLocation());
                // A project type already present in the settings, for example from a cloned
                // repository, is kept.
                if (settings.getProjectType() == null) {
                    settings.setProjectType(type);
                }
                
                // Apply proxy settings to the project settings if provided
                if (proxySettings != null && proxySettings.isEnabled) {
                    settings.securitySettings.proxySettings = proxySettings;
                }
                
                JosfSettingsRoutes.update(newModel.getLocation(), settings);
                // Any existing project.json is replaced by a fresh ProjectInfo.
                Files.write(Paths.get(newModel.getLocation()).resolve("project.json"), Json.encode(newInfo).getBytes());

                // The project is added to the workspace only after all file steps succeeded. An
                // IOException above leaves the workspace unchanged, but the method still returns
                // this.
                WorkspaceModel model = this.read();
                // No duplicate check is done; adding the same project twice lists it twice.
                model.addProject(newModel);
                this.update(model);

            } catch (IOException e) {
                logger.error("Unable to create a new project file.", e);
            }
            return this;
        }
    }

    public WorkspaceController removeProject(String projectId) {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            WorkspaceModel model = this.read();
            // An unknown id changes nothing, but the file is still rewritten.
            model.removeProject(projectId);
            this.update(model);
            return this;
        }
    }

    /**
     * Applies the given change to the getting started entry of the workspace, creating the entry if missing.
     *
     * @return the resulting entry
     */
    public GettingStartedModel updateGettingStarted(Consumer<GettingStartedModel> change) {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            WorkspaceModel model = this.read();
            if (model.getGettingStarted() == null) {
                model.setGettingStarted(new GettingStartedModel());
            }
            // The change runs while the lock is held, and the returned entry is the one that was
            // saved.
            change.accept(model.getGettingStarted());
            this.update(model);
            return model.getGettingStarted();
        }
    }

    public WorkspaceController updateProjectSettings(ProjectModel project) {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            WorkspaceModel model = this.read();
            model.updateProjectSettings(project);
            this.update(model);
            return this;
        }
    }

    public WorkspaceController updateVersion(String newVersion) {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            WorkspaceModel model = this.read();
            // Write when the version changed or the backup is missing
            if (!Objects.equals(model.getVersion(), newVersion) || !Files.exists(backupPath())) {
                model.setVersion(newVersion);
                this.update(model);
            }
            return this;
        }
    }

    public boolean hasWorkspace() {
        // Only checks existence, without the lock and without parsing.
        return Files.exists(workspacePath);
    }

    /**
     * Overwrites any existing workspace file with an empty one, so its project list is lost.
     */
    public void create() {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            logger.info("Creating a new workspace file");
            try {
                WorkspaceModel workspaceModel = new WorkspaceModel();
                // This must be written before addProject, which reads the workspace; otherwise
                // read would find no file and call create again.
                AtomicFiles.writeString(workspacePath, io.vertx.core.json.Json.encodePrettily(workspaceModel));

                // if we have a testcases folder let's automatically add it as a new project
                if (legacyTestcasesDirectoryExist()) {
                    logger.info("Auto-adding existing /testcases folder as a new project");
                    ProjectModel legacyProject = new ProjectModel();
                    // The folder is testcases next to the working directory's parent. For a
                    // working directory /a/b it is /a/testcases, the same path
                    // legacyTestcasesDirectoryExist checks.
                    legacyProject.setLocation(Paths.get("").toAbsolutePath().getParent().resolve("testcases").toAbsolutePath().toString());
                    legacyProject.setName("Default JOSF project");
                    addProject(legacyProject, ProjectType.WEB_AUTOMATION, null);

                    // If we have a licence.key file, let's add it to the project
                    boolean hasLicenceKeyFile = Files.exists(Paths.get("licence.key"));
                    boolean hasLicenceSetting = JosfSettingsRoutes.getSettings(legacyProject.getLocation()).licence != null;
                    if (hasLicenceKeyFile && !hasLicenceSetting) {
                        logger.info("Licence.key file found. Adding the licence to the project settings");
                        TestPreferences settings = JosfSettingsRoutes.getSettings(legacyProject.getLocation());
                        String licence = new String(Files.readAllBytes(Paths.get("licence.key")));
                        settings.setLicence(licence);
                        JosfSettingsRoutes.update(legacyProject.getLocation(), settings);
                        logger.info("Licence added to the project settings.");
                    }

                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    private boolean legacyTestcasesDirectoryExist() {
        return Paths.get("").toAbsolutePath().getParent().resolve("testcases").toFile().exists();
    }

    public TelemetryModel getTelemetryModel() {
        WorkspaceModel model = this.read();
        return model.getTelemetry();
    }

    public void setTelemetryModel(TelemetryModel telemetryModel) {
        try (AtomicFiles.Held lock = AtomicFiles.lock(workspacePath)) {
            WorkspaceModel model = this.read();
            model.setTelemetry(telemetryModel);
            this.update(model);
        }
    }
}
