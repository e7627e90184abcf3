/*
 * Static helpers that build an ActivityEvent for each lifecycle stage. Each helper picks the
 * progress value and message for its stage, so callers need not use the package-private
 * constructors.
 */
package de.lanteno.media.components.activity;

import static com.google.common.base.Preconditions.checkNotNull;
import static de.lanteno.media.components.activity.ActivityEvent.NO_PROGRESS;
import static de.lanteno.media.components.activity.ActivityEventType.ENDED;
import static de.lanteno.media.components.activity.ActivityEventType.PROGRESS;
import static de.lanteno.media.components.activity.ActivityEventType.SCHEDULED;
import static de.lanteno.media.components.activity.ActivityEventType.STARTED;

public class ActivityEventFactory {

	public ActivityEventFactory() {
	}

	public static ActivityEvent scheduled(ActivityDescriptor descriptor) {
		checkNotNull(descriptor);
		// A null descriptor throws NullPointerException here; the other helpers rely on the same
		// check in the ActivityEvent constructor.
		return new ActivityEvent(descriptor, SCHEDULED, NO_PROGRESS);
	}

	public static ActivityEvent started(ActivityDescriptor descriptor) {
		return new ActivityEvent(descriptor, STARTED, NO_PROGRESS);
	}

	public static ActivityEvent progress(ActivityDescriptor descriptor, double progressPercent) {
		checkNotNull(progressPercent);
		return new ActivityEvent(descriptor, PROGRESS, progressPercent);
	}

	public static ActivityEvent ended(ActivityDescriptor descriptor) {
		checkNotNull(descriptor);
		// A normal end reports 100% and no message, so ActivityMonitor sets the entry label to
		// null.
		return new ActivityEvent(descriptor, ENDED, 100d);
	}

    public static ActivityEvent endedWithError(ActivityDescriptor descriptor, String errorMessage) {
        checkNotNull(descriptor);
        // Uses the same ENDED type as a normal end and differs only by its message and
        // NO_PROGRESS; the monitor shows the message as the entry label.
        return new ActivityEvent(descriptor, ENDED, errorMessage);
    }
}
