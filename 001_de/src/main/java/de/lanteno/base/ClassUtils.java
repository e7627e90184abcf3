package de.lanteno.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

//
// Provide reflection-related helper methods.
//
public final class ClassUtils {
  
  /**
   * Class objects compare by identity anyway. Holds the eight primitive types; void is not mapped.
   */
  private static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE = new IdentityHashMap<>(8);
  private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER = new IdentityHashMap<>(8);
  static {
    WRAPPER_TO_PRIMITIVE.put(Boolean.class, Boolean.TYPE);
    WRAPPER_TO_PRIMITIVE.put(Byte.class, Byte.TYPE);
    WRAPPER_TO_PRIMITIVE.put(Character.class, Character.TYPE);
    WRAPPER_TO_PRIMITIVE.put(Double.class, Double.TYPE);
    WRAPPER_TO_PRIMITIVE.put(Float.class, Float.TYPE);
    WRAPPER_TO_PRIMITIVE.put(Integer.class, Integer.TYPE);
    WRAPPER_TO_PRIMITIVE.put(Long.class, Long.TYPE);
    WRAPPER_TO_PRIMITIVE.put(Short.class, Short.TYPE);

    // Built by inverting the first map, so both directions always match.
    for (Map.Entry<Class<?>, Class<?>> entry : WRAPPER_TO_PRIMITIVE.entrySet()) {
      PRIMITIVE_TO_WRAPPER.put(entry.getValue(), entry.getKey());
    }
  }

  private ClassUtils() {
    // not allowed
  }

  public static Predicate<Class<?>> assignableTo(Class<?> clazz) {
    return new AssignableFromPredicate(clazz);
  }

  public static Set<Method> getMatchingMethods(Class<?> clazz, Predicate<Method> filter) {
    return getMatchingMethods(Collections.<Class<?>>singleton(clazz), filter);
  }

  /**
   * Only declared methods, no inherited ones. Reverse iteration with head insertion keeps each
   * class's getDeclaredMethods order, but later classes come first: classes A, B give B's methods,
   * then A's. getDeclaredMethods itself guarantees no particular order.
   */
  public static Set<Method> getMatchingMethods(Iterable<Class<?>> classes, Predicate<Method> filter) {
    // to maintain proper method order as given by reflection
    List<Method> methods = new LinkedList<>();
    for (Class<?> clazz : classes) {
      Method[] declaredMethods = clazz.getDeclaredMethods();
      for (int i = declaredMethods.length - 1; i >= 0; i--) {
        Method method = declaredMethods[i];
        if (filter.apply(method)) {
          methods.add(0, method);
        }
      }
    }
    // Duplicates keep their first position.
    return new LinkedHashSet<Method>(methods);
  }

  /**
   * A null filter accepts all. The class itself is included only if it is an interface that passes
   * the filter.
   */
  public static Set<Class<?>> getAllInterfaces(Class<?> clazz, Predicate<Class<?>> filter) {
    if (filter == null) {
      filter = Predicates.alwaysTrue();
    }
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    if (clazz.isInterface() && filter.apply(clazz)) {
      interfaces.add(clazz);
    }
    collectInterfaces(clazz, interfaces, filter);
    return interfaces;
  }

  private static void collectInterfaces(Class<?> clazz, Set<Class<?>> interfaces,
      Predicate<Class<?>> filter) {
    Class<?> superClass = clazz.getSuperclass();
    Class<?>[] interfaceArray = clazz.getInterfaces();
    // Depth-first: an interface's super-interfaces follow it, and the superclass comes last.
    // Rejected interfaces are still descended into, so their super-interfaces may be included.
    for (Class<?> iface : interfaceArray) {
      if (filter.apply(iface)) {
        interfaces.add(iface);
      }
      collectInterfaces(iface, interfaces, filter);
    }
    if (superClass != null) {
      collectInterfaces(superClass, interfaces, filter);
    }
  }

  /**
   * Starts with clazz and walks up the superclasses, stopping before upTo. With a null upTo, or an
   * upTo outside the chain, it reaches Object. clazz is included even if it equals upTo.
   */
  public static Iterable<Class<?>> getClassHierarchy(Class<?> clazz, Class<?> upTo) {
    final LinkedHashSet<Class<?>> result = new LinkedHashSet<>();
    collectHierarchy(clazz, upTo, result);
    return result;
  }

  public static File getClassPathRoot(Class<?> anyClass) {
    File result = null;

    try {
      // A location that can't be converted to a URI throws IllegalStateException.
      result = new File(anyClass.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException ex) {
      throw new IllegalStateException(
          "Could not determine valid URI for code source for " + anyClass, ex); //$NON-NLS-1$
    }
    if (result.isDirectory()) {
      return result;
    }
    // case: 'result' points to container file
    if (!result.getName().endsWith(".class")) { //$NON-NLS-1$
      // in case 'result' is not pointing to a single '.class' file
      return result.getParentFile();
    }
    // case: 'result' points to a single '.class' file inside the package hierarchy
    final int go2Parent = anyClass.getName().split("\\.").length;
    File parent = result.getParentFile();
    for (int k = 0; k < go2Parent - 1; k++) {
      parent = parent.getParentFile();
    }
    return parent;
  }

  private static void collectHierarchy(Class<?> clazz, Class<?> upTo, Set<Class<?>> hierarchy) {
    hierarchy.add(clazz);
    Class<?> superClass = clazz.getSuperclass();
    if (superClass != null && (upTo == null || !upTo.equals(superClass))) {
      collectHierarchy(superClass, upTo, hierarchy);
    }
  }

  /**
   * Determine if the supplied value is an instance of the given type.
   * 
   * @param type
   *          the target type
   * @param value
   *          the value to check
   * @return true if the value is an instance of the given type.
   */
  public static boolean isAssignableValue(Class<?> type, Object value) {
    Preconditions.checkNotNull(type, "Type must not be null");
    // A null value fits any reference type but no primitive.
    return (value != null ? isAssignableType(type, value.getClass()) : !type.isPrimitive());
  }

  /**
   * Determine if the given type is assignable from the given value, assuming setting by
   * reflection. This considers primitive wrapper / primitive type equivalence, i.e. if the former
   * is a primitive type but the latter is its wrapper, reflective assignability with widening for
   * corresponding types is assumed to exist.
   * 
   * @param type
   *          the target type
   * @param valueType
   *          the value type that should be assigned to the type
   * @return if the target type is assignable from the value type
   */
  public static boolean isAssignableType(Class<?> type, Class<?> valueType) {
    Preconditions.checkNotNull(type, "Left-hand side type must not be null");
    Preconditions.checkNotNull(valueType, "Right-hand side type must not be null");
    // Examples: int target with Integer value is true, Number target with int value is true via
    // Integer, but long target with Integer value is false, since no primitive widening is
    // applied.
    if (type.isAssignableFrom(valueType)) {
      return true;
    }
    if (type.isPrimitive()) {
      Class<?> resolvedPrimitive = WRAPPER_TO_PRIMITIVE.get(valueType);
      if (type == resolvedPrimitive) {
        return true;
      }
    } else {
      Class<?> resolvedWrapper = PRIMITIVE_TO_WRAPPER.get(valueType);
      if (resolvedWrapper != null && type.isAssignableFrom(resolvedWrapper)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determine the corresponding wrapper class for the given primitive type.
   * @param type the primitive type (potentially <code>void</code>)
   * @return the corresponding wrapper type (or the original class if it's not a primitive)
   */
  public static Class<?> toWrapperType(Class<?> type) {
    Preconditions.checkNotNull(type, "Class must not be null");
    // void has no entry in the map, so it is returned unchanged instead of null.
    return (type.isPrimitive() && (type != void.class) ? PRIMITIVE_TO_WRAPPER.get(type) : type);
  }
}
