package de.lanteno.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the package in which the project.properties of a native library is looked up
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PackagePath {

    /**
     * Dotted package name; NativeLoader turns dots into slashes and looks for project.properties
     * there.
     */
    public String path();

}
