/*
 * Reacts to changes in the browser's item model by laying out the grid or list view again and
 * refreshing the item view.
 */
package de.lanteno.mediatool.filter;

class ItemListListener extends ListModelListener {

    final BrowseController browser;

    ItemListListener(BrowseController browser) {
        this.browser = browser;
    }

    private void refreshView() {
        // DETAIL mode skips the relayout.
        if (browser.viewMode == ViewMode.GRID || browser.viewMode == ViewMode.LIST) {
            browser.relayout();
        }
    }

    @Override
    public void itemsAdded(ListModelEvent event, int first, int last) {
        BrowseController.LOGGER.debug("Items added {} - {}", first, last);
        refreshView();
        // Additions and removals refresh the item view in every view mode.
        browser.itemView.refresh();
    }

    @Override
    public void itemsRemoved(ListModelEvent event, int first, int last) {
        BrowseController.LOGGER.debug("Items removed {} - {}", first, last);
        refreshView();
        browser.itemView.refresh();
    }

    @Override
    public void itemsChanged(ListModelEvent event, int first, int last) {
        BrowseController.LOGGER.debug("Items changed {} - {}", first, last);
        refreshView();
        // Changed items do not refresh the item view; only the list panel is repainted, and only
        // in LIST mode.
        if (browser.viewMode == ViewMode.LIST) {
            browser.listPanel.repaint();
        }
    }
}
