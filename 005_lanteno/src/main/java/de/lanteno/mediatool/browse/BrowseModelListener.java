/*
 * Receives BrowseModel add, change and remove notifications as inclusive start and end item
 * indexes.
 */
package de.lanteno.mediatool.browse;

public interface BrowseModelListener {

    void onItemsChanged(BrowseModel model, int start, int end);

    void onItemsAdded(BrowseModel model, int start, int end);

    void onItemsRemoved(BrowseModel model, int start, int end);
}
