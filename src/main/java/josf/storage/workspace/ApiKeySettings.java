package josf.storage.workspace;

/**
 * Settings die een API-key bevatten.
 */
public interface ApiKeySettings {

    /**
     * Lets code handle the API key of each provider's settings alike.
     */
    String getApiKey();

    void setApiKey(String apiKey);
}
