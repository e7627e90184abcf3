/*
 * Deprecated runtime marker annotation for fields and parameters; it has no attributes, so only
 * its presence carries meaning.
 */
package de.lanteno.inject2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Injected {
}
