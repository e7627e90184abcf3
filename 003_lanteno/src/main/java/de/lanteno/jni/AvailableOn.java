/*
 * Runtime-visible field annotation holding one required MacOsVersion, which reflection can read
 * from annotated fields.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AvailableOn
{
    MacOsVersion version();
}
