/*
 * Models an endpoint on a host; its headers are merged after the host's and before the request's.
 */
package josf.model.apiModelling;

import java.util.ArrayList;
import java.util.List;

import josf.model.KeyValuePair;
import josf.model.apiModelling.components.HttpMethod;

import lombok.Getter;
import lombok.Setter;

/** A path with a method on a host, e.g. GET /users/{id}. */
@Getter
@Setter
public class Resource {
    public String id;
    public String title;
    public String description;
    public String apiHostId;
    public String path;
    /**
     * When null, a SendableRequest keeps its GET default.
     */
    public HttpMethod method;
    public List<KeyValuePair> headers = new ArrayList<>();
}
