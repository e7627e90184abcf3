/*
 * Adapts the captured browse selection into a selection of source items: each call wraps the
 * items, maps every resulting file to a new SourceItem and copies the results into a fresh list
 * selection.
 */
package de.lanteno.mediatool.indexing;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

class SelectionProvider implements Selectable<SourceItem> {
    final Selection selection;
    final ConvertMenuListener owner;

    SelectionProvider(ConvertMenuListener owner, Selection selection) {
        this.owner = owner;
        this.selection = selection;
    }

    @Override
    public Selection<SourceItem> selection() {
        // Copying into a list forces the lazy transform, so the source items are built once per
        // call.
        return new ListSelection<SourceItem>(
            Lists.newArrayList(
                Iterables.transform(ItemWrappers.wrapItems(selection), new
                    SelectionTransformer(this))));
    }
}
