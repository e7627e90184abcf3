/*
 * Immutable event carrying the selected ViewNode and an autoSelect flag; @Nonnull on the
 * constructor documents that a selection must be given, but nothing checks it at runtime.
 */
package de.lanteno.mediatool.events;

import de.lanteno.mediatool.navigator.ViewNode;

import javax.annotation.Nonnull;

public class ItemSelectionEvent {
    private final ViewNode selection;
    private final boolean autoSelect;

    public ItemSelectionEvent(@Nonnull ViewNode selection, boolean autoSelect) {
        this.selection = selection;
        this.autoSelect = autoSelect;
    }

    public ViewNode getSelection() {
        return selection;
    }

    public boolean getAutoSelect() {
        return autoSelect;
    }
}
