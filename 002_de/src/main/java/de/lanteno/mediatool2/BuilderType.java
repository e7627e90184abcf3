/*
 * Runtime-retained type annotation naming the Builder class that AnnotatedBuilderFactory requests
 * from its container when FXMLLoader meets the annotated type.
 */
package de.lanteno.mediatool2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javafx.util.Builder;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BuilderType {
    Class<? extends Builder<?>> builderType();
}
