/*
 * Wrapper for a reply whose JobErrorMessage field holds a job's error text.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageJobErrorMessageResponse {

  @SerializedName("JobErrorMessage")
  private String message;

  public String getMessage() {
    return message;
  }
}
