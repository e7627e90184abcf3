/*
 * Submits an indexing request through a FileSystemProvider and arranges for a Runnable to run when
 * the matching processed event appears on the EventBus. Both methods subscribe a one-shot listener
 * first, then submit and store the returned handle in a shared AtomicReference, and then release
 * the latch the listener waits on. They return right after submission; the action runs later, on
 * the thread that delivers the event.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;
import de.lanteno.support.events.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestUtil {
    /**
     * Shared with ItemUpdateListener and FolderUpdateListener, which log through it.
     */
    final static Logger logger = LoggerFactory.getLogger(RequestUtil.class);

    /**
     * Uses ItemUpdateListener, so the action runs only on an ITEM_UPDATE_REQUEST_PROCESSED event
     * whose trigger is the returned handle.
     */
    public static void submitAndWait(EventBus bus, Runnable action, FileSystemProvider source, FsPath folder, IndexingMode indexingMode, int priority, Object trigger, MetadataType... flags) {
        AtomicReference marker = new AtomicReference();
        CountDownLatch latch = new CountDownLatch(1);
        // Subscribing before submitting means an event published during submitRequest still
        // reaches the listener, which holds on the latch until marker has the handle.
        bus.subscribe(new ItemUpdateListener(latch, marker, action, bus), IndexEvent.class);
        marker.set(source.submitRequest(folder, indexingMode, priority, trigger, flags));
        // If submitRequest throws, this line is not reached, and the subscribed listener blocks on
        // the latch at its next event.
        latch.countDown();
    }

    /**
     * The folder variant: it passes the recursive and acknowledgeItems flags to submitRequest and
     * waits for FOLDER_UPDATE_REQUEST_PROCESSED through FolderUpdateListener, with the same
     * subscribe, submit and release order.
     */
    public static void submitAndWaitWithFlags(EventBus bus,
                                              Runnable action,
                                              FileSystemProvider source,
                                              FsPath folder,
                                              IndexingMode indexingMode, boolean recursive, boolean acknowledgeItems, int priority, Object trigger, MetadataType... flags) {
        AtomicReference marker = new AtomicReference();
        CountDownLatch latch = new CountDownLatch(1);
        bus.subscribe(new FolderUpdateListener(latch, marker, action, bus), IndexEvent.class);
        marker.set(source.submitRequest(folder, indexingMode, recursive, acknowledgeItems, priority, trigger, flags));
        latch.countDown();
    }
}
