package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

import java.util.ArrayList;
import java.util.List;

/**
 * One attachment of a Vantage job's inputs; it has the same fields as a media input.
 */
@RestResource
public class VantageJobInputsAttachment extends VantageEntity {

  @SerializedName("Data")
  private String data;

  @SerializedName("Description")
  private String description;

  @SerializedName("Files")
  private List<String> files;

  public VantageJobInputsAttachment() {
  }

  /**
   * Precondition: src.files must not be null, because new ArrayList(null) throws
   * NullPointerException.
   */
  VantageJobInputsAttachment(VantageJobInputsAttachment src) {
    setId(src.getId());
    setName(src.getName());
    data = src.data;
    description = src.description;
    // The copy's file list is independent of the source's list.
    files = new ArrayList<>(src.files);
  }

  public String getData() {
    return data;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getFiles() {
    return files;
  }
}
