package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The C header(s) that declare the native side of a class; value, header and file name them.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NativeHeader
{
    String[] value() default {};

    String header() default "";

    String file() default "";
}
