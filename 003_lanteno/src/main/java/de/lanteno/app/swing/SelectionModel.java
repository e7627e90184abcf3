/*
 * Holds the current selection. On each setSelection call it notifies registered change listeners
 * with the previous and the new selection.
 */
package de.lanteno.app.swing;

import de.lanteno.base.ChangeListener;
import de.lanteno.base.ChangeNotifier;

import jakarta.annotation.Nonnull;

public class SelectionModel<T>
    implements SelectionProvider<T>
{
    @Nonnull private final ChangeNotifier<Selection<T>> listeners = new ChangeNotifier<>();
    @Nonnull private Selection<T> selection;

    /**
     * Create a new SelectionModel with an empty initial selection.
     */
    public SelectionModel()
    {
        this(new DefaultSelection<T>());
    }

    /**
     * Create a new SelectionModel with initially given selection.
     */
    public SelectionModel(Selection<T> selection)
    {
        // This first call fires with a null previous selection, but the notifier has no listeners
        // yet.
        setSelection(selection); // no listeners registered yet
    }

    @Override
    public final Selection<T> getSelection()
    {
        return this.selection;
    }

    public void setSelection(Selection<T> selection)
    {
        // The old value is captured before it is replaced, so listeners receive both.
        final Selection<T> previous = this.selection;
        this.selection = selection;
        listeners.fire(previous, this.selection);
    }

    @Override
    public ChangeListener<?> register(ChangeListener<Selection<T>> listener)
    {
        listeners.addListener(listener);
        // Returns the registered listener itself, which unregister accepts to remove it again.
        return listener;
    }

    @Override
    public void unregister(ChangeListener<Selection<T>> listener)
    {
        listeners.removeListener(listener);
    }
}
