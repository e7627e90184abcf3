/*
 * Tags an accessor method with a property key string and an AccessLevel. Runtime retention lets
 * code read the key and level of each tagged method back through reflection.
 */
package de.lanteno.arriraw.header;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CameraProperty {
  String key();
  AccessLevel level();
}
