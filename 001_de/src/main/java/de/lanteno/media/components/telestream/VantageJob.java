/*
 * Job record from Vantage with a monitor flag, start and update times and a JobState whose numeric
 * codes run from 0 to 10, plus -1 for UNKOWN.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

import java.time.Instant;
import java.util.Arrays;

@RestResource
public class VantageJob extends VantageEntity {

  @SerializedName("IsMonitor")
  private boolean isMonitor;

  @SerializedName("Started")
  private Instant startTime;

  @SerializedName("State")
  private JobState state;

  @SerializedName("Updated")
  private Instant updateTime;

  public boolean isMonitor() {
    return isMonitor;
  }

  public Instant getStartTime() {
    return startTime;
  }

  public JobState getState() {
    return state;
  }

  public Instant getUpdateTime() {
    return updateTime;
  }

  @RestResource
  public enum JobState {
    IN_PROCESS(0),
    STOPPING(1),
    PAUSING(2),
    PAUSED(3),
    FAILED(4),
    COMPLETE(5),
    WAITING(6),
    STOPPED_BY_USER(7),
    WAITING_TO_RETRY(8),
    QUEUED(9),
    DOES_NOT_EXIST(10),
    /** Fallback for values without a known state */
    UNKOWN(-1);

    private final int value;

    JobState(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Linear scan on the numeric code; any code with no constant, e.g. 42, maps to UNKOWN rather
     * than null, unlike WorkflowState.valueOf.
     */
    static JobState valueOf(int value) {
      return Arrays.stream(JobState.values())
          .filter(s -> s.value == value)
          .findFirst()
          .orElse(JobState.UNKOWN);
    }
  }
}
