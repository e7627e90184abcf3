/*
 * Creates a fixed one-element selection. It answers first, last, size and iteration straight from
 * the captured element, with no backing list.
 */
package de.lanteno.app.swing;

import java.util.Collections;
import java.util.Iterator;

public class Selections
{
    public static <T> Selection<T> singleton(T element)
    {
        // The element is not checked for null.
        return new Selection<T>()
        {
            @Override
            public Iterator<T> iterator() { return Collections.singleton(element).iterator(); }

            @Override
            public T first() { return element; }

            @Override
            public T last() { return element; }

            @Override
            public int size() { return 1; }

            @Override
            public boolean isEmpty() { return false; }
        };
    }
}
