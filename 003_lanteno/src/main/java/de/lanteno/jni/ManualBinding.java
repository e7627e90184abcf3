package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a native method that the binding generator leaves to hand-written C code.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ManualBinding
{
}
