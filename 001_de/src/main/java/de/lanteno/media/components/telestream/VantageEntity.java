/*
 * Base for Vantage REST objects, holding the JSON Identifier and Name.
 */
package de.lanteno.media.components.telestream;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public abstract class VantageEntity {

  @SerializedName("Identifier")
  private String id;

  @SerializedName("Name")
  private String name;

  public String getId() {
    return id;
  }

  /**
   * Write-once: a second call after a non-null ID throws IllegalStateException, while a null
   * argument leaves it settable.
   */
  void setId(String id) {
    Preconditions.checkState(this.id == null, "Cannot set ID again");
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    Preconditions.checkState(this.name == null, "Cannot set name again");
    this.name = name;
  }
}
