package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a native method that returns the value of a C constant or global symbol; value gives the C expression when it differs from the method name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NativeConstant
{
    String value() default "";
}
