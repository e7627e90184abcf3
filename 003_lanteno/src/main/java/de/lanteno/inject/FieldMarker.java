/*
 * Deprecated marker annotation with no members, kept at runtime for fields and parameters and
 * meta-annotated with Qualifier2.
 */
package de.lanteno.inject;

import de.lanteno.inject2.Qualifier2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Qualifier2
public @interface FieldMarker {
}
