package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.swing2.EdtEventHandler;

/**
 * Re-resolves the current place when folders of the current panel's volume are removed, so a
 * removed folder falls back to the placeholder.
 */
class IndexEventHandler extends EdtEventHandler<IndexEvent> {

  final BrowserPanelManager owner;

  IndexEventHandler(BrowserPanelManager owner) {
    this.owner = owner;
  }

  @Override
  protected void handleEventOnEdt(IndexEvent event) {
    final BrowsePanel panel = owner.getPanel();
    if (panel != null && event.getType() == IndexEventType.FOLDERS_REMOVED
        && panel.getVolumeProvider().equals(event.getProvider())) {
      owner.refresh();
    }
  }
}
