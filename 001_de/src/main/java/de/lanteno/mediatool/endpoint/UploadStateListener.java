/*
 * Creates the activity descriptor when the upload task enters WAITING, and stores it in the
 * reference that UploadProgressListener reads. It also posts a scheduled event and an
 * indeterminate progress event. FINISHED and CANCELLED post an ended event; every other state is
 * ignored.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.mediatool.Resources;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import java.util.concurrent.atomic.AtomicReference;

class UploadStateListener implements StateListener<Void> {

    final DeliveryRequest upload;

    final Connection source;

    final UploadController controller;

    final AtomicReference<ActivityDescriptor> resultRef;

    UploadStateListener(UploadController controller, DeliveryRequest upload, Connection source, AtomicReference<ActivityDescriptor> descriptor) {
        this.controller = controller;
        this.upload = upload;
        this.source = source;
        this.resultRef = descriptor;
    }

    @Override
    public void onStateChanged(Task<Void> task, ExecutionState oldState, ExecutionState newState) {
        switch (newState) {
            case WAITING:
                String title = upload.getProjectTitle();
                // Calls isEmpty on the project title directly, so the request must carry a
                // non-null title.
                String msg = Resources.formatText("Activity.Transfer.Description2", (!title.isEmpty() ? " (" + title + ")" : ""), source.getEndpoint().getDisplayName());
                ActivityDescriptor notification = new ActivityDescriptor(task, msg, UploadController.UPLOAD_TITLE);
                resultRef.set(notification);
                controller.eventBus.post(ActivityEvents.scheduled(notification));
                // post empty progress
                controller.eventBus.post(ActivityEvents.progress(notification.getId(), -1.0));
                break;
            case FINISHED:
                // FINISHED passes the descriptor itself while CANCELLED passes only its id. Both
                // depend on WAITING having filled the reference first.
                controller.eventBus.post(ActivityEvents.ended(resultRef.get()));
                break;
            case CANCELLED:
                controller.eventBus.post(ActivityEvents.ended(resultRef.get().getId()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onJobStateChanged(TaskState oldState, TaskState newState) {
        // empty on purpose
    }
}
