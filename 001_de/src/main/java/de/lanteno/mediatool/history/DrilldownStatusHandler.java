/*
 * Prunes history tokens after a user selection: detail places of the selected provider whose node
 * path lies at or below the selected path are dropped, unless their node path is the parent of
 * their own selected item. The HistoryCleaner owner supplies the history, the token resolver, the
 * path parser and the provider check.
 */
package de.lanteno.mediatool.history;

import com.google.common.base.Stopwatch;

import de.lanteno.content.FsPath;
import de.lanteno.mediatool.events.ItemSelectionEvent;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.place.DetailPlace;
import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.ui.place.Place;

class DrilldownStatusHandler extends EdtEventHandler<ItemSelectionEvent> {
    final HistoryCleaner owner;

    DrilldownStatusHandler(HistoryCleaner cleaner) {
       owner = cleaner;
    }

    @Override
    protected void handleEventOnEdt(final ItemSelectionEvent evt) {
        //we do not care about autoselects
        if (evt.getAutoSelect()) {
            return;
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        //remove all detail place tokens on the current path or its ancestors
        owner.history.removeIf(oldToken -> {
            Place place = owner.resolver.fromToken(oldToken);
            if (place instanceof DetailPlace) {
                if (!owner.isSameResource(evt.getSelection().getProvider(), (ActivityRequest) place)) {
                    return true;
                }

                FsPath placePlace = owner.places.parseSubPath(((ActivityRequest) place).getNodeId());
                if (placePlace == null) {
                    return true;
                }

                //if this place belongs to old drilldown level ignore it
                if (placePlace.equals(FsPath.of(((DetailPlace) place).getSelectedItemPath()).getParent())) {
                    return true;
                }

                FsPath drilldownPath = evt.getSelection().getPath();
                //this place belongs to current drilldown level - delete
                if (drilldownPath.isAncestorOf(placePlace) || drilldownPath.equals(placePlace)) {
                    HistoryCleaner.LOG.debug("Eliminating detail place {} under drilldown path {}", place, drilldownPath);
                    return false;
                }
            }

            return true;
        });

        HistoryCleaner.LOG.debug("Cleaning history after drilldown status changed took {}", stopwatch.stop());
    }
}
