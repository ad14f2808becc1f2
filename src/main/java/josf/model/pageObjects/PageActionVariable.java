/*
 * A Lombok bean of an id, the buffer name and the value assigned to that buffer.
 */
package josf.model.pageObjects;

import lombok.Data;

/** An input of a page action (also of API requests and queries): set as buffer {@code name} before the steps run. */
@Data
public class PageActionVariable {
    private String id;
    private String name;
    private String value;
}
