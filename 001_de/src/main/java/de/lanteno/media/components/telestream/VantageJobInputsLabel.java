/*
 * Labelled group of typed params within job inputs, with a description; the copy constructor
 * rebuilds each param through its own copy constructor.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.http.RestResource;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

@RestResource
public class VantageJobInputsLabel extends VantageEntity{

  @SerializedName("Description")
  private String description;

  @SerializedName("Params")
  private List<VantageJobInputsParam> params;

  public VantageJobInputsLabel() {
  }

  /**
   * Copies ID and name through the write-once setters, which succeed because a new object's fields
   * start null; a null params list stays null.
   */
  VantageJobInputsLabel(VantageJobInputsLabel src) {
    setId(src.getId());
    setName(src.getName());
    description = src.description;
    if(src.params != null) {
      params = src.params.stream()
          .map(p -> {
            // The type argument follows the param's typeCode as given by TypeCode's valueType,
            // other codes using String; a null typeCode throws NullPointerException.
            switch (p.getTypeCode()) {
              case TRUE_FALSE:
                return new VantageJobInputsParam<Boolean>(p);
              case INTEGER_NUMBER:
                return new VantageJobInputsParam<Integer>(p);
              case SIZE:
                return new VantageJobInputsParam<Long>(p);
              case DECIMAL_NUMBER:
                return new VantageJobInputsParam<Double>(p);
              case DATE:
                return new VantageJobInputsParam<Instant>(p);
              case TIME_CODE:
                return new VantageJobInputsParam<Timecode>(p);
              default:
                return new VantageJobInputsParam<String>(p);
            }
          })
          .collect(Collectors.toList());
    }
  }

  public String getDescription() {
    return description;
  }

  public List<VantageJobInputsParam> getParams() {
    return params;
  }
}
