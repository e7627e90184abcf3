/*
 * Follows the execution of one Conversion and turns its state changes into events, file
 * publications, notifications and a macOS activity. WAITING publishes a scheduled event. RUNNING
 * publishes the new folders and, on macOS 10.9 or later, begins a user-initiated activity.
 * FINISHED publishes all added and changed files, the ended event and a success notification.
 * CANCELLED and FAILED publish only the added files that exist plus the changed ones and the ended
 * event, and FAILED also adds a failure notification. The activity started on RUNNING is held in
 * this instance and ended on FINISHED, CANCELLED or FAILED, so the same listener must receive all
 * of these calls.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.foundation.NSProcessInfo;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.content.RegularFile;
import de.lanteno.scheduling.Execution;
import de.lanteno.scheduling.ExecutionListener;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.TaskState;
import de.lanteno.support.Notification;
import de.lanteno.platform.HardwareSupport;

import java.io.IOException;
import java.util.Map;

class TranscodingRunListener implements ExecutionListener<Void> {

    /**
     * Set on RUNNING and read when the execution ends; it is not cleared after endActivity.
     */
    private NSProcessInfo.Activity osxActivity;

    final Conversion request;
    final Map meta;
    final Transcoder transcoder;

    TranscodingRunListener(Transcoder transcoder, Conversion request, Map meta) {
        this.transcoder = transcoder;
        this.request = request;
        this.meta = meta;
    }

    /**
     * Does nothing off macOS, below 10.9, or when RUNNING never started an activity.
     */
    private void endOsxActivity() {
        if (HardwareSupport.isMac() && HardwareSupport.isAtLeast("10.9") && osxActivity != null) {
            transcoder.logger.debug("Telling OSX activity ended: " + osxActivity);
            NSProcessInfo.processInfo().endActivity(osxActivity);
        }
    }

    @Override
    public void onExecutionStateChanged(Execution<Void> execution, ExecutionState oldState,
                                        ExecutionState newState) {
        transcoder.logger.debug("run state changed {} -> {}", oldState, newState);
        // A new descriptor is built on each change from the execution passed in, with the same
        // title, label and metadata that Transcoder uses for its own descriptor.
        ActivityDescriptor activityDescriptor =
            new ActivityDescriptor(execution, request.getTitle(), Transcoder.TRANSCODING_LABEL, meta);
        if (ExecutionState.WAITING == newState) {
            transcoder.eventBus.publish(ActivityEventFactory.scheduled(activityDescriptor));
        } else if (Sets.newHashSet(ExecutionState.CANCELLED, ExecutionState.FAILED)
            .contains(newState)) {
            // After a cancel or failure, only added files that actually exist on disk are
            // published as added.
            try {
                transcoder.resourceStore
                    .publishAdded(Iterables.filter(request.addedItems, new Predicate<RegularFile>() {
                        public boolean apply(RegularFile input) {
                            return ((RegularFile) input).exists();
                        }
                    }));
                transcoder.resourceStore.publishChanged(request.changedItems);
            } catch (IOException ex) {
                transcoder.logger.warn("error publishing resource changes", ex);
            }
            transcoder.eventBus.publish(ActivityEventFactory.ended(activityDescriptor));
            endOsxActivity();
            if (ExecutionState.FAILED == newState) {
                transcoder.eventBus
                    .publish(new Notification(
                        Localizer.translate("NotificationCenter.Notification.Title.TranscodingFailed"),
                        request.source.getItem().getName()));
            }
        } else if (ExecutionState.FINISHED == newState) {
            try {
                // tell listener about updates
                transcoder.resourceStore.publishAdded(request.addedItems);
                transcoder.resourceStore.publishChanged(request.changedItems);
            } catch (IOException ex) {
                transcoder.logger.warn("error publishing resource changes", ex);
            }
            transcoder.eventBus.publish(ActivityEventFactory.ended(activityDescriptor));
            transcoder.eventBus.publish(new Notification(
                Localizer
                    .get("NotificationCenter.Notification.Title.TranscodingSucceeded"),
                request.source.getItem().getName()));
            endOsxActivity();
        } else if (ExecutionState.RUNNING == newState) {
            try {
                // tell listener about creation
                transcoder.resourceStore.publishAdded(request.addedFolders);
                if (HardwareSupport.isMac() && HardwareSupport.isAtLeast("10.9")) {
                    osxActivity = NSProcessInfo.processInfo().beginActivityWithOptions_reason(
                        NSProcessInfo.ActivityOption.NSActivityUserInitiated,
                        NSString.create("Transcoding"));
                    transcoder.logger.debug("Telling OSX activity started: " + osxActivity);
                }
            } catch (IOException ex) {
                transcoder.logger.warn("error publishing resource changes", ex);
            }
        }
    }

    /**
     * Task-level state changes are ignored; only execution states drive this listener.
     */
    @Override
    public void onTaskStateChanged(TaskState oldState, TaskState newState) {

    }
}
