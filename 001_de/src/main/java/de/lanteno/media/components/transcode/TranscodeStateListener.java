/*
 * Follows one transcode task through its execution states and turns each state into activity
 * events on the Transcoder's event bus. On WAITING it creates the ActivityDescriptor and stores it
 * in the shared AtomicReference; later states read the id from there, so WAITING must come first.
 * On RUNNING on macOS it opens a user-initiated process activity, which ends when the task
 * finishes, is cancelled or fails. In each of those three cases the job's extra inputs and outputs
 * are passed to the hierarchy reader, and errors there are logged, not thrown.
 */
package de.lanteno.media.components.transcode;

import com.google.common.collect.Iterables;

import de.lanteno.apple.frameworks.foundation.NSProcessInfo;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.inject.BindingContext;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class TranscodeStateListener implements StateListener<Void> {
    /**
     * Set only on RUNNING on macOS when the version check passes; otherwise it stays null, and
     * endOsxActivity checks for that.
     */
    private NSProcessInfo.Activity activity;

    final TranscodeJob source;
    /**
     * Raw map handed unchanged to each ActivityDescriptor.
     */
    final Map map;
    /**
     * Empty until WAITING; every later state dereferences it, so a task that skips WAITING throws
     * NullPointerException there.
     */
    final AtomicReference reference;
    final Transcoder transcoder;

    TranscodeStateListener(Transcoder transcoder, TranscodeJob source, Map map, AtomicReference reference) {
        this.transcoder = transcoder;
        this.source = source;
        this.map = map;
        this.reference = reference;
    }

    @Override
    public void onStateChanged(Task<Void> task, ExecutionState oldState, ExecutionState newState) {
        transcoder.log.debug("run state changed {} -> {}", oldState, newState);
        String jobName;
        switch (newState) {
            case WAITING:
                jobName =this.source.getDescription();
                // The descriptor holds the task, the job description, the fixed label
                // "Transcoding" and the map.
                ActivityDescriptor activityDescriptor = new ActivityDescriptor(task, jobName, "Transcoding", this.map);
                this.reference.set(activityDescriptor);
                transcoder.eventBus.publish(ActivityEvents.scheduled(activityDescriptor));
                break;
            case RUNNING:
                transcoder.eventBus.publish(ActivityEvents.started(((ActivityDescriptor)this.reference.get()).getId()));
                if (Platform.isMacOs()) {
                    // The activity is opened only when Platform.isMacOsVersion("10.9") is true.
                    if (Platform.isMacOsVersion("10.9")) {
                        this.activity = NSProcessInfo.processInfo().beginActivityWithOptions_reason(NSProcessInfo.ActivityOption.NSActivityUserInitiated,
                                NSString.create("Transcoding"));
                        transcoder.log.debug("Telling OSX activity started: " + this.activity);
                    }
                }
                break;
            // A cancellation is published as ended, not failed, and whatever was produced is still
            // published.
            case CANCELLED:
                transcoder.eventBus.publish(ActivityEvents.ended(((ActivityDescriptor)this.reference.get()).getId()));
                this.publishPartialResults();
                break;
            case FAILED:
                // The failure message comes from the task's exception and is null if there is
                // none. A notification with a translated title and the input item's name follows.
                transcoder.eventBus.publish(ActivityEvents.failed(((ActivityDescriptor)this.reference.get()).getId(), (task.getException() != null) ? task.getException().getMessage() : null));
                transcoder.eventBus.publish(new BindingContext(Localizer.translate("NotificationCenter.Notification.Title.TranscodingFailed"), this.source.input.getItem().getName()));
                this.publishPartialResults();
                break;
            case FINISHED:
                // Errors while publishing are logged so that the ended event, the notification and
                // the end of the macOS activity still happen.
                try {
                    transcoder.hierarchyReader.addMetadata(this.source.extraInputs);
                    transcoder.hierarchyReader.reindexItems(this.source.outputs);
                } catch (Exception e) {
                    transcoder.log.warn("error publishing resource changes", e);
                }
                transcoder.eventBus.publish(ActivityEvents.ended(((ActivityDescriptor)this.reference.get()).getId()));
                transcoder.eventBus.publish(new BindingContext(Localizer.translate("NotificationCenter.Notification.Title.TranscodingSucceeded"), this.source.input.getItem().getName()));

                this.endOsxActivity();
                break;
        }
    }

    /**
     * Only execution-state changes are acted on.
     */
    @Override
    public void onJobStateChanged(TaskState oldState, TaskState newState) {
        // job state changes are ignored
    }

    /**
     * Ends the macOS activity opened on RUNNING, if one exists. Shared by the finished, cancelled
     * and failed paths.
     */
    private void endOsxActivity() {
        if (Platform.isMacOs()) {
            if (Platform.isMacOsVersion("10.9") && this.activity != null) {
                transcoder.log.debug("Telling OSX activity ended: " + this.activity);
                NSProcessInfo.processInfo().endActivity(this.activity);
            }
        }
    }

    /**
     * Used after cancellation or failure: publishes what exists and then ends the macOS activity.
     */
    private void publishPartialResults() {
        try {
            // Only extra inputs whose exists() is true are passed on here, unlike FINISHED, which
            // passes all of them.
            transcoder.hierarchyReader.addMetadata(Iterables.filter(this.source.extraInputs, ent -> ent.exists()));
            transcoder.hierarchyReader.reindexItems(this.source.outputs);
        } catch (Exception e) {
            transcoder.log.warn("error publishing resource changes", e);
        }
        this.endOsxActivity();
    }
}
