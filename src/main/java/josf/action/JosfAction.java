/*
 * Declares the annotation an action pack puts on each action class; it is kept at run time so the
 * classes and their catalogue entries can be read by reflection.
 */
package josf.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action class of an action pack. {@link #actionId()} is what a step names in
 * webAction.actionId; the other elements describe the action for the catalogue (GET /api/action
 * and the AI prompts).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JosfAction {
    String actionId();

    String name();

    String description() default "";

    String extendedDescription() default "";

    String category();

    String icon() default "";

    String actionPack() default "";

    /**
     * An action that does not set this counts as version 2.
     */
    int version() default 2;

    boolean requiresLicence() default false;

    JosfSubAction[] subActions() default {};

    JosfActionOption[] options() default {};
}
