package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The C type that a Java parameter, field or return value stands for.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NativeType
{
    String value() default "";

    String name() default "";
}
