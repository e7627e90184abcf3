/*
 * Runtime annotation with a required name string, placeable on a package declaration in
 * package-info or on a type.
 */
package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PACKAGE, ElementType.TYPE})
public @interface NativePackage {

    String name();
}
