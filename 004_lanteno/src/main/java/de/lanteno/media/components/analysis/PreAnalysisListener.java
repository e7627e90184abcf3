/*
 * Follows the scheduler's state changes for an analysis task and turns them into activity events
 * on the event bus. On WAITING it creates the Activity with a description built from the item
 * count and the first item's name, puts it in the shared holder and posts the created event and an
 * initial progress of -1. RUNNING posts started. CANCEL_REQUESTED, NEW and PAUSED post nothing.
 * Every other state posts finished, and all of these events read the activity that WAITING put in
 * the holder. Phase changes are ignored.
 */
package de.lanteno.media.components.analysis;

import de.lanteno.base.Holder;
import de.lanteno.events.bus.EventBus;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.i18n.Messages;
import de.lanteno.scheduling.ExportOptions;
import de.lanteno.scheduling.Task;
import de.lanteno.scheduling.TaskPhase;
import de.lanteno.scheduling.TaskState;

import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

public class PreAnalysisListener implements ExportOptions<Void> {

    private static final String TASK_NAME = "PreAnalyze";

    private final Holder<Activity> activityHolder;
    private Iterable<RegularFile> items;
    private final EventBus progress;

    public PreAnalysisListener(@Nonnull Holder<Activity> activityHolder, @Nonnull Iterable<RegularFile> items, @Nonnull EventBus progress) {
        this.activityHolder = activityHolder;
        this.items = items;
        this.progress = progress;
    }

    @Override
    public void onStateChanged(Task<Void> exportTask, TaskState oldState, TaskState newState) {

        switch(newState) {
            // Any state not listed below, which covers the end states, reports the activity as
            // finished.
            default:
                progress.post(ActivityEvents.finished(activityHolder.get().getId()));
                break;
            case CANCEL_REQUESTED:
                break;
            case NEW:
                break;
            case PAUSED: break;
            case WAITING:
                // The description counts the items and names the first one (empty when there is
                // none), so items must be iterable more than once.
                Activity activity = new Activity(exportTask,
                        Messages.format("Activity.PreAnalyze.Description",
                                StreamSupport.stream(items.spliterator(), true).count(),
                                items.iterator().hasNext() ? items.iterator().next().getName() : ""),
                        TASK_NAME);

                // Stored before any event is posted, so the runner's progress reports and later
                // transitions find the activity.
                activityHolder.set(activity);
                progress.post(ActivityEvents.created(activity));
                // Posts -1 until the runner's first real percentage replaces it.
                progress.post(ActivityEvents.progress(activity.getId(), -1d));
                break;
            case RUNNING:
                progress.post(ActivityEvents.started(activityHolder.get().getId()));
                break;
        }
    }

    @Override
    public void onPhaseChanged(TaskPhase oldPhase, TaskPhase newPhase) {
        // no op
    }
}
