/*
 * A Lombok bean for one page element with its identity, locators and match index.
 */
package josf.model.pageObjects;

import java.util.ArrayList;
import java.util.List;

import josf.model.testStep.TestObject;

import lombok.Data;

/** One element of a page: its locators (several are combined) and the 1-based index of the match to use. */
@Data
public class PageObject {
    private String id;
    private String title;
    private String description;
    /**
     * Held as text, so callers must parse it; the default selects the first match.
     */
    private String index = "1";
    private List<TestObject> testObjects = new ArrayList<>();
}
