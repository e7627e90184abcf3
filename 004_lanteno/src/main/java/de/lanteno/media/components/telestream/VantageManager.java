/*
 * Connects the application to a Vantage server over REST: it reads the server address, port,
 * workflow filters, job name prefix and path mappings from the "vantage" settings namespace and
 * keeps them as the current connection only after a test request succeeds. Each server call first
 * runs ensureConnected, which loads settings lazily when they are configured but no connection is
 * held, and then fails if there is still none. Calls fill endpoint templates relative to the
 * connection URL, and most wrap transport and response failures in VantageException. submitJob
 * posts a job, fetches it, and passes it to a scheduled chain made of a monitor task followed by a
 * completion handler.
 */
package de.lanteno.media.components.telestream;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.Holder;
import de.lanteno.base.Pair;
import de.lanteno.core.events.EventBus;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.rest.RequestException;
import de.lanteno.media.components.rest.ResponseException;
import de.lanteno.media.components.rest.RestClient;
import de.lanteno.media.components.rest.RestRequest;
import de.lanteno.media.components.rest.ServerException;
import de.lanteno.model.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.model.index.IndexStore;
import de.lanteno.progress.JobProgressObserver;
import de.lanteno.scheduling.TaskChain;
import de.lanteno.scheduling.TaskScheduler;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VantageManager {

  public static final String COMMA = ",";
  public static final String NEWLINE = "\n";

  public static final String SETTINGS_SECTION = "vantage";

  public static final String SERVER_ADDRESS_KEY = "serverAddress";
  public static final String SERVER_PORT_KEY = "serverPort";
  public static final String WORKFLOW_ACCEPT_FILTER_KEY = "workflowAcceptFilter";
  public static final String WORKFLOW_REJECT_FILTER_KEY = "workflowRejectFilter";
  public static final String JOB_NAME_PREFIX_KEY = "jobNamePrefix";
  public static final String PATH_MAPPING_KEY = "pathMapping";

  private final Logger log = LoggerFactory.getLogger(VantageManager.class);

  /**
   * Scoped to the SETTINGS_SECTION namespace, so the key constants below are looked up inside that
   * section only.
   */
  private final DataStore settings;
  private final TaskScheduler scheduler;
  private final EventBus eventSink;

  /**
   * Null until connect succeeds, and set back to null by connect(null); isConnected and
   * ensureConnected both test this field.
   */
  private VantageSettings connection;

  private final RestClient restClient;

  @Inject
  public VantageManager(CustomConfigLoader builder, TaskScheduler scheduler, EventBus eventSink) {
    this.scheduler = scheduler;
    this.eventSink = eventSink;
    this.settings = builder.getSettings().namespace(SETTINGS_SECTION);
    // Workflow and job states, instants and job input variables and params get custom adapters;
    // the two job input types get both a serializer and a deserializer, because they are read from
    // JobInputs responses and also sent as the body of a submit.
    this.restClient =
        RestClient.create(
            Pair.of(VantageWorkflow.WorkflowState.class, new WorkflowStateAdapter()),
            Pair.of(VantageJob.JobState.class, new JobStateAdapter()),
            Pair.of(Instant.class, new InstantAdapter()),
            Pair.of(VantageJobInputsVariable.class, new JobInputsVariableSerializer()),
            Pair.of(VantageJobInputsVariable.class, new JobInputsVariableDeserializer()),
            Pair.of(VantageJobInputsParam.class, new JobInputsParamSerializer()),
            Pair.of(VantageJobInputsParam.class, new JobInputsParamDeserializer()));
  }

  /**
   * Only address and port are required; the filters, prefix and path mappings may be absent.
   */
  public boolean isConfigured() {
    final String serverAddress = settings.getString(SERVER_ADDRESS_KEY);
    final String serverPort = settings.getString(SERVER_PORT_KEY);
    return !Strings.isNullOrEmpty(serverAddress) && !Strings.isNullOrEmpty(serverPort);
  }

  private void loadSettings() {
    // Throws IllegalStateException when address or port is missing or empty.
    Preconditions.checkState(
        isConfigured(), "No settings found, cannot load vantage settings");
    final String serverAddress = settings.getString(SERVER_ADDRESS_KEY);
    final String serverPort = settings.getString(SERVER_PORT_KEY);
    final String workflowAcceptFilter = settings.getString(WORKFLOW_ACCEPT_FILTER_KEY);
    final String workflowRejectFilter = settings.getString(WORKFLOW_REJECT_FILTER_KEY);
    final String jobNamePrefix = settings.getString(JOB_NAME_PREFIX_KEY);
    final Map<String, String> pathMapping = settings.getStringMap(PATH_MAPPING_KEY);
    VantageSettings connection =
        new VantageSettings(
            serverAddress, serverPort, workflowAcceptFilter, workflowRejectFilter, jobNamePrefix);
    // The stored mappings are copied into the map held by the new settings, which toServerPath
    // later reads.
    connection.getPathMappings().putAll(pathMapping);
    // The boolean result is ignored, so a failed test leaves the connection null and the caller's
    // null check in ensureConnected throws.
    connect(connection);
  }

  public boolean connect(@Nullable VantageSettings connection) {
    // Passing null clears the connection and reports success.
    if (connection == null) {
      this.connection = connection;
      return true;
    }
    try {
      // just to test the connection.
      restClient.execute(RestRequest.get(connection.resolveUrl("Workflows"), VantageWorkflowListResponse.class).build()).getBody();
    } catch (RequestException | ResponseException | UnknownHostException | ServerException | ConnectException ex) {
      // On failure the previous connection, if any, stays in place and false is returned instead
      // of an exception.
      log.error("Exception during connection to Telestream Vantage server.", ex);
      return false;
    }
    // Stored only after the Workflows request has answered.
    this.connection = connection;
    return true;
  }

  public boolean isConnected() {
    return connection != null;
  }

  @SneakyThrows
  public List<VantageWorkflow> listWorkflows() {
    // SneakyThrows lets the VantageException thrown below escape without a throws clause.
    ensureConnected();
    try {
      return ((VantageWorkflowListResponse)
              restClient.execute(
                  RestRequest.get(connection.resolveUrl("Workflows"), VantageWorkflowListResponse.class).build())
                  .getBody())
          .getWorkflowList().stream()
          .filter(workflow -> connection.accepts(workflow))
          .collect(Collectors.toList());
    } catch (RequestException | ResponseException | UnknownHostException | ConnectException | ServerException ex) {
      throw new VantageException(ex);
    }
  }

  VantageWorkflow getWorkflow2(@Nonnull String workflowId) throws VantageException {
    ensureConnected();
    try {
      // executeWithParameter fills the {workflowId} placeholder with the given id.
      return ((VantageWorkflowResponse)
              restClient.executeWithParameter(
                  RestRequest.get(
                          connection.resolveUrl("Workflows/{workflowId}"),
                          VantageWorkflowResponse.class)
                      .build(),
                  "workflowId",
                  workflowId)
                  .getBody())
          .getWorkflow();
    } catch (RequestException | ResponseException | UnknownHostException | ConnectException | ServerException ex) {
      throw new VantageException(ex);
    }
  }

  public VantageJobInputs getJobInputs(@Nonnull VantageWorkflow workflow)
      throws VantageException {
    ensureConnected();
    try {
      return (VantageJobInputs)
          restClient.executeWithParameter(
                  RestRequest.get(
                          connection.resolveUrl("Workflows/{workflowId}/JobInputs"),
                          VantageJobInputs.class)
                      .build(),
                  "workflowId",
                  workflow.getId())
              .getBody();
    } catch (RequestException | ResponseException | ServerException | UnknownHostException | ConnectException ex) {
      throw new VantageException(ex);
    }
  }

  public void submitJob(final VantageWorkflow workflow, VantageJobInputs inputs) {
    ensureConnected();
    // The same two holders are handed to both chained tasks, so they share one job reference and
    // one error string.
    final Holder<VantageJob> jobHolder = new Holder<>();
    final Holder<String> jobErrorHolder = new Holder<>();
    // submitAndFetchJob returns null on any failure, and that null is what the holder then
    // carries.
    jobHolder.set(submitAndFetchJob(workflow, inputs));
    final TaskChain taskHandle = scheduler.newChain();
    // The monitor runs first and the completion handler after it; the chain's result is cast to
    // JobProgressObserver and passed back to submit.
    JobProgressObserver progressObserver =
        (JobProgressObserver) taskHandle.first(
                new VantageJobMonitor(jobHolder, jobErrorHolder, this, eventSink))
            .then(new VantageJobCompletionHandler(jobHolder,
                inputs.getJobName(), jobErrorHolder, this, eventSink)).get();
    taskHandle.submit(progressObserver);
  }

  VantageJob getJob2(@Nonnull String jobId) throws VantageException {
    // The id is checked before connecting, so a blank id throws IllegalStateException without any
    // network traffic.
    Preconditions.checkState(!isBlankJobId(jobId), "%s not a valid job id", jobId);
    ensureConnected();
    try {
      return ((VantageJobResponse)
              restClient.executeWithParameter(
                  RestRequest.get(connection.resolveUrl("Jobs/{jobId}"), VantageJobResponse.class)
                      .build(),
                  "jobId",
                  jobId)
                  .getBody())
          .getJob();
    } catch (RequestException | ResponseException | ServerException | UnknownHostException | ConnectException ex) {
      throw new VantageException(ex);
    }
  }

  /**
   * Failures are logged rather than thrown: a failed submit, a blank returned id, or a failed
   * fetch of the new job each yield null.
   */
  VantageJob submitAndFetchJob(VantageWorkflow workflow, VantageJobInputs inputs) {
    ensureConnected();
    String jobId = "";
    try {
      jobId =
          ((VantageJobSubmitResponse)
                  restClient.executeWithParameter(
                      RestRequest.post(connection.resolveUrl("Workflows/{workflowId}/Submit"), VantageJobSubmitResponse.class).buildWithBody(inputs),
                      "workflowId",
                      workflow.getId())
                      .getBody())
              .getId();
    } catch (RequestException | ResponseException | UnknownHostException | ServerException | ConnectException ex) {
      log.error("Vantage job submit failed due to connection issues.", new VantageException(ex));
      return null;
    }
    // A blank id means the server accepted no job, so fetching it is skipped.
    if (isBlankJobId(jobId)) {
      return null;
    }
    try {
      // A second request turns the returned id into the full job record.
      return getJob2(jobId);
    } catch (VantageException ex) {
      log.error(
          "Error obtaining job for ID {} due to connection issues.",
          jobId,
          new VantageException(ex));
      return null;
    }
  }

  int getJobProgress(VantageJob job) throws VantageException {
    ensureConnected();
    try {
      // Reads the progress field from the job's Progress endpoint.
      return ((VantageJobProgressResponse)
              restClient.executeWithParameter(
                  RestRequest.get(
                          connection.resolveUrl("Jobs/{jobId}/Progress"),
                          VantageJobProgressResponse.class)
                      .build(),
                  "jobId",
                  job.getId())
                  .getBody())
          .getProgress();
    } catch (RequestException | ResponseException | UnknownHostException | ConnectException | ServerException ex) {
      throw new VantageException(ex);
    }
  }

  String getJobErrorMessage(VantageJob job) throws VantageException {
    ensureConnected();
    try {
      return ((VantageJobErrorMessageResponse)
              restClient.executeWithParameter(
                  RestRequest.get(
                          connection.resolveUrl(
                              "Jobs/{jobId}/ErrorMessage"),
                          VantageJobErrorMessageResponse.class)
                      .build(),
                  "jobId",
                  job.getId())
                  .getBody())
          .getMessage();
    } catch (RequestException | ResponseException | UnknownHostException | ConnectException | ServerException ex) {
      throw new VantageException(ex);
    }
  }

  /**
   * Sends a PUT to the Restart endpoint and returns the server's success flag.
   */
  public boolean restartJob(VantageJob job) throws VantageException {
    ensureConnected();
    try {
      return ((VantageJobRestartResponse)
              restClient.executeWithParameter(
                  RestRequest.put(connection.resolveUrl("Jobs/{jobId}/Restart"), VantageJobRestartResponse.class).build(),
                  "jobId",
                  job.getId())
                  .getBody())
          .isSuccess();
    } catch (RequestException | ResponseException | UnknownHostException | ConnectException | ServerException ex) {
      throw new VantageException(ex);
    }
  }

  boolean stopJob(VantageJob job) throws VantageException {
    ensureConnected();
    try {
      // Sends a PUT to the Stop endpoint and returns whether the server reports the job as
      // stopped.
      return ((VantageJobStopResponse)
              restClient.executeWithParameter(
                  RestRequest.put(connection.resolveUrl("Jobs/{jobId}/Stop"), VantageJobStopResponse.class).build(),
                  "jobId",
                  job.getId())
                  .getBody())
          .isStopped();
    } catch (RequestException | ResponseException | UnknownHostException | ConnectException | ServerException ex) {
      throw new VantageException(ex);
    }
  }

  public boolean cancelJob(VantageJob job) {
    ensureConnected();
    // TODO cancel the job
    throw new UnsupportedOperationException("Currently not implemented.");
  }

  /**
   * The item must be a MediaInput, or the cast throws ClassCastException.
   */
  public String toServerPath(RegularFile item) {
    ensureConnected();
    Map<String, String> mappings = connection.getPathMappings();
    String localPath = IndexStore.getFile((MediaInput) item).getAbsolutePath();
    // With no mappings the local absolute path is returned unchanged.
    if (mappings.isEmpty()) {
      return localPath;
    } else {
      // The first entry, in the map's iteration order, whose key prefixes the path wins; with no
      // matching prefix the result is null.
      for (Map.Entry<String, String> mapping : mappings.entrySet()) {
        if (localPath.startsWith(mapping.getKey())) {
          // replace swaps every occurrence of the key, not only the prefix, and then every forward
          // slash becomes a backslash; for example, a mapping from "/mnt/media" to "X:" turns
          // "/mnt/media/a/b.mxf" into "X:/a/b.mxf" and then "X:\a\b.mxf".
          return localPath.replace(mapping.getKey(), mapping.getValue()).replace("/", "\\");
        }
      }
      return null;
    }
  }

  private void ensureConnected() {
    // Settings are loaded only when they exist and no connection is held, so a connection set
    // through connect is never replaced here.
    if (isConfigured() && !isConnected()) {
      loadSettings();
    }
    // Throws NullPointerException when settings are missing or the test request in loadSettings
    // failed.
    Preconditions.checkNotNull(connection, "No valid vantage connection was set.");
  }

  // An id made only of zeros and dashes counts as no job id.
  private static boolean isBlankJobId(String jobId) {
    // matches tests the whole string, so an empty id also counts as blank, and a null id throws
    // NullPointerException.
    return jobId.matches("[0-]*");
  }

  public String getServerInfo() {
    ensureConnected();
    return connection.getServerInfo();
  }
}
