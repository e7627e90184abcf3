/*
 * Wrapper for a reply whose Job field holds one VantageJob record, null when absent.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageJobResponse {

  @SerializedName("Job")
  private VantageJob job;

  public VantageJob getJob() {
    return job;
  }
}
