/*
 * Turns scheduler state changes of a delivery task into activity events on the owning handler's
 * event bus. On WAITING it creates the Activity and stores it in the shared reference. CANCELLED,
 * FAILED and FINISHED read that Activity back, so they depend on WAITING having been handled
 * first.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.endpoints.DeliveryTarget;
import de.lanteno.media.components.endpoints.TaskResult;
import de.lanteno.mediatool.Resources;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.TaskHandle;
import de.lanteno.scheduling.TaskListener;
import de.lanteno.scheduling.TaskSnapshot;

import java.util.concurrent.atomic.AtomicReference;

class DeliveryStateListener implements TaskListener<TaskResult> {
    final DialogOptions options;
    final DeliveryTarget context;
    final AtomicReference<Activity> activityRef;
    final DeliveryHandler owner;

    DeliveryStateListener(DeliveryHandler owner, DialogOptions options, DeliveryTarget context, AtomicReference<Activity> activityRef) {
        this.owner = owner;
        this.options = options;
        this.context = context;
        this.activityRef = activityRef;
    }

    /**
     * Snapshot updates are ignored; progress is reported by UploadProgressListener.
     */
    @Override
    public void onTaskUpdated(TaskSnapshot oldValue, TaskSnapshot newValue)
    {
    }

    @Override
    public void onStateChanged(TaskHandle<TaskResult> task, ExecutionState oldValue, ExecutionState newValue)
    {
        DeliveryHandler.LOG.debug("run state changed {}, {} -> {}", task, oldValue, newValue);

        // States not listed here post no event.
        switch (newValue)
        {
            case CANCELLED:
            {
                owner.eventBus.post(ActivityEvents.cancelled(activityRef.get().getId()));
                break;
            }
            case FAILED:
            {
                // The failure message is null when the task carries no error.
                owner.eventBus.post(ActivityEvents.failed(activityRef.get().getId(), null != task.getError() ? task.getError().getMessage() : null));
                break;
            }
            case WAITING:
            {
                // The project title must not be null here, since isEmpty is called on it; "Promo"
                // becomes " (Promo)" in the description, and an empty title adds nothing.
                String deliveredTitle = options.getProjectTitle();
                Activity activity = new Activity(
                        task,
                        Resources.formatText("Activity.Transfer.Description2",
                        !deliveredTitle.isEmpty() ? " (" + deliveredTitle + ")" : "",
                        context.getEndpoint().getName()),
                        DeliveryHandler.UPLOAD_LABEL);
                // Stored before the added event is posted, so later callbacks and the job can find
                // it.
                activityRef.set(activity);
                owner.eventBus.post(ActivityEvents.added(activity));
                break;
            }
            case FINISHED:
            {
                owner.eventBus.post(ActivityEvents.finished(activityRef.get()));
                break;
            }
        }
    }
}
