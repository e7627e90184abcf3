package de.lanteno.media.components.activity;

/**
 * Callbacks that ActivityManager runs on its listeners after it changes its activity map.
 */
public interface ActivityListener {

  void onActivityAdded( ActivityRecord record );

  void onActivityUpdated( ActivityRecord record );

  void onActivitiesRemoved( String... activityIds );
}
