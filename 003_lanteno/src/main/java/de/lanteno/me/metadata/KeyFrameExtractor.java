/*
 * Schedules an export task that extracts key frames from one input video to a target URI, after a
 * metadata license check. The scheduler configures the task and a listener is attached. That
 * listener publishes state events under the KEY_FRAME_EXTRACTION type, with a description and the
 * target. The task is then submitted, and its name is returned as the job reference.
 */
package de.lanteno.me.metadata;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.me.exception.UnlicensedFeatureException;
import de.lanteno.me.exception.UnsupportedFeatureException;
import de.lanteno.me.licensing.MediaEngineFeature;
import de.lanteno.me.resource.FolderMediaContainerInput;
import de.lanteno.me.task.MediaExportTask;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;

import java.net.URI;

public class KeyFrameExtractor {
	private final SchedulerService jobScheduler;
	private final EventBroker eventPublisher;
	private final PermissionChecker licenseChecker;
	private final MediaInputResolver pathResolver;

	public KeyFrameExtractor(SchedulerService jobScheduler, EventBroker eventPublisher, PermissionChecker licenseChecker, MediaInputResolver pathResolver) {
		this.jobScheduler = jobScheduler;
		this.eventPublisher = eventPublisher;
		this.licenseChecker = licenseChecker;
		this.pathResolver = pathResolver;
	}

	public String extractKeyFrames(FolderMediaContainerInput input, URI target) {
		checkLicense();
		// Any count other than one is refused before scheduling, which the getFirst call below
		// relies on.
		if (input.uri().size() != 1) {
			throw new UnsupportedFeatureException("API supports exactly 1 input uri in this version");
		}

		Scheduler scheduler = jobScheduler.getScheduler();
		// The listener is attached before the task is submitted.
		return scheduler.submit(scheduler.configure(new MediaExportTask(input, target, pathResolver))
						.addListener(TaskStateListener.create(
								eventPublisher,
								"KEY_FRAME_EXTRACTION",
								"Extracts the key frames from video " + input.uri().getFirst() + " to " + target,
								target.toString()))
						.get())
				.getName();
	}

	private void checkLicense() {
		// The META_DATA feature is checked, not one named for key frames.
		if (!licenseChecker.hasPermission(MediaEngineFeature.META_DATA)) {
			throw new UnlicensedFeatureException(MediaEngineFeature.META_DATA, "Key frame extraction not permitted with active license");
		}
	}
}
