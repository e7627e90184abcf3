/*
 * Runtime method annotation carrying two widths, size and size64, which fall back to 32 and 64
 * when a use site leaves them out.
 */
package de.lanteno.media.isom.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import de.lanteno.media.isom.TypeMarker;

@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
@TypeMarker
public @interface Width2 {
	int size() default 32;
	int size64() default 64;
}
