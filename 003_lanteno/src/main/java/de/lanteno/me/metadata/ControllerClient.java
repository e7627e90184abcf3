/*
 * Keeps this worker process known to a controller service over HTTP. Once the application is ready
 * and a controller URL is set, it registers once with its process ID and local port, then
 * schedules periodic validation. A registration or validation that still fails ends the
 * application. Job updates are posted on demand, and a failed post is only logged. Every request
 * goes through execute, which runs it under the retry template and logs each repeated attempt.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;

import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.resource.JobResource;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class ControllerClient {

	private static final Logger logger = LoggerFactory.getLogger(ControllerClient.class);
	private final ShutdownService shutdownService;
	private final ApplicationContext context;

	private final RestTemplate restTemplate;
	private final RetryTemplate retryTemplate;
	private final TaskScheduler taskScheduler;
	private final String controllerUrl;
	private final Duration interval;
	/**
	 * Set in onReady before registration; stays null when no controller URL is configured.
	 */
	private String port;
	/**
	 * Null until onReady schedules it, which is why stop checks it before cancelling.
	 */
	private ScheduledFuture<?> heartbeat;

	public ControllerClient(ShutdownService shutdownService, MediaEngineProperties properties, Duration interval,
			TaskScheduler taskScheduler, ApplicationContext context, RestTemplateBuilder restTemplateBuilder,
			RetryTemplate retryTemplate) {
		this.taskScheduler = taskScheduler;
		this.controllerUrl = properties.getController();
		this.restTemplate = restTemplateBuilder.build();
		this.retryTemplate = retryTemplate;
		this.shutdownService = shutdownService;
		this.interval = interval;
		this.context = context;
	}

	@EventListener(ApplicationReadyEvent.class)
	public void onReady() {
		// With no controller URL, nothing is registered or scheduled, and notifyJobUpdate does
		// nothing either.
		if (!Strings.isNullOrEmpty(controllerUrl)) {
			// The local port is only known once the server has started, so it is read on the ready
			// event rather than in the constructor.
			port = context.getEnvironment().getProperty("local.server.port");
			register();
			// The first validation runs one interval from now, and each later one an interval
			// after the previous run ends.
			heartbeat = taskScheduler.scheduleWithFixedDelay(this::validate, Instant.now().plus(interval), interval);
		}
	}

	@PreDestroy
	public void stop() {
		if (heartbeat != null) {
			// Passing true also interrupts a validation that is running, besides stopping later
			// ones.
			heartbeat.cancel(true);
		}
	}

	private void register() {
		logger.info("Registering worker with controller");
		try {
			// Builds the URL base/workers/<pid>/register and sends the port string as the body;
			// the response body is logged as the controller's pid.
			ResponseEntity<String> response = execute(UriComponentsBuilder.fromUriString(controllerUrl)
					.pathSegment("workers").pathSegment(String.valueOf(ProcessHandle.current().pid())).pathSegment("register")
					.build()
					.toUri(), (t, u) -> t.postForEntity(u, port, String.class));
			logger.info("Successfully registered with controller process (pid: {})", response.getBody());
		} catch (RestClientException e) {
			// This catch is reached only after the retry template has exhausted its attempts.
			logger.error("Failed to register with controller process, giving up", e);
			shutdownService.shutdown();
		}
	}

	private void validate() {
		logger.debug("Validating worker with controller");
		try {
			ResponseEntity<String> response = execute(UriComponentsBuilder.fromUriString(controllerUrl)
					.pathSegment("workers").pathSegment(String.valueOf(ProcessHandle.current().pid())).pathSegment("validate")
					.build()
					.toUri(), (t, u) -> t.postForEntity(u, null, String.class));
			logger.info("Successfully validated worker with controller [pid: {}]", response.getBody());
		} catch (RestClientException e) {
			// A validation that still fails after retries ends the process.
			logger.error("Failed to validate worker with controller process, shutting down", e);
			shutdownService.shutdown();
		}
	}

	public void notifyJobUpdate(JobResource job) {
		if (!Strings.isNullOrEmpty(controllerUrl)) {
			logger.debug("Notifying controller of job update {} with status {}", job.id(), job.status());
			try {
				execute(UriComponentsBuilder.fromUriString(controllerUrl)
						.pathSegment("workers").pathSegment(String.valueOf(ProcessHandle.current().pid())).pathSegment("notifyJobStatus")
						.build()
						.toUri(), (t, u) -> t.postForLocation(u, job));
				logger.debug("Successfully notified controller of job update {}", job.id());
			} catch (RestClientException e) {
				// The failure is logged and swallowed, so the caller's job handling goes on.
				logger.error("Failed to notify controller of job update {}", job.id(), e);
			}
		}
	}

	/**
	 * Applies the call to the shared RestTemplate inside the retry loop. The retry count is zero
	 * on the first attempt, so the error line is logged only from the second attempt on, naming
	 * the previous failure.
	 */
	private <T> T execute(URI url, BiFunction<RestTemplate, URI, T> call) {
		return retryTemplate.execute(context -> {

			int retryCount = context.getRetryCount();

			if (retryCount > 0) {
				Throwable lastThrowable = context.getLastThrowable();
				String errorMessage = lastThrowable != null ? lastThrowable.getMessage() : "<no message>";
				logger.error("Attempt {} to make the controller request [{}] failed: {}", retryCount, url, errorMessage);
			}

			logger.debug("Attempting to make controller request at {}", url);
			return call.apply(restTemplate, url);
		});
	}

}
