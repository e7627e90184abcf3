/*
 * Turns the scheduler's state changes for a Vantage polling task into activity events on the event
 * bus, and on success or failure adds a notification event that carries the job name. The WAITING
 * state creates the ActivityDescriptor and stores it in the shared holder. Later states read its
 * id from that holder, so they rely on WAITING having come first. On macOS the RUNNING state
 * begins a user-initiated process activity, and CANCELLED, FAILED and FINISHED end it. A cancel
 * also asks the server to stop the job, and a stop failure is logged, not thrown.
 */
package de.lanteno.media.components.telestream;

import de.lanteno.apple.frameworks.foundation.NSProcessInfo;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.inject.BindingContext;
import de.lanteno.support.events.EventBus;
import de.lanteno.base.Holder;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VantageJobListener implements StateListener<Void> {

	/**
	 * Fixed type label given to each ActivityDescriptor, unlike jobName, which comes from the job
	 * inputs.
	 */
	private static final String JOB_NAME = "Vantage Job";
	private Logger logger = LoggerFactory.getLogger(VantageJobListener.class);
	private final Holder<VantageJob> jobHolder;
	private final VantageService service;
	private final EventBus publisher;
	private final Holder<ActivityDescriptor> activityHolder;
	private final String jobName;
	// OS X activity begun when the job starts running, ended when it fails, finishes or is cancelled
	private NSProcessInfo.Activity activity;

	/**
	 * The job and activity holders are the same instances the polling task gets in
	 * VantageService.submitJob, so both see one job and one descriptor.
	 */
	VantageJobListener(@Nonnull Holder<VantageJob> jobHolder, @Nonnull String jobName,
			@Nonnull Holder<ActivityDescriptor> activityHolder, @Nonnull VantageService service, @Nonnull EventBus publisher) {
		this.jobHolder = jobHolder;
		this.jobName = jobName;
		this.activityHolder = activityHolder;
		this.service = service;
		this.publisher = publisher;
	}

	@Override
	public void onStateChanged(Task task, ExecutionState oldState, ExecutionState newState) {
		VantageJob job = jobHolder.get();
		// The job is null when VantageService.submitAndFetchJob failed and returned null, and then
		// no activity events are published for any state.
		if (job == null) {
			logger.warn("Vantage job was not created/submitted, cannot publish activity.");
			return;
		}
		switch (newState) {
		case WAITING:
			ActivityDescriptor descriptor = new ActivityDescriptor(task, jobName, JOB_NAME);
			activityHolder.setValue(descriptor);
			publisher.publish(ActivityEvents.scheduled(descriptor));
			// Publishes -1.0 as the first progress value, before any progress comes from the
			// server.
			publisher.publish(ActivityEvents.progress(descriptor.getId(), -1.0));
			break;
		case CANCELLED:
			try {
				logger.debug("Requesting stop of job for id {}", job.getId());
				// A false result means the server answered but did not report the job stopped. A
				// connection failure is caught below, so the activity is still ended either way.
				boolean result = service.stopJob(job); 
				if (result) {
					logger.info("Successfully stopped vantage job vor id {}", job.getId());
				} else {
					logger.warn("Could not stop vantage job for id {}", job.getId());
				}
			} catch (VantageConnectionException e) {
				// The caught exception is wrapped once more only for the log entry, and the
				// failure is not rethrown.
				logger.error("Error cancelling vantage job.", new VantageConnectionException(e));
			}
			endActivity3(activity);
			break;
		case RUNNING:
			publisher.publish(ActivityEvents.started(activityHolder.get().getId()));
			// Outside macOS, or when the version check fails, activity stays null, and the
			// endActivity3 calls below do nothing.
			if (Platform.isMacOs() && Platform.isMacOsVersion("10.9")) {
				activity = NSProcessInfo.processInfo()
						.beginActivityWithOptions_reason(
								NSProcessInfo.ActivityOption.NSActivityUserInitiated,
								NSString.create("Vantage Job"));
				logger.debug("Telling OSX activity started: " + activity);
			}
			break;
		case FAILED:
			Exception e = task.getException();
			logger.error("Run failed with exception.", e);
			// The failure message shown for the activity is the message of the task's own
			// exception.
			publisher.publish(ActivityEvents.failed(activityHolder.get().getId(), e.getMessage()));
			endActivity3(activity);
			publishResult(true, job);
			break;
		case FINISHED:
			publisher.publish(ActivityEvents.ended(activityHolder.get().getId()));
			endActivity3(activity);
			publishResult(false, job);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Task-level state changes are ignored, and only execution state drives events.
	 */
	@Override
	public void onJobStateChanged(TaskState oldState, TaskState newState) {
	}

	/**
	 * Posts a BindingContext holding a localized success or failure title and the job name, and
	 * the fail flag only chooses the title key.
	 */
	private void publishResult(boolean fail, VantageJob job) {
		if (fail) {
			logger.debug("Publishing info to OSX notification center about the failed activity");
			publisher.publish(new BindingContext(
					Localizer.translate("NotificationCenter.Notification.Title.Vantage.JobFailed"),
					job.getName()));
		} else {
			logger.debug("Publishing info to OSX notification center about the successful activity");
			publisher.publish(new BindingContext(
					Localizer.translate("NotificationCenter.Notification.Title.Vantage.JobSucceeded"),
					job.getName()));
		}
	}

	/**
	 * The null check covers runs where no process activity was begun, such as on non-macOS
	 * platforms.
	 */
	private void endActivity3(NSProcessInfo.Activity activity) {
		if (activity != null) {
			logger.debug("Telling OSX activity ended: {}", activity);
			NSProcessInfo.processInfo().endActivity(activity);
		}
	}

}
