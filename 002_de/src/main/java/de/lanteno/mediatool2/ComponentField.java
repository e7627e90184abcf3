/*
 * Runtime-retained field marker. InjectingProvider binds each field carrying it, or Inject, into
 * its per-call container by the field's type.
 */
package de.lanteno.mediatool2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ComponentField {
}
