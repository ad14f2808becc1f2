/*
 * A Lombok bean for one comparison, with public fields; the operator defaults to EQUALS when none
 * is given.
 */
package josf.model.datadriven.compare;

import lombok.Data;

/** A condition {@code first <comparatorType> second}; a data-sheet filter names a column as first and a value as second. */
@Data
public class ConditionalComparator {
    public String first;
    public String second;
    public ComparatorType comparatorType = ComparatorType.EQUALS;
}
