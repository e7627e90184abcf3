/*
 * Wrapper for the RestartJobSuccessful flag of a restart reply; false when the field is absent.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageJobRestartResponse {

  @SerializedName("RestartJobSuccessful")
  private boolean success;

  public boolean isSuccess() {
    return success;
  }
}
