/*
 * Runtime-visible type annotation with one boolean switch, enabled, which is true unless a class
 * sets it otherwise.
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
public @interface NativeAutoLoad
{
    boolean enabled() default true;
}
