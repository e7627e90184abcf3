/*
 * Meta-annotation that can only be placed on other annotation types, retained at runtime so
 * reflection can see it.
 */
package de.lanteno.inject2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Qualifier2 {}
