/*
 * Runtime-retained annotation for classes and interfaces, carrying an enabled flag that defaults
 * to true when omitted.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface Binding2
{
        boolean enabled() default true;
}
