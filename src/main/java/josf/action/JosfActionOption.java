/*
 * Declares the annotation for one option; its target list is empty, so it can only appear as a
 * value inside JosfAction or JosfSubAction.
 */
package josf.action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An option an action or sub action takes. {@link #type()} is Boolean, Integer or String;
 * {@link #initialValue()} is filled in by ActionParser when a step leaves the option unset (blank
 * means no default).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface JosfActionOption {
    String name();

    Class<?> type() default String.class;

    String description() default "";

    // Kept as a string whatever type() says.
    String initialValue() default "";
}
