/*
 * Public fields for the proxy address and login. @JsonProperty fixes the enable flag's JSON name
 * to "isEnabled".
 */
package josf.test;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The proxy the browser and the version control go through.
 */
public class ProxySettings {
    @JsonProperty("isEnabled")
    public boolean isEnabled;
    public String host;
    public int port;
    public String username;
    public String password;
}
