/*
 * Models an API host whose headers SendableRequest.create merges first, so a resource or request
 * header with the same key, ignoring case, replaces the host's header.
 */
package josf.model.apiModelling;

import java.util.ArrayList;
import java.util.List;

import josf.model.KeyValuePair;
import josf.model.apiModelling.components.Authorization;

import lombok.Getter;
import lombok.Setter;

/**
 * An API host: the base URL (may hold ${buffers}) with headers and authorization shared by its
 * resources. rawDefinition and definitionUrl hold an API definition as it was given.
 */
@Getter
@Setter
public class Host {
    public String id;
    public String title;
    public String description;
    public String url;
    public List<KeyValuePair> headers = new ArrayList<>();
    /**
     * Used only when the request has no authorization of its own.
     */
    public Authorization authorization;
    public String rawDefinition;
    public String definitionUrl;
}
