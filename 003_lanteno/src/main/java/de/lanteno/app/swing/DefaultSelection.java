/*
 * Selection backed by its own ArrayList, filled once at construction from nothing, from one
 * non-null element or from a collection.
 */
package de.lanteno.app.swing;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DefaultSelection<T> implements Selection<T>
{
    private List<T> elements = new ArrayList<>();

    /**
     * Constructs an empty selection
     */
    public DefaultSelection() {
    }

    public DefaultSelection(T element)
    {
        // Guava's checkNotNull throws NullPointerException for a null element, so an empty
        // selection must come from the no-argument constructor.
        Preconditions.checkNotNull(element);
        this.elements.add(element);
    }

    public DefaultSelection(Collection<T> elements)
    {
        Preconditions.checkNotNull(elements);
        // Copies the elements, so later changes to the given collection do not affect this
        // selection.
        this.elements.addAll(elements);
    }

    @Override
    public T first()
    {
        return elements.isEmpty()?null:elements.get(0);
    }

    @Override
    public T last()
    {
        return elements.isEmpty()?null:elements.get(elements.size() - 1);
    }

    @Override
    public int size()
    {
        return elements.size();
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // This is the list's own iterator, so remove through it alters this selection.
        return elements.listIterator();
    }

    @Override
    public String toString() {
        return "DefaultSelection [elements=" + elements + "]";
    }
}
