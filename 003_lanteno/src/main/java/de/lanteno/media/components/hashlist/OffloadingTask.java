/*
 * Turns the state changes of one destination's offload task into activity events, user
 * notifications and, on macOS, a system activity. On WAITING it builds the ActivityDescriptor that
 * later states read from the shared holder, so that state must come first. Every end state
 * releases the system activity and publishes the SourceItemRef that the controller counts.
 * Finished and failed runs also publish a success or failure notification. Recorded per-file
 * failures add a retry action to the descriptor.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.lanteno.apple.frameworks.foundation.NSProcessInfo;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.inject.PropertyListener;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.activity.DeviceHolder;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.index.AbstractVolumeRegistry;
import de.lanteno.media.components.index.FileDisplayName;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskFuture;
import de.lanteno.scheduling.TaskState;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingTask implements StateListener<Void> {

    private static final String ACTIVITY_NAME = "Offloading";
    /**
     * Logs under OffloadingController's logger name, so these messages appear alongside the
     * controller's.
     */
    private static final Logger LOG = LoggerFactory.getLogger(OffloadingController.class);

    private final OffloadingController controller;
    private final OffloadingSettings settings;
    /**
     * Target folder: the destination with the source name resolved inside it.
     */
    private final Folder resource;
    private final AtomicReference<ActivityDescriptor> activeOperation;
    private final ConcurrentMap<FileObject, Exception> failures;
    private final EventBroker eventBus;
    private final VolumeService publisher;
    private final AbstractVolumeRegistry mediaRegistry;
    /**
     * Volatile so the value set on RUNNING is visible when an end state reads it.
     */
    private volatile NSProcessInfo.Activity osActivity;

    OffloadingTask(OffloadingController controller,
        OffloadingSettings settings,
        Folder resource,
        AtomicReference<ActivityDescriptor> activeOperation,
        ConcurrentMap<FileObject, Exception> failures,
        EventBroker eventBus,
        VolumeService publisher,
        AbstractVolumeRegistry mediaRegistry) {
        this.controller = controller;
        this.settings = settings;
        this.resource = resource;
        this.activeOperation = activeOperation;
        this.failures = failures;
        this.eventBus = eventBus;
        this.publisher = publisher;
        this.mediaRegistry = mediaRegistry;
    }

    @Override
    public void onTaskStateChanged(TaskState oldState, TaskState newState) {

    }

    @Override
    public void onFutureStateChanged(TaskFuture<Void> future, TaskFuture.TaskFutureState oldState, TaskFuture.TaskFutureState newState) {
        switch (newState) {

            case WAITING:
                // Names the output folder and marks both the target's and the source's mount
                // points as busy.
                Map<String, Object> attributes = ImmutableMap.of(
                    "outputResources", ImmutableList.of(resource),
                    "targetDeviceBusy", new DeviceHolder(mediaRegistry.getMountPoint((FileObject) resource)),
                    "sourceDeviceBusy", new DeviceHolder(mediaRegistry.getMountPoint((FileObject) settings.getSource())));
                ActivityDescriptor desc = new ActivityDescriptor(future, describeActivity(), ACTIVITY_NAME, attributes);

                // Stored before publishing, because RUNNING and every end state read the
                // descriptor from this holder.
                activeOperation.set(desc);
                eventBus.publish(ActivityEventFactory.scheduled(desc));
                eventBus.publish(ActivityEventFactory.progress(desc.getId(), -1.0));
                break;
            case RUNNING:
                // activeOperation.get() assumes WAITING ran first; without it this throws
                // NullPointerException.
                eventBus.publish(ActivityEventFactory.started(activeOperation.get().getId()));
                // Only on macOS 10.9 or later; elsewhere osActivity stays null and endOsActivity
                // does nothing.
                if (HardwareSupport.isMacOs() && HardwareSupport.isMacOsVersionAtLeast("10.9")) {
                    final NSProcessInfo.Activity userActivity = NSProcessInfo.processInfo()
                        .beginActivityWithOptions_reason(NSProcessInfo.ActivityOption.NSActivityUserInitiated,
                            NSString.create(ACTIVITY_NAME));
                    this.osActivity = userActivity;
                    LOG.debug("Telling OSX activity started: " + userActivity);
                }

                break;
            case FINISHED:
                completeOffloading(osActivity);
                notifyResult(false);
                break;
            case FAILED:
                completeOffloading(osActivity);
                notifyResult(true);
                break;
            // Cancellation releases the activity and reports to the controller, but publishes no
            // notification.
            case CANCELLED:
                completeOffloading(osActivity);
                break;
        }
    }

    private void notifyResult(boolean failed) {
        // A run counts as failed if the task itself failed or if it finished with any per-file
        // failure. Example: FINISHED with two entries in failures publishes the failure
        // notification.
        if (failed || !failures.isEmpty()) {
            eventBus.publish(new PropertyListener.Property(
                Translator.translate("NotificationCenter.Notification.Title.OffloadingFailed"),
                Translator.format("NotificationCenter.Notification.Message.OffloadingFailed", settings.getSourceName(), resource.getParent().getName())));
        } else {
            eventBus.publish(new PropertyListener.Property(
                Translator.translate("NotificationCenter.Notification.Title.OffloadingSucceeded"),
                Translator.format("NotificationCenter.Notification.Message.OffloadingSucceeded", settings.getSourceName(), resource.getParent().getName())));
        }
    }

    /**
     * Null-safe, so end states also work when no system activity was started.
     */
    private void endOsActivity(NSProcessInfo.Activity activity) {
        if (activity != null) {
            LOG.debug("Telling OSX activity ended: " + activity);
            NSProcessInfo.processInfo().endActivity(activity);
        }
    }

    private void completeOffloading(NSProcessInfo.Activity activity) {

        // Retry settings copy the originals but target only this task's destination,
        // resource.getParent(), so a retry reruns one destination rather than all of them.
        if (!failures.isEmpty()) {
            final OffloadingSettings retrySettings = OffloadingSettings.toBuilder(settings)
                .setDestinationsUnchecked(Collections.singleton(resource.getParent())).build();

            final ImmutableMap<String, Object> holder = ImmutableMap.of("offloadingFailureHolder",
                new OffloadingFailureHolder(settings.getSource(), resource, failures, () -> {
                    controller.offload(retrySettings);
                    return null;
                }));
            // withAttributes yields a new descriptor; the change event is published under the
            // current id before the holder is replaced.
            final ActivityDescriptor updated = activeOperation.get().withAttributes(holder);
            eventBus.publish(ActivityEventFactory.descriptorChanged(activeOperation.get().getId(), updated));
            this.activeOperation.set(updated);
        }

        try {
            // Indexing runs only when resource is a file; an IOException is logged and does not
            // stop the steps below.
            if (resource.isFile()) {
                publisher.indexResources(Collections.singleton(resource));
            }
        } catch (IOException e) {
            LOG.warn("error publishing resource changes", e);
        }

        // The controller's listener takes this event's getParent() off its pending destinations.
        // The collected results are published once that set is empty.
        eventBus.publish(ItemHolders.newResourceHolder(resource));
        // Per-file failures turn the activity's end into a failed event that lists every failed
        // item. A failed task with an empty failure map ends as ended here, while notifyResult
        // still reports it as failed.
        if (!failures.isEmpty()) {
            eventBus.publish(ActivityEventFactory.failed(activeOperation.get().getId(),
                "Offloading failed for items " + Joiner.on(", ").join(failures.keySet())));
        } else {
            eventBus.publish(ActivityEventFactory.ended(activeOperation.get().getId()));
        }

        // Released last, after all events for this destination have been published.
        endOsActivity(activity);
    }

    /**
     * Translated description built from the labels that describeResource gives the source and the
     * target.
     */
    private String describeActivity() {
        return Translator.format("Activity.Offloading.Description",
            describeResource(settings.getSource()),
            describeResource(resource));
    }

    private String describeResource(Folder r) {
        // Labels a folder by its volume: the display name of the mount point's root, plus the
        // folder's own name when the folder is not that root. Example: a folder Clips on a volume
        // shown as Card A gives "Clips (Card A)", while the root itself gives just "Card A".
        MountPoint mountPoint = mediaRegistry.getMountPoint((FileObject) r);
        String name = FileDisplayName.displayName(new File(mountPoint.getLocation().getRoot().toUri()));
        if (!mountPoint.getLocation().getRoot().equals(r)) {
            name = String.format("%s (%s)", r.getName(), name);
        }
        return name;
    }
}
