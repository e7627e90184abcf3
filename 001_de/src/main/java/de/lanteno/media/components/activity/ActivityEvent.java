/*
 * Unchangeable message about one activity's lifecycle. It identifies the activity by descriptor or
 * by id and, depending on its type, carries progress, a message or a changed descriptor.
 */
package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;

public class ActivityEvent {


    /**
     * Marks events that carry no progress value.
     */
    public static final double NO_PROGRESS = -1;
    private final ActivityDescriptor descriptor;
    private final String activityId;
    private final ActivityEventType type;
    private final double progressPercent;
    private final String message;
    private final ActivityDescriptor changedDescriptor;


    /**
     * Needs a descriptor or an id, plus a non-null type. A given descriptor's id wins over
     * activityId: descriptor id "x" with activityId "y" yields "x". The constructor is
     * package-private, so events are created inside this package.
     */
    ActivityEvent(ActivityDescriptor descriptor, String activityId, ActivityEventType type, double progressPercent, String message, ActivityDescriptor changedDescriptor) {
        Preconditions.checkArgument(descriptor != null || activityId != null, "neither descriptor nor ID set");
        Preconditions.checkNotNull(type, "event type not set");
        this.activityId = descriptor != null ? descriptor.getId() : activityId;
        this.descriptor = descriptor;
        this.type = type;
        this.progressPercent = progressPercent;
        this.message = message;
        this.changedDescriptor = changedDescriptor;
    }


    public ActivityDescriptor getDescriptor() {
        return descriptor;
    }


    public ActivityEventType getType() {
        return type;
    }


    public String getActivityId() {
        return activityId;
    }


    public double getProgressPercent() {
        return progressPercent;
    }


    public String getMessage() {
        return message;
    }


    public ActivityDescriptor getChangedDescriptor() {
        return changedDescriptor;
    }


    @Override
    public String toString() {
        return "ActivityEvent ["
                + "activityDescriptor=" + descriptor
                + ", type=" + type
                + ", progressPercent=" + progressPercent
                + "]";
    }

}
