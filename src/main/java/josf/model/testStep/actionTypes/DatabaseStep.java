/*
 * Public fields naming a database and a query by id, plus the query's variables and its
 * QueryResult.
 */
package josf.model.testStep.actionTypes;

import java.util.List;

/** A database step: a stored query of a database configuration, and its result. */
public class DatabaseStep {
    public String databaseId;
    public String queryId;
    public List<Object> variables;
    public QueryResult queryResult;
}
