/*
 * Repeatable runtime type annotation pairing a required name with a Platform, which is Any if
 * omitted; repeated uses are gathered into PlatformTargets.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(PlatformTargets.class)
public @interface PlatformTarget
{
    String name();
    Platform platform() default Platform.Any;
}
