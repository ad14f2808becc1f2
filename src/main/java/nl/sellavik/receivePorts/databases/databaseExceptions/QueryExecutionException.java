/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package nl.sellavik.receivePorts.databases.databaseExceptions;

/** A query that the database refused or failed to run. */
public class QueryExecutionException extends Exception {
    public QueryExecutionException(String message) {
        super(message);
    }
}
