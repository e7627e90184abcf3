package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a native method whose C side is written by hand, not generated.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomNative
{
}
