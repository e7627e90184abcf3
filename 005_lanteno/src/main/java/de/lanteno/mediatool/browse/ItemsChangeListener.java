/*
 * Reacts to browse-model events for its owning panel. Every add, remove or change is logged and
 * refreshes thumbnails while the panel is in grid or list view. Adds and removals also trigger the
 * panel's refresh debouncer, whereas a plain change only repaints the list table when the list
 * view is showing.
 */
package de.lanteno.mediatool.browse;

class ItemsChangeListener extends BrowseModelAdapter {
	final BrowsePanel owner;

	ItemsChangeListener(BrowsePanel owner) {
		this.owner = owner;
	}

	private void updateThumbnailsForView() {
		if (this.owner.viewMode == ViewMode.GRID || this.owner.viewMode == ViewMode.LIST)
			this.owner.updateThumbnails();
	}

	@Override
	public void onItemsAdded(BrowseModel model, int fromIndex, int toIndex) {
		BrowsePanel.LOG.debug("Items added {} - {}", fromIndex, toIndex);
		updateThumbnailsForView();
		this.owner.refreshDebouncer.trigger();
	}

	@Override
	public void onItemsRemoved(BrowseModel model, int fromIndex, int toIndex) {
		BrowsePanel.LOG.debug("Items removed {} - {}", fromIndex, toIndex);
		updateThumbnailsForView();
		this.owner.refreshDebouncer.trigger();
	}

	@Override
	public void onItemsChanged(BrowseModel model, int fromIndex, int toIndex) {
		BrowsePanel.LOG.debug("Items changed {} - {}", fromIndex, toIndex);
		updateThumbnailsForView();
		if (this.owner.viewMode == ViewMode.LIST) {
			this.owner.listTable.repaint();
		}
	}
}
