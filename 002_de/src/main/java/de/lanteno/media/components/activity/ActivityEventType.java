/*
 * Lifecycle stages an event reports; ActivityMonitor.consume switches on each.
 */
package de.lanteno.media.components.activity;

public enum ActivityEventType {
	SCHEDULED,
	STARTED,
	PROGRESS,
	ENDED;

}
