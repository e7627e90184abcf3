/*
 * Holds the selection captured when the tag-as submenu opened and exposes it as a Selectable of
 * files, wrapping it through ItemWrappers on each call.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

final class TagAsSelection implements Selectable<RegularFile> {

    final Selection selection;
    final TagAsMenuListener owner;

    TagAsSelection(TagAsMenuListener owner, Selection items) {
        this.owner = owner;
        this.selection = items;
    }

    @Override
    public Selection<RegularFile> selection() {
        return ItemWrappers.wrapItems(selection);
    }
}
