/*
 * Mutable one-value box usable as a Guava Supplier. get returns the last value set, or null after
 * the no-arg constructor.
 */
package de.lanteno.base;

import com.google.common.base.Supplier;

public class Holder<T> implements Supplier<T> {
    private T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

}
