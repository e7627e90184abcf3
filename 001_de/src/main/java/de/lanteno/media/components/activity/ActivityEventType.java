/*
 * Lifecycle stages of an activity, used both as event type and as record status.
 */
package de.lanteno.media.components.activity;

public enum ActivityEventType {

    SCHEDULED, STARTED, PROGRESS, DESCRIPTOR_CHANGED, ENDED, FAILED
}
