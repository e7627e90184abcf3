package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;

public class ActivityEvents {


    /**
     * indicate a new activity has been created, and the descriptor
     * should be added to the activity manager.
     */
    public static ActivityEvent scheduled(ActivityDescriptor descriptor) {
        // Only SCHEDULED creates a record in ActivityManager, so it must carry a descriptor.
        Preconditions.checkNotNull(descriptor);
        return new ActivityEvent(descriptor, null, ActivityEventType.SCHEDULED, ActivityEvent.NO_PROGRESS, null, null);
    }


    /**
     * A null activityId is rejected by the event constructor, because no descriptor is passed.
     */
    public static ActivityEvent started(String activityId) {
        return new ActivityEvent(null, activityId, ActivityEventType.STARTED, ActivityEvent.NO_PROGRESS, null, null);
    }


    /**
     * Reports the progress of a given activity
     *
     * @param activityId      The activity for which progress is reported
     * @param progressPercent A progress indicator between 0 and 100.
     * @return The event to be reported to the {@link de.lanteno.events.EventBus}
     */
    public static ActivityEvent progress(String activityId, double progressPercent) {
        // No range check: values outside 0 to 100 are passed on unchanged.
        Preconditions.checkNotNull(progressPercent);
        return new ActivityEvent(null, activityId, ActivityEventType.PROGRESS, progressPercent, null, null);
    }


    public static ActivityEvent ended(String activityId) {
        Preconditions.checkNotNull(activityId);
        // Ended events always report 100 percent.
        return new ActivityEvent(null, activityId, ActivityEventType.ENDED, 100, null, null);
    }


    public static ActivityEvent ended(ActivityDescriptor descriptor) {
        Preconditions.checkNotNull(descriptor);
        return new ActivityEvent(descriptor, descriptor.getId(), ActivityEventType.ENDED, 100, null, null);
    }


    public static ActivityEvent failed(String activityId, String message) {
        Preconditions.checkNotNull(activityId);
        return new ActivityEvent(null, activityId, ActivityEventType.FAILED, ActivityEvent.NO_PROGRESS, message, null);
    }


    /**
     * The new descriptor travels separately from the event's own descriptor, which stays null.
     */
    public static ActivityEvent descriptorChanged(String activityId, ActivityDescriptor changedDescriptor) {
        Preconditions.checkNotNull(activityId);
        return new ActivityEvent(null, activityId, ActivityEventType.DESCRIPTOR_CHANGED, ActivityEvent.NO_PROGRESS, null, changedDescriptor);
    }

}
