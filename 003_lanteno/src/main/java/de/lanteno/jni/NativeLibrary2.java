/*
 * Runtime type annotation with a required name and an optional aliases array; because it is
 * @Inherited, getAnnotation also finds it on subclasses of an annotated class.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies some metadata about native libraries.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativeLibrary2
{
    String name();

    String[] aliases() default {};
}
