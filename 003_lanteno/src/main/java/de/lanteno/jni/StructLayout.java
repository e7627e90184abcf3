package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Whether the binding generator emits field accessors from the C struct layout.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface StructLayout
{
    boolean value() default true;
}
