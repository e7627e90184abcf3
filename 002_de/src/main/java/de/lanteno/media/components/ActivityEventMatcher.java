/*
 * Guava predicate that accepts an activity event only when its type is the same constant passed in
 * at construction, logging every check and its outcome at debug level through LatchFactory's
 * shared logger.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;

final class ActivityEventMatcher implements Predicate<ActivityEvent> {

  final ActivityEventType activityType;

  ActivityEventMatcher(ActivityEventType activityType)
  {
    this.activityType = activityType;
  }

  public boolean matches(ActivityEvent event)
  {
    boolean match = event.getType() == activityType;
    LatchFactory.log.debug("Checking activity event {}, match = {}", event, match);

    return match;
  }

  public boolean apply(ActivityEvent event)
  {
    return matches(event);
  }
}
