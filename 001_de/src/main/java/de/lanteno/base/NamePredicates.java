package de.lanteno.base;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/**
 * Predicates on names and values. The name of a string is the string itself, that of any other
 * object the value of its public getName() method (none if it has no such method).
 */
public final class NamePredicates {

    private NamePredicates() {
    }

    /** Matches objects whose name equals the given name. */
    public static <T> Predicate<T> named(String name) {
        return input -> name != null && name.equals(nameOf(input));
    }

    public static <T> Predicate<T> byName(String name) {
        return named(name);
    }

    /** Matches objects whose name starts with the text, ignoring case. */
    public static <T> Predicate<T> matching(String text) {
        String prefix = text == null ? "" : text.toLowerCase(Locale.ROOT);
        return input -> {
            String name = nameOf(input);
            return name != null && name.toLowerCase(Locale.ROOT).startsWith(prefix);
        };
    }

    public static <T> Predicate<T> equalTo(T value) {
        return Predicates.equalTo(value);
    }

    /** Matches any of the given values. */
    @SafeVarargs
    public static <T> Predicate<T> in(T... values) {
        return Predicates.in(Arrays.asList(values));
    }

    @SafeVarargs
    public static <T> Predicate<T> oneOf(T... values) {
        return in(values);
    }

    @SafeVarargs
    public static <T> Predicate<T> anyOf(T... values) {
        return in(values);
    }

    private static String nameOf(Object input) {
        if (input == null) {
            return null;
        }
        if (input instanceof CharSequence) {
            return input.toString();
        }
        try {
            Method getName = input.getClass().getMethod("getName");
            Object name = getName.invoke(input);
            return name == null ? null : name.toString();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
