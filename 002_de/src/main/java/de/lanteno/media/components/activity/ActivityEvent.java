/*
 * Carries a descriptor, a lifecycle type, a progress percentage and an optional message in final
 * fields. ActivityEventFactory builds these events and ActivityMonitor consumes them.
 */
package de.lanteno.media.components.activity;

import static com.google.common.base.Preconditions.checkNotNull;

public class ActivityEvent {
	/**
	 * Sentinel progress for events that carry no percentage, such as those built with a message.
	 */
	final public static double NO_PROGRESS = -1;

	private final ActivityDescriptor descriptor;
	private final ActivityEventType type;
	private final double progressPercent;

	private final String message;

	/**
	 * A null descriptor or type throws NullPointerException; the message may be null.
	 */
	private ActivityEvent(ActivityDescriptor descriptor, ActivityEventType type, double progressPercent, String message) {
		checkNotNull(descriptor);
		checkNotNull(type);
		this.descriptor = descriptor;
		this.type = type;
		this.progressPercent = progressPercent;
		this.message = message;
	}

	ActivityEvent(ActivityDescriptor activityDescriptor, ActivityEventType type, double progressPercent) {
		this(activityDescriptor, type, progressPercent, null);
	}

	/**
	 * Events that carry a message always report NO_PROGRESS.
	 */
	ActivityEvent(ActivityDescriptor activityDescriptor, ActivityEventType type, String message) {
		this(activityDescriptor, type, NO_PROGRESS, message);
	}

	public ActivityDescriptor getDescriptor() {
		return descriptor;
	}

	public ActivityEventType getType() {
		return type;
	}

	public double getProgressPercent() {
		return progressPercent;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The message is left out of the string form.
	 */
	@Override
	public String toString() {
		return "ActivityEvent [activityDescriptor=" + descriptor + ", type=" + type + ", progressPercent=" + progressPercent + "]";
	}
}
