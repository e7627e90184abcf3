/*
 * Static helpers for inspecting annotations: finding the first annotation in an array whose own
 * type carries CompositeAnnotation, testing an array for any IgnoreMarker instance, and gathering
 * every occurrence of one annotation type across a class, its interfaces and its superclass chain.
 */
package de.lanteno.composite;

import com.google.common.base.Preconditions;

import de.lanteno.composite.CompositeAnnotation;
import de.lanteno.composite.IgnoreMarker;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

public class AnnotationUtils {
    /**
     * Returns the first element, in array order, whose annotation type is itself annotated with
     * CompositeAnnotation; returns null when none qualifies or the array is empty.
     */
    public static Annotation findMarkedAnnotation(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a.annotationType().getAnnotation(CompositeAnnotation.class) != null) {
                return a;
            }
        }
        return null;
    }

    public static boolean containsMixinAnnotation(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a instanceof IgnoreMarker) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arguments must be non-null. The LinkedHashSet keeps discovery order, so the type's own
     * annotation comes first, then those reached through its interfaces, then those reached
     * through its superclasses.
     */
    public static <T extends Annotation> Set<T> collectAnnotations(Class<?> type, Class<T> annotationType) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(annotationType);
        Set<T> set = new LinkedHashSet<>();
        collectAnnotationsInto(type, annotationType, set);
        return set;
    }

    /**
     * Walks depth-first, interfaces before the superclass; an interface reached along several
     * paths is visited again, and the set keeps a repeated equal annotation only once.
     */
    private static <T extends Annotation> void collectAnnotationsInto(Class<?> type, Class<? extends Annotation> annotationType,
            Set<T> destination) {
        Annotation annotation = type.getAnnotation(annotationType);
        if (annotation != null) {
            // The unchecked cast holds because collectAnnotations passes the same Class<T> it
            // declares.
            destination.add((T) annotation);
        }
        for (Class interfaceType : type.getInterfaces()) {
            collectAnnotationsInto(interfaceType, annotationType, destination);
        }
        Class superType = type.getSuperclass();
        if (superType != null) {
            collectAnnotationsInto(superType, annotationType, destination);
        }
    }

}
