/*
 * Drops history tokens that point at content an index event reports as removed from the event
 * provider's volume. For removed items it compares each detail place's selected item path with
 * every removed item location; for removed folders it compares each activity request's node path
 * with every removed folder. Events of any other type change nothing.
 */
package de.lanteno.mediatool.history;

import com.google.common.base.Stopwatch;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.place.DetailPlace;
import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.ui.place.Place;

@SuppressWarnings("unchecked")
class ItemRemovalHandler extends EdtEventHandler<IndexEvent> {
    final HistoryCleaner owner;

    ItemRemovalHandler(HistoryCleaner cleaner) {
        this.owner = cleaner;
    }

    @Override
    public void handleEventOnEdt(final IndexEvent evt) {
        if (evt.getType()==IndexEventType.ITEMS_REMOVED) {
            Stopwatch stopwatch = Stopwatch.createStarted();

            // The predicate returns false only where it logs a token removal; every other token
            // gets true.
            owner.history.removeIf((oldToken) -> {
                Place place = owner.resolver.fromToken(oldToken);
                if (place instanceof DetailPlace) {
                    // Tokens of another provider, or whose node id yields no provider id, are
                    // kept.
                    if (!owner.isSameResource(evt.getProvider(), (ActivityRequest)place)) {
                        return true;
                    }

                    // The item path stored in the detail place is compared here, not its node
                    // path, so only an exact item match drops a token.
                    FsPath placePlace = FsPath.of(((DetailPlace) place).getSelectedItemPath());
                    for (MediaItem item : evt.getRemovedItems()) {
                        FsPath removedPath = item.getLocation();
                        HistoryCleaner.LOG.trace("Comparing place path {} against removed path {}", placePlace, removedPath);
                        //remove matching tokens
                        if (placePlace.equals(removedPath)) {
                            HistoryCleaner.LOG.trace("Removing token for place {}", place);
                            return false;
                        }
                    }

                }

                return true;
            });

            HistoryCleaner.LOG.debug("Cleaning history after items removed took {}", stopwatch.stop());
        } else if (evt.getType()==IndexEventType.FOLDERS_REMOVED) {
            Stopwatch stopwatch = Stopwatch.createStarted();

            owner.history.removeIf((oldToken) -> {
                Place place = owner.resolver.fromToken(oldToken);
                // Any activity request qualifies here, not only detail places.
                if (place instanceof ActivityRequest) {
                    if (!owner.isSameResource(evt.getProvider(), (ActivityRequest)place)) {
                        return true;
                    }

                    FsPath placePlace = owner.places.parseSubPath(((ActivityRequest)place).getNodeId());
                    // A node id without a parseable sub-path keeps its token.
                    if (placePlace == null) {
                        return true;
                    }

                    for (FsPath removedPath : evt.getRemovedFolders()) {
                        HistoryCleaner.LOG.trace("Checking place path {} against removed path {}", placePlace, removedPath);
                        //remove matching tokens
                        if (removedPath.isAncestorOf(placePlace) || removedPath.equals(placePlace)) {
                            HistoryCleaner.LOG.trace("Removing token for place {}", place);
                            return false;
                        }
                    }
                }

                return true;
            });

            HistoryCleaner.LOG.debug("Cleaning history after folder removed took {}", stopwatch.stop());
        }
    }
}
