/*
 * Iterable that also exposes its first and last elements, size and emptiness.
 */
package de.lanteno.swing2;

public interface Sequence<T> extends Iterable<T> {
    
    T first();
    
    T last();
    
    int size();
    
    boolean isEmpty();
}
