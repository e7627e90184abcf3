/*
 * Forwards each browse model event to the list model as the matching interval added, changed or
 * removed event, with the list model itself as the event source and the index range passed
 * unchanged.
 */
package de.lanteno.mediatool.browse;

class ListModelRelay implements BrowseModelListener {
    final BrowseListModel model;

    ListModelRelay(BrowseListModel model) {
        this.model = model;
    }

    @Override
    public void onItemsAdded(BrowseModel browseModel, int firstIndex, int lastIndex) {
        model.fireIntervalAdded(this.model, firstIndex, lastIndex);
    }

    @Override
    public void onItemsChanged(BrowseModel browseModel, int firstIndex, int lastIndex) {
        model.fireContentsChanged(this.model, firstIndex, lastIndex);
    }

    @Override
    public void onItemsRemoved(BrowseModel browseModel, int firstIndex, int lastIndex) {
        model.fireIntervalRemoved(this.model, firstIndex, lastIndex);
    }
}
