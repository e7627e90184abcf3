/*
 * Maps each primitive class, void included, to its wrapper class. Non-primitive classes come back
 * as they are.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class PrimitiveWrappers {
    /**
     * Filled once in the static initializer. Only wrap reads it.
     */
    private static final Map<Class<?>, Class<?>> wrappers;

    static {
        wrappers = new HashMap<>();

        wrappers.put(int.class, Integer.class);
        wrappers.put(long.class, Long.class);
        wrappers.put(short.class, Short.class);
        wrappers.put(float.class, Float.class);
        wrappers.put(double.class, Double.class);
        wrappers.put(byte.class, Byte.class);
        wrappers.put(char.class, Character.class);
        wrappers.put(boolean.class, Boolean.class);
        wrappers.put(void.class, Void.class);
    }

    /**
     * A null type fails the check. For example wrap(int.class) returns Integer.class and
     * wrap(String.class) returns String.class.
     */
    public static <T> Class<T> wrap(Class<T> type) {
        Preconditions.checkNotNull(type);
        if (!type.isPrimitive()) {
            return type;
        }
        return (Class<T>)wrappers.get(type);
    }
}
