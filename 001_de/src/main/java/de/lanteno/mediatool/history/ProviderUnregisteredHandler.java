/*
 * Drops the activity request tokens that belong to a provider which has been unregistered, leaving
 * tokens of other kinds and other providers in the history, and logs how long the pass took.
 */
package de.lanteno.mediatool.history;

import com.google.common.base.Stopwatch;

import de.lanteno.media.components.index.ProviderUnregisteredEvent;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.ui.place.Place;

class ProviderUnregisteredHandler extends EdtEventHandler<ProviderUnregisteredEvent> {
   final HistoryCleaner owner;

    ProviderUnregisteredHandler(HistoryCleaner cleaner) {
        owner = cleaner;
    }

    @Override
   protected void handleEventOnEdt(final ProviderUnregisteredEvent evt) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        owner.history.removeIf(oldToken -> {
            Place place = owner.resolver.fromToken(oldToken);
            if (place instanceof ActivityRequest) {
                // Gives false only when isSameResource matches the unregistered provider; node ids
                // that cannot be parsed give true.
                return !owner.isSameResource(evt.getProvider(), (ActivityRequest) place);
            }

            return true;
        });

        HistoryCleaner.LOG.debug("Cleaning history after provider unregistered took {}", stopwatch.stop());
    }
}
