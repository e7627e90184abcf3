package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a native method that returns the size of the C struct of its class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SizeOf
{
}
