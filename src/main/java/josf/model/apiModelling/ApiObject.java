/*
 * Pairs one API response with a strategy that points into it; both fields are final, and Lombok
 * generates getResponse and getObjectStrategy.
 */
package josf.model.apiModelling;

import josf.action.TestObject;
import josf.model.apiModelling.components.ApiResponse;
import josf.object.strategy.WebObjectStrategy;

import lombok.Getter;

/** The object of an API action: the response to check and the strategy that points into it. */
@Getter
public class ApiObject extends TestObject {
    private final ApiResponse response;
    private final WebObjectStrategy objectStrategy;

    public ApiObject(ApiResponse response, WebObjectStrategy objectStrategy) {
        this.response = response;
        this.objectStrategy = objectStrategy;
    }
}
