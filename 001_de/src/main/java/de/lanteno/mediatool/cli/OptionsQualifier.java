/*
 * Marker for fields, kept at runtime so the injector can see it by reflection; the command classes
 * put it on their injected options fields.
 */
package de.lanteno.mediatool.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Inherited
@SuppressWarnings("javadoc")
public @interface OptionsQualifier {
}
