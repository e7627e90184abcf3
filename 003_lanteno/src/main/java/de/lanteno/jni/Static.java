package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a native method that is bound to a static C function of the struct's header.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Static
{
}
