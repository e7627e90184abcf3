/*
 * Subscribes to activity events and turns each one into a job resource. That resource is logged,
 * written as JSON once the job ends or fails, and passed to the controller client. The constructor
 * first validates the optional job log directory, which must be a file URI. The remaining methods
 * list, find and cancel jobs held in the activity manager.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.exception.IllegalOutputSettingException;
import de.lanteno.me.exception.UnsupportedFeatureException;
import de.lanteno.me.metadata2.JobDelegate;
import de.lanteno.me.metadata2.JobResourceMapper;
import de.lanteno.me.resource.JobResource;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.activity.ActivityRecord;
import de.lanteno.scheduling.Task;

import jakarta.inject.Inject;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.json.JsonMapper;

public class JobNotifier {

	private static final Logger logger = LoggerFactory.getLogger(JobNotifier.class);

	private final ActivityManager jobRegistry;
	/**
	 * Null when no log directory is configured. Otherwise the directory may not exist yet, and
	 * file output is skipped until it does.
	 */
	private final File logDirectory;

	@Inject
	public JobNotifier(ActivityManager jobRegistry, MediaInputResolver pathResolver, EventBroker eventBroker,
			JobResourceMapper jobResourceMapper, MediaEngineProperties properties, JsonMapper.Builder jsonMapperBuilder, ControllerClient controllerClient) {
		this.jobRegistry = jobRegistry;
		if (!Strings.isNullOrEmpty(properties.getJobLogDir())) {
			// A value that cannot be parsed fails construction, as does any scheme other than
			// file.
			URI outputDir = pathResolver.parseUri(properties.getJobLogDir())
					.orElseThrow(() -> new IllegalOutputSettingException("Job output dir URI cannot be parsed:" + properties.getJobLogDir()));
			if (!"file".equals(outputDir.getScheme())) {
				throw new UnsupportedFeatureException("Only file-URIs supported in this version");
			}
			this.logDirectory = new File(outputDir);
			if (!this.logDirectory.exists()) {
				// A failed mkdirs only warns; the existence check in the listener keeps file
				// output off until the directory appears.
				if (!this.logDirectory.mkdirs()) {
					logger.warn("Job log output directory could not be created, disabling job log file output until created");
				}
			}
		} else {
			this.logDirectory = null;
		}

		// One pretty-printing writer is built once and shared by all events.
		ObjectWriter jsonMapper = jsonMapperBuilder.build().writer().withDefaultPrettyPrinter();
		eventBroker.subscribe(event -> {
			ActivityRecord record = jobRegistry.getActivity(event.getActivityId());
			// A stored activity record is preferred; without one, the job is built from the event
			// alone.
			var jobResult = jobResourceMapper.toModel(record != null ? JobDelegate.fromV2(record) : JobDelegate.fromV1(event));
			JobResource job = (JobResource) jobResult.getContent();
			if (job == null) {
				logger.warn("Job resource could not be created for event {}, this shouldn't happen", event);
				return;
			}

			try {
				// The switch covers each event type, and frequent ones log lower, with progress
				// only at trace.
				Level finalLevel = switch (event.getType()) {
					case SCHEDULED, ENDED -> Level.INFO;
					case FAILED -> Level.WARN;
					case STARTED, DESCRIPTOR_CHANGED -> Level.DEBUG;
					case PROGRESS -> Level.TRACE;
				};
				if (job.errorCode() != null) {
					logger.atLevel(finalLevel).log("Job with ID [{}] has changed its status to [{}] with error code [{}]", job.id(), job.status(), job.errorCode());
				} else {
					logger.atLevel(finalLevel).log("Job with ID [{}] has changed its status to [{}]", job.id(), job.status());
				}
				// Serialization is work, so it only runs when trace logging is on.
				if (logger.isTraceEnabled()) {
					String json = jsonMapper.writeValueAsString(job);
					logger.trace("Job notification: {}", json);
				}

				if (logDirectory != null && logDirectory.exists()) {
					// Only ended and failed jobs get a file named after the job ID plus .json,
					// replacing any earlier file for that ID.
					if (event.getType() == ActivityEventType.ENDED || event.getType() == ActivityEventType.FAILED) {
						jsonMapper.writeValue(new File(logDirectory, job.id() + ".json"), job);
					}
				}
				// Progress also reaches the controller; scheduled, started and descriptor changes
				// do not.
				if (event.getType() == ActivityEventType.ENDED || event.getType() == ActivityEventType.FAILED || event.getType() == ActivityEventType.PROGRESS) {
					controllerClient.notifyJobUpdate(job);
				}
			} catch (JacksonException e) {
				logger.warn("Couldn't build json string", e);
			}
		}, ActivityEvent.class);
	}

	public List<ActivityRecord> listJobs() {
		return jobRegistry.getActivities();
	}

	public Optional<ActivityRecord> findJob(String id) {
		return Optional.ofNullable(jobRegistry.getActivity(id));
	}

	public Optional<ActivityRecord> cancelJob(String id) {
		ActivityRecord activityRecord = jobRegistry.getActivity(id);
		if (activityRecord != null) {
			// The descriptor may hold no job, in which case nothing is cancelled.
			Task<?> future = activityRecord.getDescriptor().getJob();
			if (future != null) {
				// Only tasks that are scheduled, failed or retrying are cancelled. The record is read
				// again afterwards, so the result reflects the cancel. Empty when no record exists.
				if (future.isScheduledTask() || future.getException() != null || future.isRetrying()) {
					logger.debug("Canceling {}", future);
					future.cancel(true);
				}
			}
		}
		return Optional.ofNullable(jobRegistry.getActivity(id));
	}
}
