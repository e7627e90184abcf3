/*
 * Media entry within job inputs, holding data, a description and a list of file paths.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RestResource
public class VantageJobInputsMedia extends VantageEntity {

  @SerializedName("Data")
  private String data;

  @SerializedName("Description")
  private String description;

  @SerializedName("Files")
  private List<String> files;

  public VantageJobInputsMedia() {
  }

  VantageJobInputsMedia(VantageJobInputsMedia src) {
    setId(src.getId());
    setName(src.getName());
    data = src.data;
    description = src.description;
    // src.files must not be null, since the ArrayList copy constructor throws NullPointerException
    // on null.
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

  /** Sets the media's one file, e.g. an attachment's local path. */
  public void setFile(String file) {
    // Wrapped in a new ArrayList so the list stays modifiable, unlike the fixed-size singleton
    // list.
    files = new ArrayList<>(Collections.singletonList(file));
  }
}
