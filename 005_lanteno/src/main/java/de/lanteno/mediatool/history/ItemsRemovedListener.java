/*
 * Removes history entries that point at media the event reports as deleted. Item removals drop
 * browse-item places whose item path equals a removed item's path. Folder removals drop
 * browse-view places whose location sub-path is a removed folder or lies below one. Both passes
 * skip places of other providers through HistoryCleaner.matchesProvider, and any other change type
 * leaves the history untouched.
 */
package de.lanteno.mediatool.history;

import com.google.common.base.Stopwatch;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.client.place.Place;
import de.lanteno.media.components.mediamanager.ContentChangeType;
import de.lanteno.media.components.mediamanager.ContentChangedEvent;
import de.lanteno.media.components.mediamanager.MediaItem;
import de.lanteno.mediatool.browse.BrowseItem;
import de.lanteno.mediatool.place.BrowseView;
import de.lanteno.volume.FilePath;

class ItemsRemovedListener extends AbstractEventListener<ContentChangedEvent> {
    final HistoryCleaner cleaner;

    ItemsRemovedListener(HistoryCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void onEvent(final ContentChangedEvent event) {
        // Only the ITEMS_REMOVED and FOLDERS_REMOVED types are handled; the stopwatch only times
        // the pass for the debug log.
        if (event.getType() == ContentChangeType.ITEMS_REMOVED) {
                final Stopwatch startedVisiting = Stopwatch.createStarted();
            cleaner.history.retainIf((token) -> {
                Place place = cleaner.placeResolver.resolve(token);
                if(place instanceof BrowseItem) {
                    if(!cleaner.matchesProvider(event.getProvider(), (BrowseView)place)) {
                        return true;
                    }

                    // Item places are compared by their item path, not by the folder they were
                    // shown in.
                    FilePath placePath = FilePath.of(((BrowseItem) place).getItemPath());

                    // remove all occurrences of the node
                    for (MediaItem node : event.getItems()) {
                        FilePath nodePath = node.getPath();
                        HistoryCleaner.log.trace("Comparing place path {} against removed path {}", placePath, nodePath);
                        // Matching is exact: removing /a/x.jpg drops places for /a/x.jpg but keeps
                        // places for other files in /a.
                        if (placePath.equals(nodePath)) {
                            HistoryCleaner.log.trace("Removing token for place {}", place);
                            return false;
                        }
                    }
                }
                return true;
            });
            HistoryCleaner.log.debug("Cleaning history after items removed took {}", startedVisiting.stop());
        } else if (event.getType() == ContentChangeType.FOLDERS_REMOVED) {
            final Stopwatch startedVisiting = Stopwatch.createStarted();
            cleaner.history.retainIf((token) -> {
                Place place = cleaner.placeResolver.resolve(token);
                if(place instanceof BrowseView) {
                    if(!cleaner.matchesProvider(event.getProvider(), (BrowseView)place)) {
                        return true;
                    }

                    final FilePath placePath = cleaner.placeService.extractSubPath(((BrowseView) place).getLocation());
                    // A location without a sub-path can't be placed in the folder tree, so the
                    // place is kept.
                    if(placePath == null) {
                        return true;
                    }
                    for (FilePath removedPath : event.getRemovedPaths()) {
                        HistoryCleaner.log.trace("Checking place path {} against removed path {}", placePath, removedPath);
                        // Removing folder /a drops views of /a and /a/b but keeps views of /c.
                        if (removedPath.isAncestorOf(placePath) || removedPath.equals(placePath)) {
                            HistoryCleaner.log.trace("Removing token for place {}", place);
                            return false;
                        }
                    }
                }
                return true;
            });
            HistoryCleaner.log.debug("Cleaning history after folder removed took {}", startedVisiting.stop());
        }
    }
}
