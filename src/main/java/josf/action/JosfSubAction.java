/*
 * Declares the annotation for a sub action; its empty target list means it can only appear as a
 * value inside JosfAction.subActions.
 */
package josf.action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A sub action of a {@link JosfAction}, with the options (and their initial values) it takes. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface JosfSubAction {
    String subActionId();

    String name();

    String description() default "";

    JosfActionOption[] options() default {};
}
