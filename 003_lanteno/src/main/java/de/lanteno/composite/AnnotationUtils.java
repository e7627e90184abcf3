/*
 * Static reflection helpers over annotations. One picks the first annotation whose type carries
 * Qualifier2, and one tests an array for an Injected instance. The third gathers every annotation
 * of a given type found anywhere in a class's hierarchy, visiting the type itself, then its
 * interfaces recursively, then its superclass chain, into an insertion-ordered set.
 */
package de.lanteno.composite;

import com.google.common.base.Preconditions;

import de.lanteno.inject2.Injected;
import de.lanteno.inject2.Qualifier2;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

public class AnnotationUtils {
    
    /**
     * Returns the first annotation whose type is itself annotated with {@link Qualifier2}, or null.
     */
    public static Annotation findMetaAnnotation(Annotation[] as) {
        // Scans in array order, so when several qualifying annotations are present the earliest
        // wins; an empty array yields null.
        for (Annotation a : as) {
            final Class<? extends Annotation> at = a.annotationType();
            Qualifier2 mann = at.getAnnotation(Qualifier2.class);
            if (mann != null) {
                return a;
            }
        }
        
        return null;
    }

    public static boolean hasMarkerAnnotation(Annotation[] annotations) {
        for (Annotation a : annotations) {
            // Any element that is an Injected instance counts, wherever it sits in the array.
            if (a instanceof Injected) {
                return true;
            }
        }
        return false;
    }
    
    public static <A extends Annotation> Set<A> getAllAnnotations(Class<?> type, Class<A> atype) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(atype);
        
        // The LinkedHashSet keeps discovery order (type, interfaces, superclasses) and collapses
        // equal annotations reached twice, for example through an interface implemented at two
        // levels.
        final Set<A> result = new LinkedHashSet<A>();
        
        collectAnnotations(type, atype, result);
        
        return result;
    }
    
    private static <A extends Annotation> void collectAnnotations(Class<?> type, Class<? extends Annotation> atype, Set<A> result) {
        @SuppressWarnings("unchecked")
        final A anno = (A) type.getAnnotation(atype);
        if (anno != null) {
            result.add(anno);
        }
        
        // TODO how do we make sure the order of interfaces and superclasses is right?
        
        Class<?>[] interfaces = type.getInterfaces();
        for (Class<?> iface : interfaces) {
            collectAnnotations(iface, atype, result);
        }
        
        final Class<?> superclass = type.getSuperclass();
        if (superclass != null) {
            collectAnnotations(superclass, atype, result);
        }
    }
}
