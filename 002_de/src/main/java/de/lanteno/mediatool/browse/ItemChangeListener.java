/*
 * Reacts to browse model changes: additions and removals reschedule grid updates in GRID mode and
 * always run the visible items updater, while in-place changes only reschedule the grid or repaint
 * the list table in LIST mode.
 */
package de.lanteno.mediatool.browse;

class ItemChangeListener extends BrowseModelAdapter {
    final BrowsePanel browser;

    ItemChangeListener(BrowsePanel browser) {
        super();
        this.browser = browser;
    }

    /**
     * Shared by all three callbacks; outside GRID mode it does nothing.
     */
    private void refreshGrid() {
        if (browser.viewMode == ViewMode.GRID) {
            browser.scheduleVisibleUpdate();
        }
    }

    @Override
    public void onItemsAdded(BrowseModel model, int firstIndex, int lastIndex) {
        BrowsePanel.LOG.debug("Items added {} - {}", firstIndex, lastIndex);
        refreshGrid();
        browser.visibleItemsUpdater.update();
    }

    @Override
    public void onItemsRemoved(BrowseModel model, int firstIndex, int lastIndex) {
        BrowsePanel.LOG.debug("Items removed {} - {}", firstIndex, lastIndex);
        refreshGrid();
        browser.visibleItemsUpdater.update();
    }

    @Override
    public void onItemsChanged(BrowseModel model, int firstIndex, int lastIndex) {
        BrowsePanel.LOG.debug("Items changed {} - {}", firstIndex, lastIndex);
        refreshGrid();
        if (browser.viewMode == ViewMode.LIST) {
            browser.listTable.repaint();
        }
    }
}
