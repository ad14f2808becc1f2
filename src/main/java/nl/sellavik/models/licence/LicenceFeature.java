package nl.sellavik.models.licence;

/**
 * A single feature available to the user, as returned by the licence service.
 *
 * @param id          the identifier
 * @param techName    the technical name
 * @param displayName the human-readable name
 */
public record LicenceFeature(String id, String techName, String displayName) {
}
