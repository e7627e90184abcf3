/*
 * Wrapper for a submit reply whose JobIdentifier field carries the new job's ID.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageJobSubmitResponse {

  @SerializedName("JobIdentifier")
  private String id;

  public String getId() {
    return id;
  }
}
