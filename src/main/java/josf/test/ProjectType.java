/*
 * A single-value enum; WEB_AUTOMATION is its only value.
 */
package josf.test;

/**
 * The kind of project, kept in the project's settings.
 */
public enum ProjectType {
    WEB_AUTOMATION
}
