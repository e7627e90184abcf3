package de.lanteno.mediatool;

import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing2.Sequence;

import java.util.Set;
import java.util.TreeSet;

/**
 * The browser items a dialog works on (the untag action hands its selection to the tags dialog).
 */
public class ItemSelection {

    private final Sequence<ViewItem> items;

    public ItemSelection(Sequence<ViewItem> items) {
        this.items = items;
    }

    /**
     * Every tag that at least one of the items holds in its descriptive metadata (where the untag
     * action reads and writes them), sorted by name.
     */
    public Set<MediaItemId> getTags() {
        Set<MediaItemId> tags = new TreeSet<>((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (ViewItem item : items) {
            tags.addAll(item.getDetails().adaptTo(DescriptiveMetaData.class).getItems());
        }
        return tags;
    }
}
