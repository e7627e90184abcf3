package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The C type of a parameter or return value, used by the native code generator.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface CType
{
    String value() default "";

    String type() default "";
}
