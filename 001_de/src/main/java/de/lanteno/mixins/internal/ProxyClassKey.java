package de.lanteno.mixins.internal;

import java.util.Objects;

/**
 * Cache key of a generated proxy class: the proxied type and the class loader it was loaded from.
 */
final class ProxyClassKey {

    private final Class<?> type;
    private final ClassLoader classLoader;

    ProxyClassKey(Class<?> type, ClassLoader classLoader) {
        this.type = type;
        this.classLoader = classLoader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProxyClassKey)) return false;
        ProxyClassKey that = (ProxyClassKey) o;
        return type.equals(that.type) && Objects.equals(classLoader, that.classLoader);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, classLoader);
    }
}
