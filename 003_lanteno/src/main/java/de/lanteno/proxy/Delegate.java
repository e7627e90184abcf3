/*
 * Annotation kept at runtime and placed on types; it carries an array of target classes that
 * reflection can read.
 */
package de.lanteno.proxy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Delegate {

    Class<?>[] targets();

}
