/*
 * A Lombok bean holding a page action's identity, its ordered steps and its input variables. Both
 * lists start empty rather than null.
 */
package josf.model.pageObjects;

import java.util.ArrayList;
import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Data;

/** A named sequence of steps on a page, run as one step through a pageActionReference; its variables are its inputs. */
@Data
public class PageAction {
    private String id;
    private String title;
    private String description;
    private List<TestStep> steps = new ArrayList<>();
    private List<PageActionVariable> variableList = new ArrayList<>();
}
