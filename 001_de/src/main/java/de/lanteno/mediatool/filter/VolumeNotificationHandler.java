package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.VolumeProviderNotification;
import de.lanteno.swing2.AbstractEventHandler;

/**
 * Passes on every provider change. The manager decides whether the provider on display became
 * unavailable.
 */
class VolumeNotificationHandler
        extends AbstractEventHandler<VolumeProviderNotification> {

    final BrowserPanelManager manager;

    VolumeNotificationHandler(final BrowserPanelManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(VolumeProviderNotification event) {
        manager.hideIfUnavailable(event.getProvider());
    }
}
