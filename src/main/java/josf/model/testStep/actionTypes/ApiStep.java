/*
 * Public fields: requestId names the stored request, and overrideAuth and variables adjust it.
 * sentRequest, hasBeenSent and response record what was actually sent and received.
 */
package josf.model.testStep.actionTypes;

import java.util.List;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Authorization;

/** An API step: the stored request to send, and what was sent and received. */
public class ApiStep {
    public String requestId;
    /**
     * A plain flag that defaults to false.
     */
    public boolean reuseAuthentication;
    public Authorization overrideAuth;
    public List<Object> variables;
    public String userDescription;
    public SendableRequest sentRequest;
    public boolean hasBeenSent;
    public ApiResponse response;
}
