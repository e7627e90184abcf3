package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.model.MediaFile;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

/**
 * Selectable over the items captured when Remove Tag opened. Each call wraps those same items as
 * media files again.
 */
final class RemoveTagSelection implements Selectable<MediaFile> {

    final Selection selection;
    final RemoveTagMenuListener owner;

    RemoveTagSelection(RemoveTagMenuListener owner, Selection selectedItems) {
        this.owner = owner;
        this.selection = selectedItems;
    }

    @Override
    public Selection<MediaFile> selection() {
        return ItemWrappers.wrapItems(selection);
    }
}
