package de.lanteno.mediatool.export2;

import de.lanteno.media.components.metadata.MediaItemId;

import java.util.List;

/**
 * Result of the tags dialog: the tags to give the items and the tags to take from them.
 */
public class ApSetPair {

    private final List<MediaItemId> items;
    private final List<MediaItemId> selection;

    public ApSetPair(List<MediaItemId> items, List<MediaItemId> selection) {
        this.items = items;
        this.selection = selection;
    }

    /** Tags to add. */
    public List<MediaItemId> getItems() {
        return items;
    }

    /** Tags to remove. */
    public List<MediaItemId> getSelection() {
        return selection;
    }
}
