/*
 * Every post-condition starts with an empty step array and failOnError false.
 */
package josf.model.base;

import josf.model.testStep.TestStep;

import lombok.Data;

/** Steps run after a test case; with failOnError a failure among them fails the test case. */
@Data
public class PostCondition {
    public boolean failOnError;
    public TestStep[] steps = new TestStep[0];
}
