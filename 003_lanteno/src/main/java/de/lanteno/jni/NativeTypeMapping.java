/*
 * Runtime type annotation with a required name and an optional array of raw Class objects that is
 * empty by default.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativeTypeMapping {

    String name();
    Class[] types() default {};
}
