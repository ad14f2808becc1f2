package josf.action.api;

import josf.action.BaseAction;
import josf.model.apiModelling.ApiObject;

/** An action on the latest API response of the context; its object is an {@link ApiObject}. */
public abstract class ApiAction extends BaseAction {
}
