package nl.sellavik.test.data.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static method of a {@link FunctionSet} as a function usable in test data as
 * {@code ${name(arguments)}}. The arguments are strings; a first parameter of type TestContext
 * gets the running context and is not an argument.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JosfFunction {
    String name();

    String description() default "";
}
