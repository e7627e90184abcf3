/*
 * Runs a task once the indexing request it enqueues has been processed. Each overload subscribes a
 * listener for VolumeIndexEvent, enqueues a request with the provider, stores the returned request
 * and then releases a latch. The listener blocks on that latch before examining any event, so it
 * does not compare events against the request before the request is stored. When the matching
 * processed event arrives, the listener runs the task and unsubscribes.
 */
package de.lanteno.media.components.mm;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import de.lanteno.content.Path2;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.event.EventSubscriber;
import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MediaProvider;
import de.lanteno.media.components.index.VolumeIndexEvent;
import de.lanteno.media.components.index.VolumeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneAnalyzer {
    private static final Logger logger = LoggerFactory.getLogger(SceneAnalyzer.class);

    public static void runAfterEnqueue(
            EventBroker eventBroker,
            Runnable task,
            MediaProvider provider,
            Path2 folder,
            IndexingMode aggressiveness,
            int priority,
            Object source, VolumeService.MetadataKind... kinds) {

        // Holds the enqueued request so the listener can read the value that is set after
        // subscribing.
        AtomicReference<IndexRequest> rr = new AtomicReference<>();
        // Opened once the request is stored; until then every event delivered to the listener
        // waits.
        CountDownLatch countdown = new CountDownLatch(1);
        eventBroker.subscribe(new EventSubscriber() {
            @Override
            public void handleEvent(Object event) {
                handleIndexEvent((VolumeIndexEvent) event);
            }

            public void handleIndexEvent(VolumeIndexEvent event) {
                try {
                    // On interruption the wait ends early and the interrupt is only logged, so the
                    // check below may run before the request is stored.
                    countdown.await();
                } catch (InterruptedException e) {
                    logger.error("Interrupted while waiting for request submission");
                }
                logger.trace("Checking {}", event);
                if (event.getType() == VolumeIndexEvent.IndexEventType.ITEM_UPDATE_REQUEST_PROCESSED) {
                    // Matches by identity against the request returned from enqueueWithPriority;
                    // events for other requests are ignored and the listener stays subscribed.
                    if (event.getProvider2() == rr.get()) {
                        logger.debug("Running triggered by {}", event);
                        task.run();
                        // Unsubscribing after the task makes the listener fire once for the
                        // matching event.
                        eventBroker.unsubscribe(this);
                    }
                }
            }
        }, VolumeIndexEvent.class);
        // Subscribing before enqueueing ensures a listener exists before the processed event can
        // be emitted.
        rr.set(provider.enqueueWithPriority(folder, aggressiveness, priority, source, kinds));
        countdown.countDown();
    }

    // XXX code duplication
    public static void runAfterEnqueue(
            EventBroker eventBroker,
            Runnable task,
            MediaProvider provider,
            Path2 folder,
            IndexingMode aggressiveness,
            boolean includeChildren, boolean includeItems,
            int priority, Object source, VolumeService.MetadataKind... kinds) {

        AtomicReference<IndexRequest> rr = new AtomicReference<>();
        CountDownLatch countdown = new CountDownLatch(1);
        eventBroker.subscribe(new EventSubscriber() {
            @Override
            public void handleEvent(Object event) {
                handleIndexEvent((VolumeIndexEvent) event);
            }

            public void handleIndexEvent(VolumeIndexEvent event) {
                try {
                    countdown.await();
                } catch (InterruptedException e) {
                    logger.error("Interrupted while waiting for request submission");
                }
                logger.trace("Checking {}", event);
                // This overload waits for the folder event type, matching the folder request made
                // by enqueue.
                if (event.getType() == VolumeIndexEvent.IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED) {
                    if (event.getProvider2() == rr.get()) {
                        try {
                            logger.debug("Running triggered by {}", event);
                            task.run();
                        } finally {
                            // The finally block removes the listener even when the task throws.
                            eventBroker.unsubscribe(this);
                        }
                    }
                }
            }
        }, VolumeIndexEvent.class);
        IndexRequest request = provider.enqueue(folder, aggressiveness, includeChildren, includeItems, priority, source, kinds);
        rr.set(request);
        countdown.countDown();
    }

}
