package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The fixed element count of a C array field, given as a number or a C constant.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ArraySize
{
    String value();
}
