/*
 * Keeps the current view-item selection in an atomic reference, so a selection set on one thread
 * is visible to readers on other threads.
 */
package de.lanteno.mediatool.selection;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selection;

import java.util.concurrent.atomic.AtomicReference;

public class SelectionHolderImpl
    implements SelectionHolder
{

    private final AtomicReference<Selection<ViewItem>> selectionRef = new AtomicReference<>(new ListSelection<>());

    @Override
    public void setSelection(Selection<ViewItem> toSelect)
    {
        // Null is rejected with NullPointerException, so selection() never returns null.
        Preconditions.checkNotNull(toSelect);
        selectionRef.set(toSelect);
    }

    @Override
    public Selection<ViewItem> selection()
    {
        return selectionRef.get();
    }
}
