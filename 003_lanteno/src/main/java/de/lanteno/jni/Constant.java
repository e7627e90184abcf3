package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a native method that returns a C constant; value or expression gives the C expression when it differs from the method name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Constant
{
    String value() default "";

    String expression() default "";
}
