/*
 * Runtime marker for fields and parameters; Annotations.hasIgnoredMarker detects it, and
 * MixinDescriptor passes that flag into each injection point it builds.
 */
package de.lanteno.mixins;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
/**
 * Marks a field or parameter as ignored.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
public @interface Ignored {
}
