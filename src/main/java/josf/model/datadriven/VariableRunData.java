/*
 * A Lombok bean for one sheet row: a name, an activity flag and the row's column values as
 * key/value pairs.
 */
package josf.model.datadriven;

import josf.model.KeyValuePair;

import lombok.Data;

/** One row of a data sheet. A row without the flag counts as active. */
@Data
public class VariableRunData {
    private String name;
    private boolean active = true;
    /**
     * A new row has no columns rather than a null array.
     */
    private KeyValuePair[] data = new KeyValuePair[0];
}
