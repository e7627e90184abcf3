/*
 * Wrapper for the JobStopped flag of a stop reply; false when the field is absent.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageJobStopResponse {

  @SerializedName("JobStopped")
  private boolean stopped;

  public boolean isStopped() {
    return stopped;
  }
}
