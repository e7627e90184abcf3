/*
 * Wrapper for the integer JobProgress field of a reply; it reads 0 when the field is absent.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageJobProgressResponse {

  @SerializedName("JobProgress")
  private int progress;

  public int getProgress() {
    return progress;
  }
}
