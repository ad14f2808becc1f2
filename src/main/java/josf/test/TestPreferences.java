/*
 * Holds a project's preferences as public fields, mostly read and written whole by a JSON mapper.
 * The nested preference objects are created with the instance, so a fresh instance always has
 * non-null web and security settings.
 */
package josf.test;

/**
 * The preferences of a project (settings/settings.json), also the body that starts a test context.
 */
public class TestPreferences {
    public String baseUrl;
    public String activeEnvironmentId;
    public boolean continueOnError;
    public String licence;
    /**
     * Unlike the other fields, projectType is private and is reached only through its getter and
     * setter.
     */
    private ProjectType projectType;
    public WebAUTPreferences webAUTPreferences = new WebAUTPreferences();
    public SecuritySettings securitySettings = new SecuritySettings();

    public ProjectType getProjectType() {
        return projectType;
    }

    public void setProjectType(ProjectType projectType) {
        this.projectType = projectType;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public static class WebAUTPreferences {
        /** Reported with a run; the browser is Chrome. */
        public String browser = "chrome";
        public boolean downloadDrivers;
        public boolean headless;
    }

    public static class SecuritySettings {
        /**
         * Not initialised, so proxySettings stays null until it is set or read from JSON.
         */
        public ProxySettings proxySettings;
        public CertificateSettings certificateSettings = new CertificateSettings();
    }

    public static class CertificateSettings {
        public String storePath;
        public String storePassword;
    }
}
