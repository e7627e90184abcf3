package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A C header that the generated native code includes; value and header both name it, platform limits it to one platform.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Include
{
    String value() default "";

    String header() default "";

    Platform platform() default Platform.Any;
}
