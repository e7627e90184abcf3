/*
 * Inputs of a Vantage job: attachments, labels, medias, variables, a job name and a priority, each
 * read and written under its JSON key. The copy constructor builds new lists in which each element
 * is rebuilt through its own copy constructor, so the copy's lists can be changed without touching
 * the source.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.http.RestResource;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

@RestResource
public class VantageJobInputs {

  @SerializedName("Attachments")
  private List<VantageJobInputsAttachment> attachments;

  @SerializedName("JobName")
  private String jobName;

  @SerializedName("Labels")
  private List<VantageJobInputsLabel> labels;

  @SerializedName("Medias")
  private List<VantageJobInputsMedia> medias;

  @SerializedName("Priority")
  private int priority;

  @SerializedName("Variables")
  private List<VantageJobInputsVariable> variables;


  /**
   * Leaves every list null and priority at 0.
   */
  public VantageJobInputs() {
  }

  /**
   * src must be non-null; null lists in src stay null in the copy rather than becoming empty.
   */
  public VantageJobInputs(VantageJobInputs src) {
    if (src.attachments != null) {
      attachments = src.attachments.stream()
          .map(VantageJobInputsAttachment::new)
          .collect(Collectors.toList());
    }
    jobName = src.jobName;
    if (src.labels != null) {
      labels = src.labels.stream()
          .map(VantageJobInputsLabel::new)
          .collect(Collectors.toList());
    }
    if (src.medias != null) {
      medias = src.medias.stream()
          .map(VantageJobInputsMedia::new)
          .collect(Collectors.toList());
    }
    priority = src.priority;
    if (src.variables != null) {
      // Each variable's typeCode picks the type argument matching that code's valueType in
      // TypeCode, with TEXT, PATH, COLOR, IMAGE and MAIL_ADDRESS falling to String; a variable
      // with a null typeCode throws NullPointerException from the switch.
      variables = src.variables.stream()
          .map(v -> {
            switch (v.getTypeCode()) {
              case TRUE_FALSE:
                return new VantageJobInputsVariable<Boolean>(v);
              case INTEGER_NUMBER:
                return new VantageJobInputsVariable<Integer>(v);
              case SIZE:
                return new VantageJobInputsVariable<Long>(v);
              case DECIMAL_NUMBER:
                return new VantageJobInputsVariable<Double>(v);
              case DATE:
                return new VantageJobInputsVariable<Instant>(v);
              case TIME_CODE:
                return new VantageJobInputsVariable<Timecode>(v);
              default:
                return new VantageJobInputsVariable<String>(v);
            }
          })
          .collect(Collectors.toList());
    }
  }

  public List<VantageJobInputsAttachment> getAttachments() {
    return attachments;
  }

  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public List<VantageJobInputsLabel> getLabels() {
    return labels;
  }

  public List<VantageJobInputsMedia> getMedias() {
    return medias;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Returns the live list, not a copy, so changes to it alter these inputs.
   */
  public List<VantageJobInputsVariable> getVariables() {
    return variables;
  }
}
