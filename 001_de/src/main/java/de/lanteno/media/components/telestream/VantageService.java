/*
 * Talks to a Vantage server over REST: it lists and fetches workflows, reads job inputs, submits
 * jobs and queries, restarts or stops them. Connection settings come from the "vantage" settings
 * namespace. They are loaded lazily by ensureConnected into one shared VantageConnection, which
 * every request uses to build its URL. Most calls wrap any failure in VantageConnectionException.
 * submitAndFetchJob instead logs and returns null. submitJob schedules a VantagePollingTask
 * together with a VantageJobListener, and both share the job and activity holders.
 */
package de.lanteno.media.components.telestream;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.support.events.EventBus;
import de.lanteno.base.Holder;
import de.lanteno.base.Pair;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestLoadException;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.media.components.http.RestResponseException;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VantageService {
	

	public static final String LINE_SEPARATOR = "\n";
	public static final String LIST_SEPARATOR = ",";

	/**
	 * Namespace name for the settings, and the keys read inside it by isConfigured and
	 * connectFromSettings.
	 */
	public static final String SETTINGS_SECTION = "vantage";
	public static final String SERVER_ADDRESS_KEY = "serverAddress";
	public static final String SERVER_PORT_KEY = "serverPort";
	public static final String WORKFLOW_ACCEPT_FILTER_KEY = "workflowAcceptFilter";
	public static final String WORKFLOW_REJECT_FILTER_KEY = "workflowRejectFilter";
	public static final String JOB_NAME_PREFIX_KEY = "jobNamePrefix";
	public static final String PATH_MAPPING_KEY = "pathMapping";

	private final Logger logger = LoggerFactory.getLogger(VantageService.class);
	private final DataStore settings;
	private final RestClient webClient;
	private final EventBus publisher;
	private final SchedulerService scheduler;

	/**
	 * Null until connect accepts a candidate or ensureConnected loads one from settings, and
	 * connect(null) clears it again.
	 */
	private VantageConnection connection;

	@Inject
	public VantageService(CustomConfigLoader configLoader, SchedulerService scheduler, EventBus publisher) {
		this.scheduler = scheduler;
		this.publisher = publisher;
		this.settings = configLoader.getSettings().namespace(SETTINGS_SECTION);
		// VantageJobInputsVariable and VantageJobInputsParam each get both an adapter and a
		// serializer, so they are converted in both directions, both when responses are read and
		// when inputs are posted.
		this.webClient = RestClient.create(
				Pair.of(VantageWorkflow.WorkflowState.class, new WorkflowStateTypeAdapter()),
				Pair.of(VantageJob.JobState.class, new JobStateTypeAdapter()),
				Pair.of(Instant.class, new InstantTypeAdapter()),
				Pair.of(VantageJobInputsVariable.class, new VantageJobInputsVariableAdapter()),
				Pair.of(VantageJobInputsVariable.class, new VantageJobInputsVariableSerializer()),
				Pair.of(VantageJobInputsParam.class, new VantageJobInputsParamAdapter()),
				Pair.of(VantageJobInputsParam.class, new VantageJobInputsParamSerializer()));
	}

	public boolean isConfigured() {
		String serverAddress = settings.getString(SERVER_ADDRESS_KEY);
		String serverPort = settings.getString(SERVER_PORT_KEY);
		// Only address and port are needed, and the filters, prefix and path mappings are
		// optional.
		return !Strings.isNullOrEmpty(serverAddress) && !Strings.isNullOrEmpty(serverPort);
	}
	
	private void connectFromSettings() {
		// Throws IllegalStateException when address or port is missing.
		Preconditions.checkState(isConfigured(), "No settings found, cannot load vantage settings");
		String serverAddress = settings.getString(SERVER_ADDRESS_KEY);
		String serverPort = settings.getString(SERVER_PORT_KEY);
		String workflowAcceptFilter = settings.getString(WORKFLOW_ACCEPT_FILTER_KEY);
		String workflowRejectFilter = settings.getString(WORKFLOW_REJECT_FILTER_KEY);
		String jobNamePrefix = settings.getString(JOB_NAME_PREFIX_KEY);
		Map<String, String> pathMappings = settings.getStringMap(PATH_MAPPING_KEY);
		VantageConnection newConnection = new VantageConnection(serverAddress, serverPort, workflowAcceptFilter, workflowRejectFilter, jobNamePrefix);
		newConnection.getPathMappings().putAll(pathMappings);
		connect(newConnection);
	}

	/**
	 * A non-null candidate is probed by fetching its workflow list. On any exception it returns
	 * false and keeps the previous connection; on success the candidate replaces it.
	 */
	public boolean connect(@Nullable VantageConnection candidate) {
		if (candidate == null) {
			connection = candidate;
			return true;
		} else {
			try {
				webClient.execute(RestRequest.get(candidate.buildUrl("Workflows"), VantageWorkflowListResponse.class).build()).requireValue();
			} catch (Exception e) {
				logger.error("Exception during connection to Telestream Vantage server.", e);
				return false;
			}
			connection = candidate;
			return true;
		}
	}

	public boolean isConnected() {
	    return connection != null;
	}

	@SneakyThrows
	public List<VantageWorkflow> listWorkflows() {
		ensureConnected();
		try {
			VantageWorkflowListResponse listResponse = webClient
					.execute(RestRequest.get(connection.buildUrl("Workflows"), VantageWorkflowListResponse.class).build()).requireValue();
			return listResponse.getWorkflowList().stream().filter(wf -> connection.matchesFilters(wf)).collect(Collectors.toList());
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	VantageWorkflow getWorkflow2(@Nonnull String workflowId) throws VantageConnectionException {
		ensureConnected();
		try {
			VantageWorkflowResponse response = webClient
					.execute(RestRequest.get(connection.buildUrl("Workflows/{workflowId}"), VantageWorkflowResponse.class).build(), "workflowId", workflowId)
					.requireValue();
			return response.getWorkflow();
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	public VantageJobInputs getJobInputs(@Nonnull VantageWorkflow workflow) throws VantageConnectionException {
		ensureConnected();
		try {
			return webClient
					.execute(RestRequest.get(connection.buildUrl("Workflows/{workflowId}/JobInputs"), VantageJobInputs.class).build(), "workflowId", workflow.getId())
					.requireValue();
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	public void submitJob(VantageWorkflow workflow, VantageJobInputs inputs) {
		ensureConnected();
		// The holders are shared with the task and listener below, which is how the listener gets
		// the job and the descriptor it creates.
		Holder<VantageJob> jobHolder = new Holder<>();
		Holder<ActivityDescriptor> activityHolder = new Holder<>();
		// The job may be null here if submission failed. The task is still scheduled, and the
		// listener then only logs a warning.
		jobHolder.setValue(submitAndFetchJob(workflow, inputs));
		Scheduler scheduler2 = scheduler.getScheduler();
		scheduler2.submit(scheduler2.configure(new VantagePollingTask(jobHolder, activityHolder, this, publisher))
				.addListener(new VantageJobListener(jobHolder, inputs.getJobName(), activityHolder, this, publisher))
				.get());
	}

	VantageJob getJob2(@Nonnull String jobId) throws VantageConnectionException {
		// Rejects ids made only of zeros and dashes with IllegalStateException, and this check
		// runs before any connection is made.
		Preconditions.checkState(!isBlankJobId(jobId), "%s not a valid job id", jobId);
		ensureConnected();
		try {
			VantageJobResponse jobResponse = webClient
					.execute(RestRequest.get(connection.buildUrl("Jobs/{jobId}"), VantageJobResponse.class).build(), "jobId", jobId)
					.requireValue();
			return jobResponse.getJob();
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	/**
	 * Unlike its siblings it never throws a VantageConnectionException. A failed submit, a blank
	 * returned id or a failed job fetch all give null.
	 */
	VantageJob submitAndFetchJob(VantageWorkflow workflow, VantageJobInputs inputs) {
		ensureConnected();
		String id;
		try {
			id = webClient.execute(RestRequest.post(connection.buildUrl("Workflows/{workflowId}/Submit"), VantageJobSubmitResponse.class).build(inputs),
							"workflowId", workflow.getId())
					.requireValue().getId();
		} catch (Exception e) {
			logger.error("Vantage job submit failed due to connection issues.", new VantageConnectionException(e));
			return null;
		}
		if (isBlankJobId(id)) {
			return null;
		}
		try {
			return getJob2(id);
		} catch (VantageConnectionException e) {
			// SLF4J treats the last Throwable argument as the exception, so the id fills the {}
			// placeholder and the stack trace is logged.
			logger.error("Error obtaining job for ID {} due to connection issues.", id, new VantageConnectionException(e));
			return null;
		}
	}

	int getJobProgress(VantageJob job) throws VantageConnectionException {
		ensureConnected();
		try {
			VantageJobProgressResponse response = webClient
					.execute(RestRequest.get(connection.buildUrl("Jobs/{jobId}/Progress"), VantageJobProgressResponse.class).build(), "jobId", job.getId())
					.requireValue();
			return response.getProgress();
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	String getJobErrorMessage(VantageJob job) throws VantageConnectionException {
		ensureConnected();
		try {
			VantageJobErrorMessageResponse response = webClient.execute(
					RestRequest.get(connection.buildUrl("Jobs/{jobId}/ErrorMessage"), VantageJobErrorMessageResponse.class).build(), "jobId", job.getId())
					.requireValue();
			return response.getMessage();
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	public boolean restartJob(VantageJob job) throws VantageConnectionException {
		ensureConnected();
		try {
			return webClient
					.execute(RestRequest.put(connection.buildUrl("Jobs/{jobId}/Restart"), VantageJobRestartResponse.class).build(), "jobId", job.getId())
					.requireValue().isSuccess();
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	boolean stopJob(VantageJob job) throws VantageConnectionException {
		ensureConnected();
		try {
			return webClient.execute(RestRequest.put(connection.buildUrl("Jobs/{jobId}/Stop"), VantageJobStopResponse.class).build(), "jobId", job.getId())
					.requireValue().isStopped();
		} catch (Exception e) {
			throw new VantageConnectionException(e);
		}
	}

	public boolean pauseJob(VantageJob job) {
		ensureConnected();
		// Always throws after the connection check, so callers get IllegalStateException or
		// NullPointerException first when no connection can be set.
		throw new UnsupportedOperationException("Currently not implemented.");
	}

	/**
	 * With no mappings, the absolute path comes back unchanged. Otherwise the first entry whose
	 * key prefixes the path, in the map's iteration order, rewrites it. For example,
	 * "/Volumes/Media" mapped to "X:" turns "/Volumes/Media/clip/a.mov" into "X:\clip\a.mov".
	 */
	public String toLocalPath(RegularFile file) {
		ensureConnected();
		Map<String, String> pathMappings = connection.getPathMappings();
		String path = FileUtils.fromContent((IoSource) file).getAbsolutePath();
		if (pathMappings.isEmpty()) {
			return path;
		} else {
			for (Map.Entry<String, String> entry : pathMappings.entrySet()) {
				if (path.startsWith(entry.getKey())) {
					return path.replace(entry.getKey(), entry.getValue()).replace("/", "\\");
				}
			}
		}
		// Reached only when mappings exist but none prefixes the path.
		return null;
	}

	/**
	 * Settings are loaded only while no connection is set. If loading is impossible or the probe
	 * fails, connection stays null and checkNotNull throws NullPointerException with the message.
	 */
	private void ensureConnected() {
		if (isConfigured() && !isConnected()) {
			connectFromSettings();
		}
		Preconditions.checkNotNull(connection, "No valid vantage connection was set.");
	}

	// Ids made only of zeros and dashes count as no job
	private static boolean isBlankJobId(String jobId) {
		// The empty string also matches, so an empty id counts as no job too.
		return jobId.matches("[0-]*");
	}
	
	/**
	 * Unlike the request methods it does not call ensureConnected, so it needs a connection
	 * already set.
	 */
	public String getJobNamePrefix() {
		return connection.getJobNamePrefix();
	}

}
