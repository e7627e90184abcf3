package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.swing2.EdtEventHandler;

/**
 * Re-applies the panel's filter and status when items of the shown library change, so items whose
 * metadata no longer (or now) matches the filter leave (or join) the view.
 */
class ResourceEventListener extends EdtEventHandler<ResourceEvent> {

  final BrowsePanel owner;

  ResourceEventListener(BrowsePanel owner) {
    this.owner = owner;
  }

  @Override
  public void handleEventOnEdt(ResourceEvent event) {
    if (!owner.getBrowseModel().getLibrary().equals(event.getProvider())) {
      return;
    }
    if (event.getType() == ResourceEventType.ITEMS_MODIFIED
        || event.getType() == ResourceEventType.DESCRIPTIVE_METADATA_CHANGED) {
      BrowsePanel.LOG.debug("resources changed {}", event);
      owner.filter.refresh();
      owner.notifyStatusChanged();
    }
  }
}
