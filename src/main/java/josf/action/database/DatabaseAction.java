package josf.action.database;

import josf.action.BaseAction;

/** An action on the context's query results or databases; its object is a {@link DatabaseObject}. */
public abstract class DatabaseAction extends BaseAction {
}
