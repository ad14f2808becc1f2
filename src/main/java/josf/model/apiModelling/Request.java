/*
 * Models one saved call of a resource, linked by apiResourceId; SendableRequest.create takes its
 * parameters, body and headers, and its headers override those of the host and the resource.
 */
package josf.model.apiModelling;

import java.util.ArrayList;
import java.util.List;

import josf.model.KeyValuePair;
import josf.model.apiModelling.components.Authorization;
import josf.model.apiModelling.components.RequestPostCondition;
import josf.model.pageObjects.PageActionVariable;

import lombok.Getter;
import lombok.Setter;

/**
 * A concrete call of a resource: parameter values, headers, body, an optional attachment file
 * (in the project's file-repository, sent as the body), and post-condition steps.
 */
@Getter
@Setter
public class Request {
    public String id;
    public String title;
    public String description;
    public String apiResourceId;
    public List<KeyValuePair> pathParameters = new ArrayList<>();
    public List<KeyValuePair> queryParameters = new ArrayList<>();
    public List<KeyValuePair> headers = new ArrayList<>();
    public String body;
    /**
     * A file name; create turns it into a path under the project's file-repository folder, and an
     * empty name attaches nothing.
     */
    public String attachment;
    /**
     * When set, this replaces the host's authorization.
     */
    public Authorization authorization;
    public RequestPostCondition postCondition;
    public List<PageActionVariable> variableList = new ArrayList<>();
}
