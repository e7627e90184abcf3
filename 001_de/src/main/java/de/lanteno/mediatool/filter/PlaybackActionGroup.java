package de.lanteno.mediatool.filter;

import de.lanteno.swing2.Sequence;

import java.util.List;

/**
 * The items a {@link SelectionNavigator} steps through: the browse panel's selection, its visible
 * items and its model.
 */
public interface PlaybackActionGroup {

    Sequence<ViewItem> selectionOf(boolean viewIndexes);

    List<ViewItem> getItems();

    int indexOfItem(ViewItem item);

    int getVisibleCount();

    void selectItem(ViewItem item);

    /** Several selected items are stepped through as they are, so the selection is left alone. */
    boolean hasMultipleSelection();

    BrowseModel getBrowseModel();
}
