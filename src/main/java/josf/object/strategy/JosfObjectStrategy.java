/*
 * Retained at runtime and allowed only on types, so ActionPack can find marked strategy classes by
 * scanning. Strategies without aliases get an empty array.
 */
package josf.object.strategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a location strategy class of an action pack: {@link #by()} is the name a locator starts
 * with ({@code by=value}), {@link #aliases()} other names for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JosfObjectStrategy {
    String by();

    String[] aliases() default {};
}
