/*
 * Field annotation with no elements, kept at runtime and itself marked with Qualifier2, so
 * reflection can find it on fields.
 */
package de.lanteno.proxy;

import de.lanteno.inject2.Qualifier2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Qualifier2
public @interface FieldMarker {

}
