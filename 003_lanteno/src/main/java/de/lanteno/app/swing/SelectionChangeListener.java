package de.lanteno.app.swing;

/**
 * SelectionModel and TransformingSelectionProvider notify ChangeListener instances, not this
 * interface.
 */
public interface SelectionChangeListener<T>
{
    /**
     * Notifies the listener that the selection has changed.
     *
     * @param provider the provider whose selection changed
     * @param selection the new selection
     */
    void onSelectionChanged(SelectionProvider<T> provider, Selection<T> selection);
}
