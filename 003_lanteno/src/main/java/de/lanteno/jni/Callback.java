package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface whose single method native code calls back into.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Callback
{
}
