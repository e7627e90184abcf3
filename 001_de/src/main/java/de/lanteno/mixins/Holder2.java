package de.lanteno.mixins;

/**
 * Holds a single value.
 */
public interface Holder2<T> {

    public void setValue(T value);

    public T getValue();
}
