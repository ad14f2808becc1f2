/*
 * Pairs the generated steps with a page title; Lombok @Data supplies its accessors.
 */
package josf.ai.FormFiller;

import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Data;

/**
 * The steps that fill the scanned form, and the title of its page.
 */
@Data
public class FormFillerResult {
    private List<TestStep> steps;
    private String title;
}
