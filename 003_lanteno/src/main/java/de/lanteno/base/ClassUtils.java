/*
 * Reflection helpers: class predicates, method and supertype collection, superclass chains,
 * code-root lookup and boxing-aware assignability checks. The supertype and superclass walks
 * recurse through private helpers that add to a LinkedHashSet, so results keep discovery order
 * without repeats. Two identity maps filled in the static initializer pair the eight primitive
 * types with their wrappers, and isAssignableWithBoxing and toWrapper read them.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClassUtils {
    private ClassUtils() {
        // static usage
    }

    /**
     * The predicate holds when otherClass can be assigned to clazz, e.g.
     * assignableTo(Number.class) accepts Integer.class.
     */
    public static Predicate<Class<?>> assignableTo(final Class<?> clazz) {
        return new Predicate<Class<?>>() {
            @Override
            public boolean apply(Class<?> otherClass) {
                return clazz.isAssignableFrom(otherClass);
            }
        };
    }

    public static Set<Method> findMethods(Class<?> sourceClass, Predicate<Method> filter) {
        return findMethods(Collections.<Class<?>>singleton(sourceClass), filter);
    }

    /**
     * Only methods declared directly by each class are seen (any access level, nothing inherited).
     */
    public static Set<Method> findMethods(Iterable<Class<?>> sourceClasses, Predicate<Method> filter) {
        List<Method> collected = new LinkedList<>();

        for (Class<?> clazz : sourceClasses) {
            Method[] methods = clazz.getDeclaredMethods();
            // Walking backwards and inserting at the front keeps each class's getDeclaredMethods
            // order but puts later source classes first: classes A [a1,a2] then B [b1,b2] give
            // b1,b2,a1,a2.
            for (int idx = methods.length-1; idx >= 0; --idx) {
                Method method = methods[idx];
                if (filter.apply(method)) {
                    collected.add(0, method);
                }
            }
        }

        // A repeated source class would add its methods twice; the set drops those repeats and
        // keeps the list order.
        return new LinkedHashSet<>(collected);
    }

    /**
     * A null filter accepts every type. The source itself is added only when it is an interface
     * that passes the filter, so a class never appears in its own result.
     */
    public static Set<Class<?>> findSupertypes(Class<?> source, Predicate<Class<?>> filter) {
        if (filter == null) {
            filter = Predicates.alwaysTrue();
        }

        Set<Class<?>> result = new LinkedHashSet<>();
        if (source.isInterface() && filter.apply(source)) {
            result.add(source);
        }

        collectSupertypes(source, result, filter);
        return result;
    }

    /**
     * Depth-first: each interface and its superinterfaces come before the superclass. The filter
     * decides only membership, and recursion still continues through rejected types, so ancestors
     * of a rejected interface can appear.
     */
    private static void collectSupertypes(Class<?> source, Set<Class<?>> result, Predicate<Class<?>> filter) {
        Class<?> superclass = source.getSuperclass();
        for (Class<?> intf : source.getInterfaces()) {
            if (filter.apply(intf)) {
                result.add(intf);
            }
            collectSupertypes(intf, result, filter);
        }

        if (superclass != null) {
            collectSupertypes(superclass, result, filter);
        }
    }

    /**
     * Returns start and its superclasses up to but excluding endMarker, or up to Object when
     * endMarker is null: superclassChain(ArrayList.class, AbstractList.class) yields only
     * ArrayList.
     */
    public static Iterable<Class<?>> superclassChain(Class<?> start, Class<?> endMarker) {
        Set<Class<?>> result = new LinkedHashSet<>();
        collectSuperclasses(start, endMarker, result);
        return result;
    }

    /**
     * Finds the directory or archive from which cls was loaded.
     */
    public static File getCodeRoot(Class<?> cls) {
        URI clsUri = null;
        try {
            clsUri = cls.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not determine valid URI for code source for " + cls, e);
        }

        File clsFile = new File(clsUri);
        if (clsFile.isDirectory()) {
            return clsFile;
        }

        // A location that is not a .class file, such as a jar, yields the directory containing it.
        if (!clsFile.getName().endsWith(".class")) {
            return clsFile.getParentFile();
        }

        // For a location that is the .class file itself, the code climbs one directory for each
        // package segment: for a.b.C the split gives 3 parts, and it climbs from .../a/b twice to
        // reach the root.
        int idx = cls.getName().split("\\.").length;
        File lastResult = clsFile.getParentFile();
        for (int i = 0; i < idx - 1; ++i) {
            lastResult = lastResult.getParentFile();
        }

        return lastResult;
    }

    private static void collectSuperclasses(Class<?> start, Class<?> endMarker, Set<Class<?>> result) {
        result.add(start);

        Class<?> superclass = start.getSuperclass();
        // Recursion stops before adding a null superclass (above Object or an interface) or
        // endMarker; start is always added, even if it equals endMarker.
        if ((superclass == null) || ((endMarker != null) && endMarker.equals(superclass))) {
            return;
        }

        collectSuperclasses(superclass, endMarker, result);
    }

    private static final Map<Class<?>, Class<?>> wrapperToPrimitive = new IdentityHashMap<>(8);
    private static final Map<Class<?>, Class<?>> primitiveToWrapper = new IdentityHashMap<>(8);
    static {
        wrapperToPrimitive.put(Boolean.class, Boolean.TYPE);
        wrapperToPrimitive.put(Byte.class, Byte.TYPE);
        wrapperToPrimitive.put(Character.class, Character.TYPE);
        wrapperToPrimitive.put(Double.class, Double.TYPE);
        wrapperToPrimitive.put(Float.class, Float.TYPE);
        wrapperToPrimitive.put(Integer.class, Integer.TYPE);
        wrapperToPrimitive.put(Long.class, Long.TYPE);
        wrapperToPrimitive.put(Short.class, Short.TYPE);
        // The reverse map is built from the forward one, so the two maps always hold the same
        // pairs.
        for (Map.Entry<Class<?>, Class<?>> entry : wrapperToPrimitive.entrySet()) {
            primitiveToWrapper.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * A null value fits any non-primitive type. Otherwise the runtime class is checked with
     * boxing, so isValueOfType(int.class, 5) is true.
     */
    public static boolean isValueOfType(Class<?> type, Object value) {
        Preconditions.checkNotNull(type, "Type must not be null");
        return (value != null ? isAssignableWithBoxing(type, value.getClass()) : !type.isPrimitive());
    }

    public static boolean isAssignableWithBoxing(Class<?> lhsType, Class<?> rhsType) {
        Preconditions.checkNotNull(lhsType, "Left-hand side type must not be null");
        Preconditions.checkNotNull(rhsType, "Right-hand side type must not be null");

        if (lhsType.isAssignableFrom(rhsType)) {
            return true;
        }
        // A primitive target accepts only its own wrapper and does no widening: long with Integer
        // gives int from the map, not long, so the result is false.
        if (lhsType.isPrimitive()) {
            Class<?> resultType = wrapperToPrimitive.get(rhsType);
            if (lhsType == resultType) {
                return true;
            }
        } else {
            // A reference target accepts a primitive when the boxed type fits: Number with int
            // maps to Integer and is accepted.
            Class<?> resultType = primitiveToWrapper.get(rhsType);
            if ((resultType != null) && lhsType.isAssignableFrom(resultType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the given primitive class to its corresponding wrapper class,
     * if necessary.
     *
     * @param clazz
     *            the class to convert.
     * @return either the wrapper class of <code>clazz</code> or
     *         <code>clazz</code> itself.
     * @throws NullPointerException
     *             if <code>clazz</code> is <code>null</code>.
     */
    public static Class<?> toWrapper(Class<?> clazz) {
        Preconditions.checkNotNull(clazz, "Class must not be null");
        // void is excluded and returned unchanged, because it has no entry in the map.
        return ((clazz.isPrimitive() && (clazz != Void.TYPE)) ? primitiveToWrapper.get(clazz) : clazz);

    }
}
