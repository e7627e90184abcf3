/*
 * Keeps its own list of media items, copied from the given iterable. getItems returns a new copy
 * on each call, so callers cannot alter the held list.
 */
package de.lanteno.mediatool.export2;

import com.google.common.collect.Iterables;

import de.lanteno.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class ExportSelection {

    private List<MediaItem> items = new ArrayList<>();

    ExportSelection(Iterable<MediaItem> items) {
        Iterables.addAll(this.items, items);
    }

    public List<MediaItem> getItems() {
        return new ArrayList<>(items);
    }
}
