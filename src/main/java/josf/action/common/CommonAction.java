package josf.action.common;

import josf.action.BaseAction;

/** An action that needs no application (buffers, values); its object is a {@link CommonObject}. */
public abstract class CommonAction extends BaseAction {
}
