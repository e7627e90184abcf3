package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.VolumeProviderNotification;
import de.lanteno.swing2.EdtEventHandler;

/**
 * Falls back to the placeholder when the volume of the current panel becomes unavailable.
 */
class VolumeNotificationHandler extends EdtEventHandler<VolumeProviderNotification> {

  final BrowserPanelManager owner;

  VolumeNotificationHandler(BrowserPanelManager owner) {
    this.owner = owner;
  }

  @Override
  protected void handleEventOnEdt(VolumeProviderNotification event) {
    owner.hideIfUnavailable(event.getProvider());
  }
}
