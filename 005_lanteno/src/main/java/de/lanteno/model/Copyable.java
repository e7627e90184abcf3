package de.lanteno.model;

/**
 * A view model whose values can be taken over from another instance of its type.
 */
public interface Copyable<T> {

    void copyFrom(T other);
}
