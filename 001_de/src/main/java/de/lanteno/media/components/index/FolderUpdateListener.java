/*
 * Event-bus handler that runs a callback once, when a processed-folder-update event names the
 * submitted request as its trigger, and then unsubscribes itself.
 */
package de.lanteno.media.components.index;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class FolderUpdateListener implements EventHandler {
    final CountDownLatch latch;
    final AtomicReference<IndexRequest> submissionRef;
    final Runnable runnable;
    final EventBus bus;

    FolderUpdateListener(final CountDownLatch latch, final AtomicReference<IndexRequest> submissionRef, final Runnable runnable, final EventBus bus) {
        this.latch = latch;
        this.submissionRef = submissionRef;
        this.runnable = runnable;
        this.bus = bus;
    }

    public void onFolderProcessed(IndexEvent indexEvent) {
        try {
            // Waits until the submitter has stored the request and released the latch; if
            // interrupted, it logs and carries on, so the reference may still be empty.
            latch.await();
        } catch (InterruptedException e) {
            RequestSubmitter.log.error("Interrupted while waiting for request submission");
        }
        RequestSubmitter.log.trace("Checking {}", indexEvent);
        // The trigger is compared by identity with the stored request, so events of other types or
        // from other requests are ignored and the listener stays subscribed.
        if (indexEvent.getType() == IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED && indexEvent.getTrigger() == submissionRef.get()) {
            RequestSubmitter.log.debug("Running triggered by {}", indexEvent);
            this.runnable.run();
            bus.unsubscribe(this);
        }
    }

    @Override
    public void handleEvent(Object event) {
        onFolderProcessed((IndexEvent) event);
    }
}
