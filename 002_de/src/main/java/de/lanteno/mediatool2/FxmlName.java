/*
 * Runtime-retained type annotation giving the FXML base name that FxmlBuilder uses instead of the
 * class's simple name.
 */
package de.lanteno.mediatool2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FxmlName {
    String fxmlName() default "";
}
