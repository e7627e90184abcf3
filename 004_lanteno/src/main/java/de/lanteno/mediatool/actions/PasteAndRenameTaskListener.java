/*
 * Turns the scheduler state changes of the paste-and-rename task into activity events. On WAITING
 * it creates the activity descriptor and stores it in the reference shared with the action's
 * progress listeners. On RUNNING and every other state it reads the descriptor from that
 * reference, so it depends on WAITING having been handled first.
 */
package de.lanteno.mediatool.actions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.content.Folder;
import de.lanteno.mediatool.Resources;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.Task;
import de.lanteno.scheduling.TaskState;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Publishes activity events for the task started by {@link PasteAndRenameAction}.
 */
class PasteAndRenameTaskListener implements StateListener<Void>
{
    final Folder destination;
    /**
     * Holds the ActivityDescriptor once WAITING has been handled; empty before that.
     */
    final AtomicReference resultReference;
    final PasteAndRenameAction owner;

    PasteAndRenameTaskListener(PasteAndRenameAction owner, Folder destination, AtomicReference resultReference)
    {
        this.owner = owner;
        this.destination = destination;
        this.resultReference = resultReference;
    }

    @Override
    public void onStateChanged(Task<Void> task, ExecutionState oldState, ExecutionState newState)
    {
        switch (newState) {
            case RUNNING:
                // The id comes from the descriptor stored on WAITING.
                owner.activities.post(ActivityEvents.started(((ActivityDescriptor) resultReference.get()).getId()));
                break;
            case WAITING:
                // The destination folder is recorded as the activity's only output resource.
                ImmutableMap metaData = ImmutableMap.of(
                        "outputResources", ImmutableList.of(destination)
                );
                ActivityDescriptor activity = new ActivityDescriptor(
                        task,
                        Resources.formatText("Activity.PasteAndRename.Description", new Object[]{destination.getName()}),
                        "Transfer",
                        metaData);
                // Stored before the events are posted, so later states and progress updates find
                // the descriptor.
                resultReference.set(activity);
                owner.activities.post(ActivityEvents.scheduled(activity));
                // Progress is posted as -1.0 right after scheduling, before any bytes have been
                // counted.
                owner.activities.post(ActivityEvents.progress(activity.getId(), -1.0));
                break;
            default:
                // Every state other than RUNNING and WAITING posts an ended event for the
                // activity.
                owner.activities.post(ActivityEvents.ended(((ActivityDescriptor) resultReference.get()).getId()));
        }
    }

    /**
     * Job-level state changes produce no events; only the task state drives them.
     */
    @Override
    public void onJobStateChanged(TaskState old, TaskState updated)
    {
    }
}
