/*
 * Base class for advisor types, with a protected value field for subclasses.
 */
package de.lanteno.inject2;

public abstract class ValueHolder<T> {
    protected T value;
}
