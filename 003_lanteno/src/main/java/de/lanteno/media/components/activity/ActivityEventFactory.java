package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;

/**
 * Builds one ActivityEvent per lifecycle type and fills only the fields that type uses. Events
 * that carry no progress get NO_PROGRESS. Both ENDED forms report progress as 100.
 */
public class ActivityEventFactory {

  public static ActivityEvent scheduled(  ActivityDescriptor activityDescriptor) {
    Preconditions.checkNotNull( activityDescriptor );
    return new ActivityEvent( activityDescriptor, null, ActivityEventType.SCHEDULED, ActivityEvent.NO_PROGRESS, null, null );
  }

  /**
   * Has no null check of its own, but the ActivityEvent constructor still rejects a null id,
   * because no descriptor is passed.
   */
  public static ActivityEvent started(  String activityID) {
    return new ActivityEvent( null, activityID, ActivityEventType.STARTED, ActivityEvent.NO_PROGRESS, null, null );
  }

  public static ActivityEvent progress(  String activityID, double progressPercents) {
    Preconditions.checkNotNull( progressPercents );
    return new ActivityEvent( null, activityID, ActivityEventType.PROGRESS, progressPercents, null, null );
  }


  public static ActivityEvent ended(  String activityID) {
    Preconditions.checkNotNull( activityID );
    return new ActivityEvent( null, activityID, ActivityEventType.ENDED, 100, null, null );
  }

  /**
   * Also passes the descriptor, so ActivityManager swaps it into the record when its id matches
   * the record's descriptor id.
   */
  public static ActivityEvent ended(  ActivityDescriptor activityDescriptor) {
    Preconditions.checkNotNull( activityDescriptor );
    return new ActivityEvent( activityDescriptor, activityDescriptor.getId() , ActivityEventType.ENDED, 100, null, null );
  }

  public static ActivityEvent failed(  String activityID, String errormessage) {
    Preconditions.checkNotNull( activityID );
    return new ActivityEvent( null, activityID, ActivityEventType.FAILED, ActivityEvent.NO_PROGRESS, errormessage, null );
  }

  /**
   * Only the id is checked, and newDescriptor is passed through unchecked.
   */
  public static ActivityEvent descriptorChanged(  String activityID , ActivityDescriptor newDescriptor ) {
    Preconditions.checkNotNull( activityID );
    return new ActivityEvent( null, activityID, ActivityEventType.DESCRIPTOR_CHANGED, ActivityEvent.NO_PROGRESS, null, newDescriptor );
  }






 }
