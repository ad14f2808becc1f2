/*
 * Gives web actions typed access to their object and browser; the step's object must be a
 * WebObject or the cast fails.
 */
package josf.action.web;

import josf.action.BaseAction;

/** An action on a browser page; its object is a {@link WebObject}. */
public abstract class WebAction extends BaseAction {

    public WebObject getWebObject() {
        return (WebObject) getObject();
    }

    public WebAUT getWebAUT() {
        return getWebObject().getWebAUT();
    }
}
