/*
 * Listens for request events and, once an update request for the browser's current folder has been
 * processed, stores that request on the browser as its last completed request. A request is stored
 * only if it belongs to this browser and the browser's completion policy accepts it; all other
 * events are ignored.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.common.event.MessageListener;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.IndexingRequest;
import de.lanteno.media.components.mm.RequestEvent;
import de.lanteno.media.components.mm.RequestStatus;

class FolderUpdateListener extends MessageListener<RequestEvent> {

    // we are the listener of folder update and indexing result events of the browser
    final BrowseController browser;

    FolderUpdateListener(BrowseController c) {
        browser = c;
    }

    @Override
    public void onMessage(RequestEvent event) {
        FolderKey key = event.getFolderKey();

        // Both conditions are needed: events for another folder, or events with any other status,
        // return without effect.
        boolean requestChangedFolder = browser.getCurrentFolder().getKey().equals(key)
                && event.getStatus().equals(RequestStatus.FOLDER_UPDATE_REQUEST_PROCESSED);

        if (!requestChangedFolder) {
            return;
        }

        // when the folder indexing has completed, we remember the completed request
        IndexingRequest request = event.getRequest();
        // Elapsed time runs from the request's start time to now, in milliseconds.
        BrowseController.LOGGER.debug("Indexing finished after {} ms ({}) for {} ms", System.currentTimeMillis() - request.getStartTime(), request.getSummary(), request);
        // The browser check keeps requests from other browsers on the same folder from overwriting
        // this browser's record.
        if (browser.equals(request.getBrowser()) && browser.getCompletionPolicy().accepts(request)) {
            BrowseController.LOGGER.debug("Remembering last completed request {}", request);
            browser.lastCompletedRequest = request;
        }

    }
}
