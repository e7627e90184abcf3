package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.ProviderChangedEvent;
import de.lanteno.swing2.AbstractEventHandler;

/**
 * Passes on every provider change. The manager decides whether the provider on display became
 * unavailable.
 */
class ProviderChangeListener
        extends AbstractEventHandler<ProviderChangedEvent> {

    final BrowseManager manager;

    ProviderChangeListener(final BrowseManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(ProviderChangedEvent event) {
        manager.onProviderUnavailable(event.getProvider());
    }
}
