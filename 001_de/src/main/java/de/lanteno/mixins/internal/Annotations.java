/*
 * Static annotation lookups for the mixin machinery. One finds the first annotation whose type
 * carries MarkerAnnotation, one tests for Ignored, and one gathers a type-level annotation across
 * a whole class and interface hierarchy.
 */
package de.lanteno.mixins.internal;

import com.google.common.base.Preconditions;

import de.lanteno.mixins.Ignored;
import de.lanteno.mixins.MarkerAnnotation;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

public class Annotations {

    /**
     * Only the first marker-annotated annotation in array order is returned; null when there is
     * none.
     */
    public static Annotation findMetaAnnotation(Annotation[] annotations) {
        // Return the first annotation whose type is annotated with MarkerAnnotation
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().getAnnotation(MarkerAnnotation.class) != null) {
                return annotation;
            }
        }
        return null;
    }

    public static boolean hasIgnoredMarker(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Ignored) {
                return true;
            }
        }
        return false;
    }

    /**
     * Results are in visit order: the class, then each interface depth-first, then the superclass
     * chain. Because annotations compare equal by type and member values, two identical Fragments
     * annotations on different supertypes appear once.
     */
    public static <T extends Annotation> Set<T> collectAnnotations(Class<?> clazz, Class<T> annotationType) {
        Preconditions.checkNotNull(clazz);
        Preconditions.checkNotNull(annotationType);
        Set<T> annotations = new LinkedHashSet<T>();
        collectAnnotationsInto(clazz, annotationType, annotations);
        return annotations;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Annotation> void collectAnnotationsInto(Class<?> clazz,
        Class<? extends Annotation> annotationType, Set<T> collected) {
        Annotation annotation = clazz.getAnnotation(annotationType);
        if (annotation != null) {
            collected.add((T) annotation);
        }
        // Interfaces first,
        for (Class<?> iface : clazz.getInterfaces()) {
            collectAnnotationsInto(iface, annotationType, collected);
        }
        // then superclass.
        Class<?> superclass = clazz.getSuperclass();
        // The recursion ends where getSuperclass returns null, as it does for interfaces and for
        // Object.
        if (superclass != null) {
            collectAnnotationsInto(superclass, annotationType, collected);
        }
    }

}
