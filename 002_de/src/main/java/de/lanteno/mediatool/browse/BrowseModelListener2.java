package de.lanteno.mediatool.browse;

/**
 * start and end are inclusive indexes. BrowseModel calls these only on the EDT.
 */
public interface BrowseModelListener2 {

    /**
     * Called when new items were added to the model.
     */
    void onItemsAdded(BrowseModel model, int start, int end);

    /**
     * Called when items were removed from the model.
     */
    void onItemsRemoved(BrowseModel model, int start, int end);

    /**
     * Called when items in the model were modified.
     */
    void onItemsChanged(BrowseModel model, int start, int end);

}
