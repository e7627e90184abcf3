/*
 * Runtime-retained annotation with one required string, allowed on both methods and parameters and
 * readable through reflection.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD})
public @interface Labeled {
    String value();
}
