/*
 * One immutable message about an activity's lifecycle. It carries the type, an id, and the fields
 * that fit that type: a descriptor, a progress value, an error message or a replacement
 * descriptor. Instances are created only inside this package, by ActivityEventFactory.
 */
package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;

public class ActivityEvent {

  /**
   * Marks events that carry no progress value.
   */
  public static final double NO_PROGRESS = -1D;
  private final ActivityDescriptor descriptor;
  private final String activityId;
  private final ActivityEventType type;
  private final double progressPercent;
  private final String errorMessage;
  private final ActivityDescriptor newDescriptor;


  ActivityEvent(ActivityDescriptor descriptor, String  activityID, ActivityEventType type, double progressPercent, String errorMessage ,
      ActivityDescriptor newDescriptor ) {
    super();
    // At least one of descriptor and id is needed. When a descriptor is given, its id wins over
    // the activityID argument.
    Preconditions.checkArgument( descriptor!=null || activityID != null , "neither descriptor nor ID set");
    Preconditions.checkNotNull( type , "event type not set");
    this.activityId = descriptor!=null ? descriptor.getId() : activityID;
    this.descriptor = descriptor;
    this.type = type;
    this.progressPercent = progressPercent;
    this.errorMessage = errorMessage;
    this.newDescriptor = newDescriptor;

  }



  public ActivityDescriptor getDescriptor () {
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



  public String getErrorMessage() {
    return errorMessage;
  }



  @Override
  public String toString() {
    return "ActivityEvent [activityID = " + activityId + ", activityDescriptor=" + descriptor + ", type="
        + type + ", progressPercent=" + progressPercent + "]";
  }



  public ActivityDescriptor getNewDescriptor() {
    return newDescriptor;
  }

}
