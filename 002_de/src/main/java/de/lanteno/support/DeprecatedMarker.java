/*
 * Declares a deprecated javax.inject qualifier annotation, kept at runtime and allowed on fields
 * and parameters, that tells injected dependencies apart.
 */
package de.lanteno.support;

import javax.inject.Qualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.PARAMETER})
@Qualifier
public @interface DeprecatedMarker {
}
