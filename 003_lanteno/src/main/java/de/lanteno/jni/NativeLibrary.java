package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the native library that a class binds to. Library loads its aliases, dependencies and classes, given as project:lib, before it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NativeLibrary
{
    String name() default "";

    String value() default "";

    String[] aliases() default {};

    String[] dependencies() default {};

    String[] classes() default {};
}
