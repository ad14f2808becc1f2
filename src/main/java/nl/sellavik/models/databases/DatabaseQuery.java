/*
 * Describes one stored query of a database configuration, with Lombok-generated accessors and a
 * no-argument constructor for mappers.
 */
package nl.sellavik.models.databases;

import java.util.ArrayList;
import java.util.List;

import josf.model.pageObjects.PageActionVariable;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A stored query of a database configuration; the execution string may hold ${buffers}. */
@Data
@NoArgsConstructor
public class DatabaseQuery {
    private String queryId;
    private String title;
    private String description;
    private String executionString;
    /**
     * Starts empty, and the four-argument constructor leaves it that way.
     */
    private List<PageActionVariable> queryVariableList = new ArrayList<>();

    public DatabaseQuery(String queryId, String title, String description, String executionString) {
        this.queryId = queryId;
        this.title = title;
        this.description = description;
        this.executionString = executionString;
    }
}
