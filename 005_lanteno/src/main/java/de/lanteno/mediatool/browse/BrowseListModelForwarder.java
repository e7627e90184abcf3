/*
 * Relays each BrowseModel notification to the list model as the matching Swing list event, passing
 * the inclusive start and end indexes unchanged and ignoring the model argument.
 */
package de.lanteno.mediatool.browse;

class BrowseListModelForwarder implements BrowseModelListener {

    final BrowseListModel listModel;

    BrowseListModelForwarder(BrowseListModel listModel) {
        this.listModel = listModel;
    }

    @Override
    public void onItemsAdded(BrowseModel model, int start, int end) {
        listModel.fireIntervalAdded(listModel, start, end);
    }

    @Override
    public void onItemsChanged(BrowseModel model, int start, int end) {
        listModel.fireContentsChanged(listModel, start, end);
    }

    @Override
    public void onItemsRemoved(BrowseModel model, int start, int end) {
        listModel.fireIntervalRemoved(listModel, start, end);
    }
}
