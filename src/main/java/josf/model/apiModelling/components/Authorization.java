/*
 * Holds the credentials for one of four authorization schemes; which fields matter depends on the
 * type string, which starts as "NONE".
 */
package josf.model.apiModelling.components;

import lombok.Getter;
import lombok.Setter;

/**
 * How a request authenticates: type NONE, BASIC (username/password), BEARER (token) or
 * API_KEY (header `key` with `value`). Set on a host or request, or overridden by an API step.
 */
@Getter
@Setter
public class Authorization {
    public String type = "NONE";
    public String username;
    public String password;
    public String token;
    public String key;
    public String value;
}
