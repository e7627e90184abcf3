package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface that stands for a C function pointer type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionPointer
{
}
