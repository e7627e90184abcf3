/*
 * Read-only view of another selection that applies a mapping function on demand. Nothing is copied
 * or cached, so every call maps again and reflects the source's current state.
 */
package de.lanteno.app.swing;

import com.google.common.collect.Iterators;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Iterator;
import java.util.function.Function;

/**
 * A view wrapper for a Selection. The view allows to expose the objects of a selection
 * as different objects.
 */
public class TransformingSelection<F,T>
    implements Selection<T>
{
    @Nonnull private final Function<F, T> mapper;
    @Nonnull private final Selection<F> source;

    public TransformingSelection(@Nullable Selection<F> wrapped, @Nonnull Function<F, T> mapper)
    {
        // null -> empty selection
        this.source = wrapped != null ? wrapped : new DefaultSelection<>();
        this.mapper = mapper;
    }

    @Override
    public Iterator<T> iterator()
    {
        // Maps lazily while iterating, so each iteration runs the mapper once per element it
        // reaches.
        return Iterators.transform(source.iterator(), mapper::apply);
    }

    @Override
    public T first()
    {
        F object = source.first();
        // A null end, as an empty source returns, is passed on without calling the mapper.
        return (object != null) ? mapper.apply(object) : null;
    }

    @Override
    public T last()
    {
        F object = source.last();
        return (object != null) ? mapper.apply(object) : null;
    }

    @Override
    public int size()
    {
        return source.size();
    }

    @Override
    public boolean isEmpty()
    {
        return source.isEmpty();
    }

    @Override
    public String toString()
    {
        return "TransformingSelection{" +
                "wrappedSelection=" + source +
                '}';
    }
}
