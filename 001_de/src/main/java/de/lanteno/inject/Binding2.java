/*
 * Describes how one Key is satisfied, either by a class to construct or by a Guava Supplier, and
 * whether the result is a lazy or eager singleton. The fluent setters return the same binding so
 * that calls can be chained.
 */
package de.lanteno.inject;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.lang.annotation.Annotation;

public class Binding2 {

    /**
     * Shared with the caller's key object, so named and qualifiedWith change it in place. This
     * must happen before Bindings2 indexes the binding, because Key's hash includes the name and
     * qualifier.
     */
    Key key;
    Class<?> implementation;
    Supplier<?> supplier;
    boolean singleton;
    boolean eager;

    public Binding2(Key key, Class<?> implementation) {
        Preconditions.checkNotNull(key.type);
        Preconditions.checkNotNull(implementation);
        this.key = key;
        this.implementation = implementation;
    }

    public Binding2(Key key, Supplier<?> supplier) {
        Preconditions.checkNotNull(key.type);
        Preconditions.checkNotNull(supplier);
        this.key = key;
        this.supplier = supplier;
    }

    /**
     * The last of these setters called wins: asSingleton called after asEagerSingleton clears the
     * eager flag.
     */
    public final Binding2 asSingleton() {
        this.singleton = true;
        this.eager = false;
        return this;
    }

    public final Binding2 asEagerSingleton() {
        this.singleton = true;
        this.eager = true;
        return this;
    }

    /** Lazy singleton: created at its first lookup. */
    public final Binding2 index() {
        return asSingleton();
    }

    /** Singleton created when the container runs. */
    public final Binding2 singleton() {
        return asEagerSingleton();
    }

    public final Binding2 named(String name) {
        key.name = name;
        return this;
    }

    public final Binding2 qualifiedWith(Class<? extends Annotation> qualifier) {
        key.qualifier = (Class<Annotation>) qualifier;
        return this;
    }

    @Override
    public String toString() {
        return "Binding: [type=" + key.type + ", implementation=" + implementation + ", name=" + key.name + ", qualifier=" + key.qualifier + "]";
    }
}
