/*
 * Single-method test of whether an instance matches an annotation value.
 */
package de.lanteno.inject2;

import java.lang.annotation.Annotation;

public interface Matcher2<A extends Annotation, T> {
    boolean matches(A annotation, T instance);
}
