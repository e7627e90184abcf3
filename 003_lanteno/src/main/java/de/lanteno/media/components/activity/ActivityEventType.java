package de.lanteno.media.components.activity;

/**
 * Lifecycle stages carried by ActivityEvent and stored as an ActivityRecord's state.
 */
public enum ActivityEventType {
  SCHEDULED, STARTED, PROGRESS ,DESCRIPTOR_CHANGED, ENDED , FAILED
}
