package de.lanteno.app.swing;

/**
 * A selection of objects
 */
public interface Selection<T>
    extends Iterable<T>
{
    /**
     * The first object of the selection.
     *
     * @return the first object or null if the selection is empty.
     */
    T first();

    /**
     * The last object of the selection.
     *
     * @return the last object or null if the selection is empty.
     */
    T last();

    /**
     * @return the number of objects in the selection.
     */
    int size();

    /**
     * @return true if the selection is empty.
     */
    boolean isEmpty();
}
