/*
 * Follows one destination's copy task through its states and turns them into activity events,
 * notifications and, on OSX 10.9 or later, a system activity. Entering WAITING builds the activity
 * descriptor and stores it in the job reference shared with the task, and RUNNING marks it
 * started. CANCELLED, FAILED and FINISHED each run finish. finish attaches a retry when items
 * failed, refreshes the destination's metadata, reports the destination back to the manager and
 * ends the activity. FAILED and FINISHED also post a success or failure notification; CANCELLED
 * posts none.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.lanteno.inject.BindingContext;
import de.lanteno.support.events.EventBus;
import de.lanteno.apple.frameworks.foundation.NSProcessInfo;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.activity.DeviceHolder;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.index.DisplayNames;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingTaskListener implements StateListener<Void> {

    private static final String ACTIVITY_LABEL = "Offloading";
    private static final Logger logger = LoggerFactory.getLogger(OffloadingManager.class);
    private final OffloadingManager manager;
    private final OffloadingSettings settings;
    private final Folder destination;
    private final AtomicReference<ActivityDescriptor> currentJob;
    private final ConcurrentMap<FsNode, Exception> failures;
    private final EventBus eventBus;
    private final IndexControl mediaManager;
    private final MountPointRegistry mediaResolver;
    /**
     * Written on RUNNING and read when the task ends. It stays null off OSX 10.9 or later, or when
     * RUNNING never came.
     */
    private volatile NSProcessInfo.Activity activity;

    OffloadingTaskListener(final OffloadingManager manager,
                           final OffloadingSettings settings,
                           final Folder destination,
                           final AtomicReference<ActivityDescriptor> currentJob,
                           final ConcurrentMap<FsNode, Exception> failures,
                           final EventBus eventBus,
                           final IndexControl mediaManager,
                           final MountPointRegistry mediaResolver) {
        this.manager = manager;
        this.settings = settings;
        this.destination = destination;
        this.currentJob = currentJob;
        this.failures = failures;
        this.eventBus = eventBus;
        this.mediaManager = mediaManager;
        this.mediaResolver = mediaResolver;
    }

    @Override
    public void onStateChanged(Task<Void> task, ExecutionState oldState, ExecutionState newState) {
        // The field is read once here. RUNNING replaces the local and writes it back, and the
        // terminal states pass it to finish.
        NSProcessInfo.Activity activity = this.activity;
        switch (newState) {
            case WAITING: {
                // Records the destination as output, and the mount points of the destination and
                // the source as busy devices.
                Map<String, Object> attributes = ImmutableMap.of(
                        "outputResources", ImmutableList.of(destination),
                        "targetDeviceBusy", new DeviceHolder(mediaResolver.findMountPointOf(destination)),
                        "sourceDeviceBusy", new DeviceHolder(mediaResolver.findMountPointOf(settings.getSource())));
                ActivityDescriptor activityDescriptor =
                        new ActivityDescriptor(task, describeActivity(), ACTIVITY_LABEL, attributes);
                currentJob.set(activityDescriptor);
                eventBus.post(ActivityEvents.scheduled(activityDescriptor));
                // A progress of -1 is posted straight after scheduling, before the task has
                // reported anything.
                eventBus.post(ActivityEvents.progress(activityDescriptor.getId(), -1));
                break;
            }
            case RUNNING: {
                // Assumes WAITING already stored the descriptor. Otherwise currentJob.get() is
                // null and getId throws NullPointerException. The same precondition holds in
                // finish.
                eventBus.post(ActivityEvents.started(currentJob.get().getId()));
                if (Platform.isOsx() && Platform.isOsxVersionAtLeast("10.9")) {
                    activity = NSProcessInfo.processInfo().beginActivityWithOptions_reason(NSProcessInfo.ActivityOption.NSActivityUserInitiated,
                            NSString.create(ACTIVITY_LABEL));
                    logger.debug("Telling OSX activity started: " + activity);
                    this.activity = activity;
                }
                break;
            }
            // A cancelled task still runs finish, so the destination is reported back and the
            // manager's pending queue still shrinks, but no notification is posted.
            case CANCELLED: finish(activity); break;
            case FAILED: finish(activity); notifyCompletion(true); break;
            case FINISHED: finish(activity); notifyCompletion(false); break;
            default: break;
        }
    }

    /**
     * Success requires both that the task did not fail and that it recorded no per-item failures.
     * A FINISHED task with two failed files therefore still posts the failure notification. The
     * destination is named by the containing folder of the resolved folder.
     */
    private void notifyCompletion(boolean failed) {
        if (!failed && failures.isEmpty()) {
            eventBus.post(new BindingContext(
                    Localizer.translate("NotificationCenter.Notification.Title.OffloadingSucceeded"),
                    Localizer.format("NotificationCenter.Notification.Message.OffloadingSucceeded",
                           settings.getSourceName(),
                           destination.getContainingFolder().getName())));
        }
        else {
            eventBus.post(new BindingContext(
                    Localizer.translate("NotificationCenter.Notification.Title.OffloadingFailed"),
                    Localizer.format("NotificationCenter.Notification.Message.OffloadingFailed",
                           settings.getSourceName(),
                           destination.getContainingFolder().getName())));
        }
    }

    @Override
    public void onJobStateChanged(TaskState oldState, TaskState newState) {
    }

    /**
     * Skips null, which is the value when no system activity was begun.
     */
    private void endActivity2(NSProcessInfo.Activity activity) {
        if (activity != null) {
            logger.debug("Telling OSX activity ended: " + activity);
            NSProcessInfo.processInfo().endActivity(activity);
        }
    }

    /**
     * The failure map decides both whether a retry is attached and whether the activity is closed
     * as failed or as ended.
     */
    private void finish(NSProcessInfo.Activity activity) {
        if (!failures.isEmpty()) {
            // The rerun keeps every setting but replaces the destination list with this
            // destination's containing folder alone, so other destinations are not copied again.
            OffloadingSettings replaySettings = OffloadingSettings.toBuilder(settings).replaceDestinations(Collections.singleton(destination.getContainingFolder())).build();
            Map<String, Object> attributes =
                    ImmutableMap.of("offloadingFailureHolder",
                            new OffloadResult(settings.getSource(), destination, failures, () -> {
                                manager.startOffloading(replaySettings);
                                return null;
                            }));
            ActivityDescriptor failureActivityDescriptor = currentJob.get().withAttributes(attributes);
            eventBus.post(ActivityEvents.descriptorChanged(currentJob.get().getId(), failureActivityDescriptor));
            // Stored back so that the later events in this method read the descriptor carrying the
            // retry data.
            currentJob.set(failureActivityDescriptor);
        }
        // A metadata refresh failure is only logged, so the destination is still reported and the
        // activity is still closed.
        try {
            if (destination.exists()) {
                mediaManager.addMetadata(Collections.singleton(destination));
            }
        }
        catch (Exception e) {
            logger.warn("error publishing resource changes", e);
        }
        // The manager's drain handler counts this report. Without it, that run would never post
        // its result map.
        eventBus.post(Wrappers.newDestinationHolder(destination));
        if (!failures.isEmpty()) {
            // The message joins the failed items' string forms with commas, so two items x and y
            // give "x, y".
            eventBus.post(ActivityEvents.failed(currentJob.get().getId(), "Offloading failed for items " + Joiner.on(", ").join(failures.keySet())));
        }
        else {
            eventBus.post(ActivityEvents.ended(currentJob.get().getId()));
        }
        endActivity2(activity);
    }

    private String describeActivity() {
        return Localizer.format("Activity.Offloading.Description", describeResource(settings.getSource()), describeResource((destination)));
    }

    /**
     * Names a folder by the display name of its mount point's root, adding the folder's own name
     * when the folder is not that root. A folder Card01 on a mount displayed as Backup gives
     * "Card01 (Backup)", and the root itself gives just "Backup".
     */
    private String describeResource(Folder resource) {
        MountPoint mountPoint = mediaResolver.findMountPointOf(resource);
        String displayName = DisplayNames.displayNameOf(new File(mountPoint.getLocation().getRoot().toUri()));
        if (mountPoint.getLocation().getRoot().equals(resource)) {
            return displayName;
        }
        else {
            return String.format("%s (%s)", resource.getName(), displayName);
        }
    }

}
