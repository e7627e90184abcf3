/*
 * Turns scheduler state changes of one pre-analysis into activity events on the bus. On WAITING it
 * builds the Activity, stores it in the holder shared with PreAnalyzer and PreAnalyzeService,
 * opens the service's latch, and posts a progress of -1. RUNNING posts a running event, and every
 * state without its own case posts a finished event. onTransition does nothing.
 */
package de.lanteno.media.components.preanalyze;

import de.lanteno.events.bus.EventBus;
import de.lanteno.base.Holder;
import de.lanteno.resource.Entry;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.i18n.Messages;
import de.lanteno.scheduling.ScheduledTask;
import de.lanteno.scheduling.SchedulerState;
import de.lanteno.scheduling.TaskHandle;
import de.lanteno.scheduling.Transition;

import java.util.concurrent.CountDownLatch;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * Is responsible for task managment like events and progress reporting
 */
public class PreAnalyzeTask implements ScheduledTask<Void> {

    private static final String ACTIVITY_TYPE = "PreAnalyze";

    private final Holder<Activity> activityHolder;

    private CountDownLatch ready;

    private Iterable<? extends Entry> items;

    private final EventBus eventBus;


    public PreAnalyzeTask(@Nonnull Holder<Activity> activityHolder,
            @Nonnull CountDownLatch ready,
            @Nonnull Iterable<? extends Entry> items,
            @Nonnull EventBus eventBus) {

        this.activityHolder = activityHolder;
        this.ready = ready;
        this.items = items;
        this.eventBus = eventBus;
    }


    @Override
    public void onTransition(Transition from, Transition to) {

    }


    @Override
    public void onStateChanged(TaskHandle<Void> handle, SchedulerState from,
            SchedulerState to) {

        // NEW, PAUSED and CANCEL_REQUESTED post nothing.
        switch (to) {
            case NEW: {

            }
            break;
            case WAITING: {
                // items must be iterable more than once: it is counted, and then its first entry's
                // name (empty when there is none) goes into the description.
                Activity activity = new Activity(handle,
                        Messages.get("Activity.PreAnalyze.Description",
                                StreamSupport.stream(items.spliterator()
                                    , true).count(), items.iterator().hasNext() ? items.iterator().next()
                                    .getName() : ""),
                        ACTIVITY_TYPE);

                // The holder is filled before the latch opens, so preAnalyze reads the new
                // activity rather than null.
                activityHolder.set(activity);

                ready.countDown();

                eventBus.post(ActivityEvents.activityEvent(activity));
                // A progress of -1 is posted before PreAnalyzer reports any real value.
                eventBus.post(
                        ActivityEvents.progressEvent(activity.getId(), -1));
            }
            break;
            case PAUSED: {

            }
            break;
            case RUNNING: {
                // Expects WAITING to have run first, so that the holder contains the activity.
                eventBus.post(ActivityEvents.runningEvent(activityHolder.get().getId()));

            }
            break;
            case CANCEL_REQUESTED: {

            }
            break;
            default: {
                // Any state without its own case posts the finished event for the activity.
                eventBus.post(ActivityEvents.finishedEvent(activityHolder.get().getId()));
            }
            break;
        }
    }
}
