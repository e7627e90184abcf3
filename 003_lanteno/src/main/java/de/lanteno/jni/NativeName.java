/*
 * Runtime-visible annotation for methods and parameters holding two optional strings, name and
 * value, with the same shape as NativeAlias.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface NativeName
{
    String name() default "";

    String value() default "";
}
