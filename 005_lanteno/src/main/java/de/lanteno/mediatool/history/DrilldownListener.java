/*
 * Prunes the navigation history when a drilldown event arrives that reports itself not enabled. It
 * drops browse-item places of the event's provider whose folder lies at or below the drilldown
 * path. It reuses the history, resolver and path service held by the HistoryCleaner it was built
 * with.
 */
package de.lanteno.mediatool.history;

import com.google.common.base.Stopwatch;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.client.place.Place;
import de.lanteno.mediatool.drilldown.DrilldownEvent;
import de.lanteno.mediatool.browse.BrowseItem;
import de.lanteno.mediatool.place.BrowseView;
import de.lanteno.volume.FilePath;

class DrilldownListener extends AbstractEventListener<DrilldownEvent> {
    final HistoryCleaner cleaner;

    DrilldownListener(HistoryCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    protected void onEvent(final DrilldownEvent event) {
        // Nothing is pruned while the event reports enabled, so the pass below runs only for
        // events where isEnabled() is false.
        if(event.isEnabled()) {
            return;
        }

        final Stopwatch startedVisiting = Stopwatch.createStarted();
        // remove detail places under the drilldown path if they belong to the provider showing the drilldown
        cleaner.history.retainIf((token) -> {
            Place place = cleaner.placeResolver.resolve(token);
            if(place instanceof BrowseItem) {
                if(!cleaner.matchesProvider(event.getState().getProvider(), (BrowseView)place)) {
                    return true;
                }

                final FilePath historyPath = cleaner.placeService.extractSubPath(((BrowseView) place).getLocation());
                // A location without an extractable sub-path cannot be compared with the drilldown
                // path, so the place stays.
                if(historyPath == null) {
                    return true;
                } else if(historyPath.equals(FilePath.of(((BrowseItem) place).getItemPath()).getParent())) { // the place shows the folder directly containing its item
                    return true;
                }
                final FilePath drilldownPath = event.getState().getPath();
                // With drilldown path /a, places with history paths /a and /a/c are removed, while
                // /b is kept.
                if(drilldownPath.isAncestorOf(historyPath) || drilldownPath.equals(historyPath)) {
                    HistoryCleaner.log.debug("Eliminating detail place {} under drilldown path {}", place, drilldownPath);
                    return false;
                }
            }
            return true;
        });
        HistoryCleaner.log.debug("Cleaning history after drilldown status changed took {}", startedVisiting.stop());
    }
}
