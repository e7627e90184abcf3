/*
 * Decides whether an annotation instance matches a given value of type T.
 */
package de.lanteno.mixins;

import java.lang.annotation.Annotation;

public interface AnnotationMatcher<A extends Annotation, T> {

    public abstract boolean matches(A annotation, T t);
}
