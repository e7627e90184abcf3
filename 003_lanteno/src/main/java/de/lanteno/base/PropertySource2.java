/*
 * Named wrapper around a backing object that subclasses query through lookup. The name must be
 * non-empty and the source non-null when constructed. Equality and hashing depend only on the
 * name, so two sources with the same name compare equal whatever they hold.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.util.Objects;

public abstract class PropertySource2<T> {
    protected final String name;
    protected final T source;

    public PropertySource2(String name, T source) {
        EmptyChecks.requireNonEmptyWithMessage(name, "Property source name must contain at least one character");
        Preconditions.checkNotNull(source, "Property source must not be null");
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return this.name;
    }

    public T getSource() {
        return this.source;
    }

    /**
     * By default a key whose lookup returns null counts as absent. Subclasses can override this to
     * test keys directly.
     */
    public boolean containsKey(String name) {
        return this.lookup(name) != null;
    }

    public abstract Object lookup(String name);

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof PropertySource2 && Objects.equals(this.name, ((PropertySource2<?>) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name);
    }

    @Override
    public String toString() {
        return "PropertySource{" +
                "name='" + name + '\'' +
                ", source=" + source +
                '}';
    }

}
