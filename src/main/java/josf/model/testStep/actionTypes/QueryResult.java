/*
 * A plain holder with public fields. The no-argument constructor leaves response and result null
 * and the time at zero; the other constructor fills all three at once.
 */
package josf.model.testStep.actionTypes;

import josf.action.Result;

/** The outcome of a query: rows as JSON text (null when none), result and time taken. */
public class QueryResult {
    public String response;
    public Result result;
    public long executionTimeMs;

    public QueryResult() {
    }

    public QueryResult(String response, Result result, long executionTimeMs) {
        this.response = response;
        this.result = result;
        this.executionTimeMs = executionTimeMs;
    }
}
