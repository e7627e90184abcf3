package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Several C headers that the generated native code includes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Includes
{
    Include[] value() default {};

    Include[] headers() default {};
}
