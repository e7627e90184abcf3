/*
 * Turns state changes of the pre-analysis task into activity events on the event bus. On WAITING
 * it creates the ActivityDescriptor, stores it in the holder it shares with PreAnalyzer and
 * PreAnalyzeService and releases the service's latch; later states only publish events for that
 * descriptor, so WAITING must come first.
 */
package de.lanteno.media.components.metadata.preanalyze;

import de.lanteno.base.Holder;
import de.lanteno.content.FsNode;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import jakarta.annotation.Nonnull;

import java.util.concurrent.CountDownLatch;
import java.util.stream.StreamSupport;

public class PreAnalyzeListener implements StateListener<Object> {

    private static final String ACTIVITY_NAME = "PreAnalyze";

    private final Holder<ActivityDescriptor> activityHolder;
    /**
     * Counted down once the descriptor is in the holder; PreAnalyzeService waits on it.
     */
    private CountDownLatch registered;
    private Iterable<? extends FsNode> items;
    private final EventBroker eventBus;


    public PreAnalyzeListener(@Nonnull Holder<ActivityDescriptor> activityHolder, @Nonnull CountDownLatch registered, @Nonnull Iterable<? extends FsNode> items,
            @Nonnull EventBroker eventBus) {

        this.activityHolder = activityHolder;
        this.registered = registered;
        this.items = items;
        this.eventBus = eventBus;
    }


    @Override
    public void onStateChanged(Task<Object> future, ExecutionState oldState, ExecutionState newState) {

        switch (newState) {

        case NEW:
            break;

        case WAITING:

            // Iterates items twice, so the iterable must be re-iterable. An empty one yields an
            // empty name.
            java.util.Iterator<? extends FsNode> firstItem = items.iterator();
            String firstName = firstItem.hasNext() ? firstItem.next().getName() : "";
            // Counts the top-level entries as given, so a folder counts as one.
            ActivityDescriptor activityDescriptor = new ActivityDescriptor(future, Translator.format("Activity.PreAnalyze.Description", StreamSupport.stream(items.spliterator(), true).count(), firstName), ACTIVITY_NAME);

            // Set before the latch is released so the waiting PreAnalyzeService reads a filled
            // holder.
            activityHolder.setValue(activityDescriptor);

            registered.countDown();

            eventBus.publish(ActivityEventFactory.scheduled(activityDescriptor));
            // An initial progress of -1 is published until PreAnalyzer reports real values.
            eventBus.publish(ActivityEventFactory.progress(activityDescriptor.getId(), -1));

            break;

        case RUNNING:

            eventBus.publish(ActivityEventFactory.started(activityHolder.get().getId()));
            break;

        case PAUSED:
            break;

        case CANCEL_REQUESTED:
            break;

        // Any state not handled above publishes ended; this branch and RUNNING read the holder,
        // which WAITING fills.
        default:

            eventBus.publish(ActivityEventFactory.ended(activityHolder.get().getId()));
        }
    }


    @Override
    public void onJobStateChanged(TaskState oldState, TaskState newState) {

    }

}
