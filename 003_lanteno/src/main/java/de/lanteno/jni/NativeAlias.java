/*
 * Runtime-visible annotation for methods and parameters with two optional string members, name and
 * value, so either may be omitted.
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
public @interface NativeAlias
{
    String name() default "";

    String value() default "";
}
