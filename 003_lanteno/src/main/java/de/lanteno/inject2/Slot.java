/*
 * Contract for a read-write holder of one value of type T.
 */
package de.lanteno.inject2;

public interface Slot<T> {

    void setValue(T value);

    T getValue();
}
