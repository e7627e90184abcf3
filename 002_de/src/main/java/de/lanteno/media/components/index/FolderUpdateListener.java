/*
 * One-shot EventBus handler that runs an action once the index reports a submitted folder request
 * as processed. It shares a latch and an AtomicReference with RequestUtil. Each event first waits
 * on the latch, then has its trigger compared with the stored request handle.
 */
package de.lanteno.media.components.index;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class FolderUpdateListener implements EventHandler {

    final CountDownLatch latch;
    final AtomicReference result;
    final Runnable action;
    final EventBus bus;

    FolderUpdateListener(CountDownLatch latch, AtomicReference result, Runnable action, EventBus bus) {
        this.latch = latch;
        this.result = result;
        this.action = action;
        this.bus = bus;
    }

    public void onFolderUpdate(IndexEvent event) {
        try {
            // Blocks the delivering thread until the submitter has stored the handle; on
            // interruption it only logs and carries on, possibly with an empty reference.
            latch.await();
        } catch (InterruptedException e) {
            RequestUtil.logger.error("Interrupted while waiting for request submission");
        }
        RequestUtil.logger.trace("Checking {}", event);
        // Identity comparison: the trigger must be the very object submitRequest returned.
        if (event.getType() == IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED && event.getTrigger() == result.get()) {
            RequestUtil.logger.debug("Running triggered by {}", event);
            action.run();
            // Unsubscribing after the first match keeps the action from running twice; events that
            // do not match leave the handler subscribed.
            bus.unsubscribe(this);
        }
    }

    @Override
    public void handleEvent(Object event) {
        onFolderUpdate((IndexEvent) event);
    }
}
