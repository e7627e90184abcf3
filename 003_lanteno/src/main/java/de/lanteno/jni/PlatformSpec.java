/*
 * Runtime annotation for types, methods and fields naming one required Platform plus a strict flag
 * that stays false unless set.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface PlatformSpec
{
    Platform platform();
    boolean strict() default false;
}
