/*
 * Holds one data sheet as a Lombok bean whose rows are VariableRunData entries, with generated
 * accessors, equality and toString.
 */
package josf.model.datadriven;

import lombok.Data;

/** A data sheet: named rows of key/value pairs; a data-sheet step puts one row's values in the buffers. */
@Data
public class DataDrivenStorage {
    private String id;
    private String title;
    private String description;
    /**
     * A new sheet starts with zero rows rather than a null array.
     */
    private VariableRunData[] variableRunDataList = new VariableRunData[0];
}
