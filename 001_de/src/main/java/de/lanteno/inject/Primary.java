/*
 * Runtime marker for fields and parameters. Its MarkerAnnotation makes Provider2 inject the
 * annotated member, while Key ignores it because it carries no @Qualifier.
 */
package de.lanteno.inject;

import de.lanteno.mixins.MarkerAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@MarkerAnnotation
public @interface Primary {
}
