/*
 * Starts one copy-and-hash task per configured destination and reports a combined result once
 * every destination has reported back. All tasks write into one shared result map. Each
 * destination also gets its own job reference and failure map, which its task and its
 * OffloadingTaskListener share. Completion is tracked through the event bus. The listener posts a
 * destination holder when its task ends, a handler drains a queue of pending destinations, and
 * when the queue empties an immutable copy of the result map is posted.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.e.LockFactory;
import de.lanteno.locks.KeyedLocks;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingManager {

    private static final Logger logger = LoggerFactory.getLogger(OffloadingManager.class);

    private final SchedulerService scheduler;
    private final EventBus eventBus;
    private final IndexControl mediaManager;
    private final MountPointRegistry mediaResolver;
    private final LockFactory lockProvider;

    @Inject
    public OffloadingManager(final SchedulerService scheduler,
                             final EventBus eventBus,
                             final IndexControl mediaManager,
                             final MountPointRegistry mediaResolver,
                             final LockFactory lockProvider) {
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.mediaManager = mediaManager;
        this.mediaResolver = mediaResolver;
        this.lockProvider = lockProvider;
    }

    /**
     * The handlers are subscribed before any task is submitted, so a holder posted by a task that
     * ends quickly is not missed. With an empty destination list no task is scheduled and no
     * result map is ever posted.
     */
    public void startOffloading(final OffloadingSettings settings) {
        ConcurrentMap<Folder, CopyResult> results =
                new ConcurrentHashMap<>(settings.getDestinations().size());

        // Deliver the destination list and post the result map once all destinations have reported
        eventBus.post(Wrappers.newDestinationList(settings.getDestinations()));
        // Holds the destinations not yet reported. An entry leaves only when a reported folder's
        // containing folder equals it. A destination listed twice appears twice and needs two
        // reports.
        final ConcurrentLinkedQueue<Folder> destinations = new ConcurrentLinkedQueue<>(settings.getDestinations());
        // The handler reference is stored to be able to unsubscribe it later
        EventHandler<DestinationHolder> removeEvent = (EventHandler<DestinationHolder>) destinationHolder -> {
            Folder removed = destinationHolder.getDestination();
            destinations.remove(removed.getContainingFolder());
            if (destinations.isEmpty()) {
                // ImmutableMap.copyOf freezes the results at the moment the last pending entry is
                // removed, while the live map stays shared with the tasks.
                eventBus.post(Wrappers.newResultMap(ImmutableMap.copyOf(results)));
            }
        };
        eventBus.subscribe(removeEvent, DestinationHolder.class);
        // Map.equals compares entries, so the posted copy matches the live map as long as no task
        // has written to it since. On a match the drain handler is unsubscribed.
        eventBus.subscribe(resultMap -> {
            if (resultMap.getResults().equals(results)) {
                eventBus.unsubscribe(removeEvent);
            }
        }, CopyResultMap.class);

        final Scheduler scheduler = this.scheduler.getScheduler();
        final KeyedLocks destinationMediaLocks = lockProvider.forClass(MountPoint.class);

        settings.getDestinations()
                .forEach(destination -> {
                    // The listener fills this when the task enters WAITING. After that, both the
                    // task and the listener read it.
                    AtomicReference<ActivityDescriptor> currentJob = new AtomicReference<>();
                    final ConcurrentMap<FsNode, Exception> failures = Maps.newConcurrentMap();
                    // The lock is looked up for every destination but is handed to the task only
                    // in DESTINATION_LOCKING mode. Any other mode passes null.
                    final ReadWriteLock mediaLock = destinationMediaLocks.lockFor(mediaResolver.findMountPointByPath(destination.getFileSystem()));
                    // Task and listener both receive the folder resolved from the destination with
                    // the source name, not the destination itself. The listener's later report is
                    // matched back to the queue through that folder's containing folder.
                    scheduler
                            .submit((ProgressTask) scheduler.configure(new CopyHashTask(
                                    settings,
                                    destination.resolveFolder(settings.getSourceName()),
                                    currentJob,
                                    results,
                                    failures,
                                    eventBus,
                                    mediaManager,
                                    settings.getConcurrencyMode().equals(ConcurrencyMode.DESTINATION_LOCKING)
                                            ? mediaLock
                                            : null))
                                    .addListener(new OffloadingTaskListener(this, settings,
                                            destination.resolveFolder(settings.getSourceName()), currentJob, failures, eventBus, mediaManager, mediaResolver))
                                    .get());
                });
    }

    public void stopOffloading(final OffloadingSettings settings) {

    }

    public void onTaskEvent(HashList hashList) {
    }
}
