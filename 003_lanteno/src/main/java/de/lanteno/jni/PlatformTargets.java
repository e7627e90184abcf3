/*
 * Container for repeated PlatformTarget annotations: the compiler fills value when the annotation
 * repeats, while targets is a separate array that can only be set explicitly.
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
public @interface PlatformTargets
{
    PlatformTarget[] value() default {};

    PlatformTarget[] targets() default {};
}
