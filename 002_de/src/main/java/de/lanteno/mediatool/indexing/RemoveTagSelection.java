/*
 * Presents the selection captured when the remove-tag submenu opened as a Selectable of files.
 * Each call wraps that same stored selection again through ItemWrappers.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

final class RemoveTagSelection implements Selectable<RegularFile> {

    final Selection selection;
    final RemoveTagMenuListener owner;

    RemoveTagSelection(RemoveTagMenuListener owner, Selection selectedItems) {
        this.owner = owner;
        this.selection = selectedItems;
    }

    @Override
    public Selection<RegularFile> selection() {
        return ItemWrappers.wrapItems(selection);
    }
}
