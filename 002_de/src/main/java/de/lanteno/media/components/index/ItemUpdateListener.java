/*
 * EventBus handler that fires an action a single time, when an item update request it is waiting
 * for is reported as processed. The submitter in RequestUtil holds the same latch and
 * AtomicReference. Every incoming event waits on the latch before its trigger is checked against
 * the stored handle.
 */
package de.lanteno.media.components.index;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class ItemUpdateListener implements EventHandler {

    final CountDownLatch latch;
    final AtomicReference result;
    final Runnable action;
    final EventBus bus;

    ItemUpdateListener(CountDownLatch latch, AtomicReference result, Runnable action, EventBus bus) {
        this.latch = latch;
        this.result = result;
        this.action = action;
        this.bus = bus;
    }

    public void onItemUpdate(IndexEvent event) {
        try {
            // Holds the event thread until the handle has been stored; an interruption is only
            // logged, and the check then runs against whatever the reference holds.
            latch.await();
        } catch (InterruptedException e) {
            RequestUtil.logger.error("Interrupted while waiting for request submission");
        }
        RequestUtil.logger.trace("Checking {}", event);
        // The trigger must be the same object that submitRequest returned, compared with ==.
        if (event.getType() == IndexEventType.ITEM_UPDATE_REQUEST_PROCESSED && event.getTrigger() == result.get()) {
            RequestUtil.logger.debug("Running triggered by {}", event);
            action.run();
            // Removing itself after the match means later processed events cannot rerun the
            // action.
            bus.unsubscribe(this);
        }
    }

    @Override
    public void handleEvent(Object event) {
        onItemUpdate((IndexEvent) event);
    }
}
