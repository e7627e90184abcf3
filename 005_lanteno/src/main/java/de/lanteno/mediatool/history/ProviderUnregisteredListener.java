/*
 * Drops every browse-view place belonging to a provider once that provider is unregistered, in a
 * single retainIf pass using HistoryCleaner's resolver and provider match.
 */
package de.lanteno.mediatool.history;

import com.google.common.base.Stopwatch;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.client.place.Place;
import de.lanteno.media.components.mediamanager.ProviderUnregisteredEvent;
import de.lanteno.mediatool.place.BrowseView;

class ProviderUnregisteredListener extends AbstractEventListener<ProviderUnregisteredEvent> {

    final HistoryCleaner cleaner;

    ProviderUnregisteredListener(HistoryCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    protected void onEvent(final ProviderUnregisteredEvent event) {
        final Stopwatch startedVisiting = Stopwatch.createStarted();
        cleaner.history.retainIf((token) -> {
            Place place = cleaner.placeResolver.resolve(token);
            if(place instanceof BrowseView)
            {
                // Places whose location yields no provider id fail the match and therefore stay in
                // the history.
                if(cleaner.matchesProvider(event.getProvider(), (BrowseView)place)) {
                    return false;
                }
            }
            return true;
        });

        HistoryCleaner.log.debug("Cleaning history after provider unregistered took {}", startedVisiting.stop());
    }
}
