/*
 * Passes the provider named in every volume provider notification to the manager's
 * hideIfUnavailable, without filtering on the kind of notification.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowserPanelManager;
import de.lanteno.media.components.index.VolumeProviderNotification;
import de.lanteno.swing2.AbstractEventHandler;

public class ProviderChangeListener
        extends AbstractEventHandler<VolumeProviderNotification> {

    final BrowserPanelManager manager;

    public ProviderChangeListener(final BrowserPanelManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(VolumeProviderNotification event) {
        manager.hideIfUnavailable(event.getProvider());
    }
}
