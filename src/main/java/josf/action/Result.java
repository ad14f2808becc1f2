/*
 * Holds an action's outcome; Lombok's @Data supplies the getters, setters, equals, hashCode and
 * toString.
 */
package josf.action;

import lombok.Data;

/** The outcome of an action: its status and message. */
@Data
public class Result {
    private Status status = Status.UNDEFINED;
    private String message = "";

    public Result() {
    }

    public Result(Status status, String message) {
        this.status = status;
        this.message = message;
    }
}
