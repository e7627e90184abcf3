/*
 * Polls a submitted Vantage job until it reaches an end state. The job is shared through
 * jobHolder: each pass reads it, acts on its state, waits 500 ms, fetches it again by ID through
 * VantageService and writes the new record back. While IN_PROCESS, progress is posted to the
 * EventBus for the activity in progressHolder; a failed job becomes a VantageJobException carrying
 * the server's error text.
 */
package de.lanteno.media.components.telestream;

import de.lanteno.base.Holder;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VantagePollingTask implements Callable<Void> {

  private Logger logger = LoggerFactory.getLogger(VantagePollingTask.class);

  private final Holder<VantageJob> jobHolder;
  private final Holder<ActivityDescriptor> progressHolder;
  private final VantageService client;
  private final EventBus listener;

  VantagePollingTask(@Nonnull Holder<VantageJob> jobHolder,
                     @Nonnull Holder<ActivityDescriptor> progressHolder,
                     @Nonnull VantageService client,
                     @Nonnull EventBus listener) {
    this.jobHolder = jobHolder;
    this.progressHolder = progressHolder;
    this.client = client;
    this.listener = listener;
  }

  /**
   * jobHolder must already hold a job; otherwise VantageJobInputsException is thrown before any
   * request is made.
   */
  public Void poll() throws Exception {
    if (jobHolder.get() == null) {
      logger.warn("Vantage job was not created/submitted, cannot start polling.");
      throw new VantageJobInputsException(null, null);

    }

    while (true) {
      VantageJob job = jobHolder.get();

      try {
        switch (job.getState()) {
          case IN_PROCESS:
            ActivityDescriptor descriptor = progressHolder.get();

            // Progress is fetched and posted only when an activity descriptor is present; without
            // one the job is still polled.
            if (descriptor != null) {
              int progress = client.getJobProgress(job);
              listener.post(ActivityEvents.progress(descriptor.getId(), progress));
            }
            break;

          // Non-final states are only logged, and the loop goes on to sleep and fetch again.
          case WAITING:
          case WAITING_TO_RETRY:
          case DOES_NOT_EXIST:
          case PAUSED:
          case PAUSING:
          case QUEUED:
          case STOPPING:
            logger.trace("Vantage job is {}", job.getState().name());
            break;

          // The error text is fetched before throwing so that the exception carries it.
          case FAILED:
            String errorMessage = client.getJobErrorMessage(jobHolder.get());
            logger.trace("Vantage Job failed on server: {}", errorMessage);
            throw new VantageJobException(jobHolder.get(), errorMessage);

          // Only these two states end polling normally, returning null.
          case COMPLETE:
          case STOPPED_BY_USER:
            logger.debug("Vantage job {}, stop polling.", job.getState().name());
            return null;
        }

        // States with no case, such as UNKOWN, also reach this point and keep polling.
        Thread.sleep(500);

        VantageJob newJobStatus = client.getJob2(job.getId());

        // A null lookup means the job is gone, which ends polling with VantageJobDeletedException.
        if (newJobStatus == null) {
          logger.trace("Could not find job for id {}. Probably deleted from server.", job.getId());
          throw new VantageJobDeletedException();

        }

        logger.trace("Update vantage job holder. {} -> {}", job, newJobStatus);

        jobHolder.setValue(newJobStatus);
      } catch (InterruptedException e) {
        logger.error("Vantage polling thread sleep interrupted.", e);
        Thread.currentThread().interrupt();
        throw e;
      }
    }
  }

  @Override public Void call() throws Exception {
    return poll();
  }
}
