/*
 * Names a sheet by id and picks a row with RowSelectionType, narrowing the choice through
 * FilterOptions. usedVariables holds key/value pairs.
 */
package josf.model.testStep.actionTypes;

import josf.model.KeyValuePair;
import josf.model.datadriven.compare.ConditionalComparator;

/** A data sheet step: which row of which sheet is put into the buffers. */
public class DataSheetStep {
    public String dataSheetReferenceID;
    /**
     * Null until set, because no default selection is given.
     */
    public RowSelectionType rowSelectionType;
    public FilterOptions filterOptions;
    public KeyValuePair[] usedVariables;

    public enum RowSelectionType {
        RANDOM_ROW, ROW_BY_NAME, FILTERED_ROW
    }

    /** data: the row name (ROW_BY_NAME); condition: the column test (FILTERED_ROW). */
    public static class FilterOptions {
        public String data;
        public ConditionalComparator condition;
    }
}
