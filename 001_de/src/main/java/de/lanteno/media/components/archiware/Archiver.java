/*
 * Drives archive jobs on an external archive server, making one command-line call per step, and
 * also offers plan listing, connection tests and a configuration check. Credentials, client name
 * and path mappings come from the settings namespace. Each call builds a fresh client, which
 * reloads the path mappings as a side effect. archive() schedules a callable that creates a
 * selection, adds each resource path, submits the selection and then polls the status until it
 * reaches a terminal state, posting start and progress events along the way; ArchiveListener turns
 * the task's states into the remaining activity events.
 */
package de.lanteno.media.components.archiware;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.support.events.EventBus;
import de.lanteno.base.Holder;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Archiver {

  private static final Logger LOG = LoggerFactory.getLogger(Archiver.class);

  public static final String SETTINGS_NAMESPACE = "archiware";
  public static final String SERVER_ADDRESS_KEY = "serverAddress";
  public static final String USERNAME_KEY = "username";
  public static final String PASSWORD_KEY = "password";
  public static final String CLIENT_NAME_KEY = "clientName";
  public static final String PATH_MAPPING_KEY = "pathMapping";

  public static final String ACTIVITY_NAME = "Archive";
  private static final String PROTOCOL_KEY = "jobProtocol";

  private static final int POLL_INTERVAL_MILLIS = 300;

  private final DataStore settings;

  private SchedulerService scheduler;

  /**
   * Package-visible so ArchiveListener posts to the same bus.
   */
  EventBus activityBus;

  private DescriptiveMetadataStore resourceResolver;

  private final PasswordCipher passwordDecoder;

  /**
   * Shared mutable map that every createClient() call clears and refills from settings.
   */
  private final Map<String, String> pathMappings = Maps.newHashMap();
  private ArchiveConfig clientConfig;

  @Inject
  public Archiver(
      AppStorage appStorage,
      SchedulerService scheduler,
      EventBus activityBus,
      DescriptiveMetadataStore resourceResolver,
      PasswordCipher passwordDecoder,
      ArchiveConfig clientConfig) {
    this.settings = appStorage.getDataStore().namespace(SETTINGS_NAMESPACE);
    // Puts an empty path-mapping map under PATH_MAPPING_KEY on every construction, through
    // putTransientStringMap.
    this.settings.putTransientStringMap(PATH_MAPPING_KEY, Collections.emptyMap());

    this.scheduler = scheduler;
    this.activityBus = activityBus;
    this.resourceResolver = resourceResolver;
    this.passwordDecoder = passwordDecoder;
    this.clientConfig = clientConfig;
  }

  public boolean isConfigured() {
    String serverAddress = this.settings.getString(SERVER_ADDRESS_KEY);
    String username = this.settings.getString(USERNAME_KEY);
    String pwd = this.settings.getString(PASSWORD_KEY);
    // The stored password is decrypted only when non-empty; otherwise it stays null and fails the
    // check below.
    String password = Strings.isNullOrEmpty(pwd) ? null : this.passwordDecoder.decrypt(pwd);
    String clientName = this.settings.getString(CLIENT_NAME_KEY);

    // All four values must be non-empty; path mappings are optional and are not checked here.
    return !Strings.isNullOrEmpty(serverAddress)
        && !Strings.isNullOrEmpty(username)
        && !Strings.isNullOrEmpty(password)
        && !Strings.isNullOrEmpty(clientName);
  }

  private ArchiveClientBuilder createClient() {
    String serverAddress = this.settings.getString(SERVER_ADDRESS_KEY);
    String username = this.settings.getString(USERNAME_KEY);
    String pwd = this.settings.getString(PASSWORD_KEY);
    String password = Strings.isNullOrEmpty(pwd) ? null : this.passwordDecoder.decrypt(pwd);

    // Clearing before putAll keeps mappings that were removed from settings from lingering between
    // calls.
    this.pathMappings.clear();
    this.pathMappings.putAll(this.settings.getStringMap(PATH_MAPPING_KEY));

    return ArchiveClient.builder(serverAddress, username, password)
        .setExecutable(this.clientConfig.executablePath);
  }

  private String createSelection(String clientName, String planName) {
    String selectionId =
        createClient()
            .setArguments("ArchiveSelection", "create", clientName, planName)
            .setFailureMessage(
                "Failed to create archive selection for client "
                    + clientName
                    + " and archive plan "
                    + planName)
            .build()
            .run();
    return selectionId;
  }

  private String addResource(String selection, FsNode resource) {
    // The path is mapped before this method's own createClient() runs, so it uses the mappings
    // loaded by the preceding call, normally createSelection.
    String path = mapPath(FileUtils.fromResource(resource).getAbsolutePath(), this.pathMappings);
    String id =
        createClient()
            .setArguments("ArchiveSelection", selection, "addentry", path)
            .setFailureMessage(
                "Failed to add resource " + resource + " to archive selection " + selection)
            .build()
            .run();
    return id;
  }

  /**
   * Wraps the mapped, normalized path in braces and escapes any braces inside it with a backslash;
   * for example C:\a{1} becomes {/c/a\{1\}}.
   */
  private static String mapPath(@Nonnull String path, Map<String, String> mappings) {
    return "{"
        + normalizePath(applyMappings(path, mappings))
            .replaceAll("\\{", "\\\\{")
            .replaceAll("}", "\\\\}")
        + "}";
  }

  /**
   * A path counts as a drive path when its second character is a colon, and it becomes a
   * forward-slash path under the lower-case drive letter; for example D:\x\y becomes /d/x/y. Other
   * paths, including those shorter than two characters, are returned unchanged.
   */
  private static String normalizePath(@Nonnull String path) {
    if (!path.startsWith(":", 1)) {
      return path;
    }

    String driveLetter = path.substring(0, 1).toLowerCase();
    return "/" + driveLetter + path.substring(2).replaceAll("\\\\", "/");
  }

  private static String applyMappings(String path, Map<String, String> mappings) {
    // When several keys are prefixes of the path, the one that applies depends on the iteration
    // order of the HashMap behind pathMappings.
    if (mappings.isEmpty()) {
      return path;
    }

    for (Map.Entry<String, String> mapping : mappings.entrySet()) {
      if (path.startsWith(mapping.getKey())) {
        // String.replace substitutes every occurrence of the key, not just the leading one; for
        // example key /a with value /b turns /a/x/a into /b/x/b.
        return path.replace(mapping.getKey(), mapping.getValue());
      }
    }
    return path;
  }

  /**
   * The command output is returned as the job id that the later Job status, report, cancel,
   * completion and protocol calls use.
   */
  private String submitSelection(String selection) {
    String jobId =
        createClient()
            .setArguments("ArchiveSelection", selection, "submit", "true")
            .setFailureMessage(
                "Failed to submit archive job for archive selection ID " + selection)
            .build()
            .run();
    return jobId;
  }

  private JobStatus jobStatus(String jobId) {
    String status =
        createClient()
            .setArguments("Job", jobId, "status")
            .setFailureMessage("Failed to query job status for job ID " + jobId)
            .build()
            .run();
    // The status text must equal a JobStatus name after upper-casing; any other text makes valueOf
    // throw IllegalArgumentException, which ends the polling loop.
    return JobStatus.valueOf(status.toUpperCase());
  }

  private List<String> planNames() {
    String names =
        createClient()
            .setArguments("ArchivePlan", "names")
            .setFailureMessage("Failed to obtain archive plan names")
            .build()
            .run();

    // The empty marker means no plans. Otherwise the names are split on single whitespace
    // characters, so consecutive spaces produce empty entries.
    if (names.equals(ArchiveClient.EMPTY_MARKER)) {
      return Collections.emptyList();
    }

    return Lists.newArrayList(names.split("\\s"));
  }

  private String planDescription(String planName) {
    String description =
        createClient()
            .setArguments("ArchivePlan", planName, "describe")
            .setFailureMessage("Failed to obtain description for archive plan " + planName)
            .build()
            .run();

    return description;
  }

  /**
   * Makes one describe call per plan after the names call, so n plans take n+1 process runs.
   */
  public List<ArchivePlan> listPlans() {
    List<ArchivePlan> archivePlans = Lists.newArrayList();
    for (String planName : planNames()) {
      archivePlans.add(new ArchivePlan(planName, planDescription(planName)));
    }
    return archivePlans;
  }

  private JobCompletion jobCompletion(String jobId) {
    String completion =
        createClient()
            .setArguments("Job", jobId, "completion")
            .setFailureMessage("Failed to obtain completion code for job " + jobId)
            .build()
            .run();
    return JobCompletion.valueOf(completion.toUpperCase());
  }

  private String jobReport(String jobId) {
    String jobReport =
        createClient()
            .setArguments("Job", jobId, "report")
            .setFailureMessage("Failed to obtain job report for job " + jobId)
            .build()
            .run();
    return jobReport;
  }

  private boolean cancelJob(String jobId) {
    String output =
        createClient()
            .setArguments("Job", jobId, "cancel")
            .setFailureMessage("Failed to cancel job " + jobId)
            .build()
            .run();
    // Only output exactly equal to 1 counts as a successful cancel.
    return output.equals("1");
  }

  private String jobProtocol(String jobId) {
    String output =
        createClient()
            .setArguments("Job", jobId, "protocol")
            .setFailureMessage("Failed to obtain protocol for job " + jobId)
            .build()
            .run();
    return output;
  }

  /**
   * Uses the given credentials instead of the stored ones and bypasses createClient, so the path
   * mappings are not reloaded. Success means non-empty output with no error output; anything else
   * surfaces as an exception from run().
   */
  public void testConnection(String serverAddress, String username, String password) {
    ArchiveClient.builder(serverAddress, username, password)
        .setExecutable(this.clientConfig.executablePath)
        .setArguments("srvinfo", "address")
        .build()
        .run();
  }

  /**
   * Reads the first report line whose trimmed text starts with size and expects one colon followed
   * by a number and a unit; for example "size: 1.5 GB" gives ByteUnit.parse("GB").toBytes(1.5). If
   * no such line exists, the result is 0.
   */
  private long transferredBytes(String jobId) {
    String jobReport = jobReport(jobId);
    return new BufferedReader(new StringReader(jobReport))
        .lines()
        .filter(line -> line.trim().startsWith("size"))
        .findFirst()
        .map(
            val -> {
              String[] lineParts = val.split(":");
              if (lineParts.length == 2) {
                String[] sizeAndUnit = lineParts[1].trim().split("\\s");
                if (sizeAndUnit.length == 2) {
                  try {
                    double size = Double.parseDouble(sizeAndUnit[0]);
                    return ByteUnit.parse(sizeAndUnit[1]).toBytes(size);
                  } catch (Exception e) {
                    LOG.debug("Failed to parse total bytes transferred", e);
                    return null;
                  }
                }
              }
              // A null from the mapper empties the Optional, so a line of any other shape, or one
              // that fails to parse, also yields 0 through orElse.
              return null;
            })
        .orElse(0L);
  }

  public void archive(List<FsNode> resources, ArchiveRequest request) {
    // The job body reads the descriptor id from this holder, which ArchiveListener fills when the
    // task enters WAITING.
    Holder<ActivityDescriptor> holder = new Holder<>();

    Callable<JobResult> jobLogic =
        () -> {
          ArchivePlan plan = request.getPlan();
          String clientName = this.settings.getString(CLIENT_NAME_KEY);
          String selection = createSelection(clientName, plan.getName());
          for (FsNode resource : resources) {
            addResource(selection, resource);
            // Metadata items are added only for files and only when the request asks for them; a
            // failure here is logged, and the resource itself stays in the selection.
            if (resource.isFile() && request.isIncludeSystemIds()) {
              try {
                MountPath mountPath = resource.adaptTo(MountPath.class);
                if (mountPath != null) {
                  RegularFile metadataItem = this.resourceResolver.getMetadataItem(mountPath);
                  if (metadataItem.exists()) {
                    addResource(selection, metadataItem);
                  }
                }
              } catch (Exception e) {
                LOG.warn("Failed to retrieve system ID of item {}", resource, e);
              }
            }
          }
          String jobId = submitSelection(selection);
          // The started event is posted only after the submit call has returned a job id.
          this.activityBus.post(ActivityEvents.started(holder.get().getId()));

          long totalSize = 0;
          // If the size cannot be obtained, the total stays 0, which turns off progress reporting
          // in the loop below.
          try {
            totalSize = request.getSizeFuture().get();
          } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
              // Restores the interrupt flag, so the loop's first isInterrupted check marks the job
              // as cancelled.
              Thread.currentThread().interrupt();
            }
            LOG.warn("Failed to determine total size of resources {}", resources, e);
          }

          JobStatus status;
          boolean cancelled = false;
          // Wait for the job to complete
          do {
            // Each pass queries the status first and then sleeps for 300 ms; the loop ends only on
            // TERMINATED, COMPLETED or CANCELLED.
            status = jobStatus(jobId);
            if (Thread.currentThread().isInterrupted()) {
              cancelled = true;
            }
            try {
              Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
              cancelled = true;
            }
            // Once cancelled is true it stays true, so cancelJob is called again on every later
            // pass until the status becomes terminal.
            if (cancelled) {
              try {
                if (cancelJob(jobId)) {
                  LOG.debug("Job {} cancelled successfully", jobId);
                } else {
                  LOG.debug("Unable to cancel job {}. Job status is: {}", jobId, status);
                }
              } catch (Exception e) {
                // Cancel failures are only logged, so polling continues and the reported status
                // decides when to stop.
                LOG.debug(e.getMessage(), e);
              }
            }
            if (totalSize != 0) {
              long transferred = transferredBytes(jobId);
              LOG.trace("Total bytes transferred: {}", transferred);
              // Progress is posted only when 0 < transferred <= total; for example 250 of 1000
              // bytes gives 25.0, and a report above the total is skipped.
              if (transferred > 0 && transferred <= totalSize) {
                double progress = ((double) transferred / totalSize) * 100;
                this.activityBus.post(ActivityEvents.progress(holder.get().getId(), progress));
              }
            }
            LOG.trace("Job status for job {}: {}", jobId, status);
          } while (!Sets.newHashSet(JobStatus.TERMINATED, JobStatus.COMPLETED, JobStatus.CANCELLED)
              .contains(status));

          // Completion and protocol take two more calls after the terminal status, and the result
          // reaches ArchiveListener through task.get().
          return new JobResult(jobCompletion(jobId), jobProtocol(jobId));
        };

    // The listener is added during configuration, before submit(), and it shares the holder with
    // the job body.
    Scheduler s = this.scheduler.getScheduler();
    // submit the job
    ProgressTask<JobResult> job =
        s.configure(jobLogic).addListener(new ArchiveListener(this, resources, request, holder)).get();

    s.submit(job);
  }
}
