/*
 * Records in the browser the last finished folder-index request that fits its current needs.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.IndexRequest;

class RequestFinishedListener extends AbstractEventHandler<IndexEvent> {
    final BrowsePanel browser;

    RequestFinishedListener(BrowsePanel browser) {
        super();
        this.browser = browser;
    }

    @Override
    public void handle(IndexEvent event) {
        FileSystemProvider provider = event.getProvider();
        // Events from other file system providers are dropped first.
        if (!browser.getSource().getProvider().equals(provider)) {
            return;
        }
        if (event.getType().equals(IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED)) {
            IndexRequest request = event.getTrigger();
            BrowsePanel.LOG.debug("Indexing finished for {}", request);
            // The request must come from this browser and match the requirements rebuilt now, so a
            // request made for an earlier folder or field set is not remembered.
            if (browser.equals(request.getSource())) {
                if (browser.buildIndexRequest().matches(request)) {
                    BrowsePanel.LOG.debug("Remembering last completed request {}", request);
                    browser.indexState = request;
                }
            }
        }
    }
}
