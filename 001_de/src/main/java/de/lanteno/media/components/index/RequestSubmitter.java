/*
 * Submits an item or folder index request through a VolumeProvider and arranges for a callback to
 * run once the indexer reports that exact request as processed. Each call subscribes a one-shot
 * listener, stores the request the provider returns, and then releases the latch the listener
 * waits on. This order lets the listener compare incoming events against the stored request.
 */
package de.lanteno.media.components.index;

import de.lanteno.support.events.EventBus;
import de.lanteno.content.FsPath;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSubmitter {

    static final Logger log = LoggerFactory.getLogger(RequestSubmitter.class);

    // The listener blocks on the latch until the submitted request has been stored in the reference.
    public static void submitItemUpdate(final EventBus eventBus, final Runnable runnable, VolumeProvider volumeProvider,  final FsPath path, final IndexingMode aggressiveness, final int priority,
                                        final Object source, final MetadataType... fieldSets){
        final AtomicReference<IndexRequest> submissionRef = new AtomicReference<IndexRequest>();
        final CountDownLatch latch = new CountDownLatch(1);
        // Subscribing before submitting means a processed event that arrives straight after
        // submission still reaches the listener.
        eventBus.subscribe(new ItemUpdateListener(latch, submissionRef, runnable, eventBus), IndexEvent.class);
        submissionRef.set(volumeProvider.indexItem(path, aggressiveness, priority, source, fieldSets));
        // Released only after set, so waiting listeners see the stored request rather than an
        // empty reference.
        latch.countDown();
    }

    public static void submitFolderUpdate(final EventBus eventBus, final Runnable runnable, VolumeProvider volumeProvider, final FsPath folder, final IndexingMode aggressiveness, final boolean recursive,
                                          final boolean includeItems, final int priority, final Object source, final MetadataType... fieldSets){
        final AtomicReference<IndexRequest> submissionRef = new AtomicReference<IndexRequest>();
        final CountDownLatch latch = new CountDownLatch(1);
        eventBus.subscribe(new FolderUpdateListener(latch, submissionRef, runnable, eventBus), IndexEvent.class);
        // Same order as submitItemUpdate, with a listener that matches folder events instead.
        submissionRef.set(volumeProvider.indexFolder(folder, aggressiveness, recursive, includeItems, priority, source, fieldSets));
        latch.countDown();
    }
}
