package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The C header of a framework binding; file and value name it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Header
{
    String value() default "";

    String file() default "";
}
