/*
 * A Lombok bean grouping a page's element definitions and its named actions. Both lists start
 * empty, so a new model has neither.
 */
package josf.model.pageObjects;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A page object model: one page of the application, with its page objects (element locators) and page actions. */
@Data
public class PageObjectModel {
    private String id;
    private String title;
    private String description;
    private List<PageObject> objectList = new ArrayList<>();
    private List<PageAction> actionList = new ArrayList<>();
}
