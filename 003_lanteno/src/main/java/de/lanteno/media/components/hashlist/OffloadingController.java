/*
 * Starts one copy task per destination folder and tracks when all of them have reported back.
 * offload first publishes the destination list. It then registers a listener that removes a
 * pending destination for each SourceItemRef event, and publishes an immutable snapshot of the
 * shared result map once none remain. Each destination gets its own OffloadTask plus an
 * OffloadingTask state listener. They share the result map, an activity descriptor holder and a
 * per-destination failure map.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.event.EventSubscriber;
import de.lanteno.lock.LockFactory;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.index.AbstractVolumeRegistry;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.media.components.metadata.DescriptiveMetadataManager;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.progress.ContextualCallable;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;

import jakarta.inject.Inject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingController {

    private static final Logger LOG = LoggerFactory.getLogger(OffloadingController.class);

    private final SchedulerService scheduler;
    private final EventBroker eventBus;
    private final VolumeService publisher;
    private final AbstractVolumeRegistry mediaProvider;
    private final MediaCacheManager resourceRegistry;
    private final LockFactoryRegistry settingsStore;
    private final DescriptiveMetadataManager factory;

    @Inject
    public OffloadingController(SchedulerService scheduler,
        EventBroker eventBus,
        VolumeService publisher,
        AbstractVolumeRegistry mediaProvider,
        MediaCacheManager resourceRegistry,
        LockFactoryRegistry settingsStore, DescriptiveMetadataManager factory) {
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.publisher = publisher;
        this.mediaProvider = mediaProvider;
        this.resourceRegistry = resourceRegistry;
        this.settingsStore = settingsStore;
        this.factory = factory;
    }

    public void offload(OffloadingSettings settings) {

        // Shared by every destination's OffloadTask; its entries are what the final OffloadingMap
        // snapshot carries.
        final ConcurrentMap<Folder, CopyResult> completed = new ConcurrentHashMap<>(settings.getDestinations().size());
        // Published before any listener is registered or any task is scheduled.
        this.eventBus.publish(ItemHolders.newResourceList(settings.getDestinations()));
        // once every destination has reported back, the collected results are published and the listener removed
        final ConcurrentLinkedQueue<Folder> pendingDestinations = new ConcurrentLinkedQueue<>(settings.getDestinations());
        final EventSubscriber<SourceItemRef> listener = result -> {
            // remove drops only one matching entry, so a destination listed twice needs two
            // reports, and a parent not in the queue changes nothing. With no destinations nothing
            // is ever published here, since this runs only when a SourceItemRef arrives.
            pendingDestinations.remove(result.getItem().getParent());
            if (pendingDestinations.isEmpty()) {
                // copyOf takes a snapshot, so later writes to completed do not appear in the
                // published event.
                eventBus.publish(ItemHolders.newResourceMap(ImmutableMap.copyOf(completed)));
            }
        };
        this.eventBus.subscribe(listener, SourceItemRef.class);
        this.eventBus.subscribe(result -> {
            // ImmutableMap equality compares entries, so the snapshot published above matches
            // completed and the countdown listener is removed.
            if (result.getEntries().equals(completed)) {
                eventBus.unsubscribe(listener);
            }
        }, OffloadingMap.class);

        final Scheduler taskScheduler = scheduler.getScheduler();
        final LockFactory<MountPoint> lockFactory = settingsStore.factoryFor(MountPoint.class);
        settings.getDestinations().forEach(destination -> {
            // Per-destination state; the OffloadTask and the OffloadingTask receive the same
            // holder and failure map instances.
            AtomicReference<ActivityDescriptor> activeOperation = new AtomicReference<>();
            ConcurrentMap<FileObject, Exception> failures = Maps.newConcurrentMap();
            // Looked up for every destination but passed on only in DESTINATION_LOCKING mode; with
            // NONE the task is handed null.
            ReadWriteLock destinationLock =
                lockFactory.lockFor(mediaProvider.getMountPoint(destination.getProvider()));
            OffloadTask context = new OffloadTask(settings,
                destination.resolveFolder(settings.getSourceName()),
                activeOperation,
                completed,
                failures,
                eventBus,
                mediaProvider,
                resourceRegistry,
                publisher, factory,
                settings.getConcurrencyMode().equals(OffloadingSettings.ConcurrencyMode.DESTINATION_LOCKING) ? destinationLock : null);

            // addListener attaches the OffloadingTask to the scheduled task, and the result of
            // get() is then submitted to the same scheduler.
            taskScheduler.submit((ContextualCallable<?>) taskScheduler
                .scheduleTask(context)
                .addListener(new OffloadingTask(this, settings, destination.resolveFolder(settings.getSourceName()), activeOperation, failures, eventBus, publisher, mediaProvider))
                .get());
        });
    }

    public void onOffloadCancelled(OffloadingSettings settings) {

    }

    public void onEvent(MediaHashList hashList) {
    }
}
