package de.lanteno.media.isom.attr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Width in bits that a box field takes in the file; bitsV0 and bitsV1 give the widths for box
 * versions 0 and 1 where they differ.
 */
@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Bits {
    int value() default 0;

    int bits() default 0;

    int bitsV0() default 0;

    int bitsV1() default 0;
}
