package de.lanteno.base;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Compares methods by signature rather than by declaring class.
 */
public final class MethodUtils {

    private MethodUtils() {
    }

    /**
     * True when both methods have the same name and the same parameter types, so one overrides or
     * implements the other, wherever each is declared.
     */
    public static boolean matches(Method method, Method other) {
        return method.getName().equals(other.getName())
                && Arrays.equals(method.getParameterTypes(), other.getParameterTypes());
    }
}
