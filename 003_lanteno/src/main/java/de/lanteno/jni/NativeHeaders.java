/*
 * Runtime-visible type annotation listing header names in a required string array; an empty array
 * still compiles.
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
public @interface NativeHeaders {

    String[] names();
}
