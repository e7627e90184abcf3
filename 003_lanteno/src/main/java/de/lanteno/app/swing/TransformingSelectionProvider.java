/*
 * Exposes another provider's selections with each element mapped. getSelection wraps the source's
 * current selection. Source change events are re-fired to this provider's own listeners, with both
 * the previous and the current selection wrapped in TransformingSelection.
 */
package de.lanteno.app.swing;

import de.lanteno.base.ChangeListener;
import de.lanteno.base.ChangeNotifier;
import de.lanteno.base.WeakChangeListener;

import jakarta.annotation.Nonnull;

import java.util.function.Function;

/**
 * A view onto a selection provider. Allows to transform the objects in
 * the selection.
 */
public class TransformingSelectionProvider<F,T>
    implements SelectionProvider<T>, ChangeListener<Selection<F>>
{
    @Nonnull
    private final ChangeNotifier<Selection<T>> listeners = new ChangeNotifier<>();

    @Nonnull
    private final SelectionProvider<F> source;

    @Nonnull
    private final Function<F, T> mapper;


    /**
     * Registers itself with the source through a WeakChangeListener given source::unregister, so
     * onChange runs whenever the source fires.
     */
    public TransformingSelectionProvider(@Nonnull SelectionProvider<F> source, @Nonnull Function<F, T> mapper)
    {
        this.source = source;
        this.mapper = mapper;

        // register for changes on original selection
        this.source.register(new WeakChangeListener<>(this, source::unregister));
    }

    @Override
    public Selection<T> getSelection()
    {
        // Builds a new view on every call, so it always reflects the source's current selection.
        return new TransformingSelection<>(this.source.getSelection(), mapper);
    }

    @Override
    public ChangeListener<?> register(ChangeListener<Selection<T>> listener)
    {
        listeners.addListener(listener);
        return listener;
    }

    @Override
    public void unregister(ChangeListener<Selection<T>> listener)
    {
        listeners.removeListener(listener);
    }

    @Override
    public void onChange(Selection<F> previous, Selection<F> current)
    {
        // A null selection from the source arrives here as an empty view, because
        // TransformingSelection replaces null.
        listeners.fire(
            new TransformingSelection(previous, this.mapper),
            new TransformingSelection(current, this.mapper)
        );
    }
}
