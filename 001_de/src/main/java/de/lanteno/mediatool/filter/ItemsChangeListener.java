/*
 * Reacts to browse model item events for the owning panel. Additions and removals schedule a
 * thumbnail refresh in GRID and LIST mode and fire the refresh throttle. Changes to existing items
 * schedule the same refresh and, in LIST mode, repaint the table without firing the throttle.
 */
package de.lanteno.mediatool.filter;

class ItemsChangeListener extends BrowseModelAdapter {

  final BrowsePanel owner;
  
  ItemsChangeListener(BrowsePanel owner) {
    this.owner = owner;
  }
  
  // Event handlers
  
  private void refreshIfNeeded() {
    // DETAIL mode skips the thumbnail refresh of the visible range.
    if (owner.viewMode == ViewMode.GRID || owner.viewMode == ViewMode.LIST) {
      owner.scheduleThumbnailRefresh();
    }
  }
  
  @Override
  public void itemsAdded(BrowseModel model, int index0, int index1) {
    BrowsePanel.LOG.debug("Items added {} - {}", index0, index1);
    refreshIfNeeded();
    owner.refreshThrottle.trigger();
  }

  @Override
  public void itemsRemoved(BrowseModel model, int index0, int index1) {
    BrowsePanel.LOG.debug("Items removed {} - {}", index0, index1);
    refreshIfNeeded();
    owner.refreshThrottle.trigger();
  }

  @Override
  public void itemsChanged(BrowseModel model, int index0, int index1) {
    BrowsePanel.LOG.debug("Items changed {} - {}", index0, index1);
    refreshIfNeeded();
    if (owner.viewMode == ViewMode.LIST) {
      owner.table.repaint();
    }
  }
  
}
