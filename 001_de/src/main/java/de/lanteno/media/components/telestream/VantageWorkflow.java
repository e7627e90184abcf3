/*
 * Workflow record from Vantage with a description and a state among IDLE, ACTIVE and EDIT, coded 0
 * to 2; unlike the inherited fields, the state can be set again.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

import java.util.Arrays;

@RestResource
public class VantageWorkflow extends VantageEntity {

  @SerializedName("Description")
  private String description;

  @SerializedName("State")
  private WorkflowState state;

  public String getDescription() {
    return description;
  }

  public WorkflowState getState() {
    return state;
  }

  public void setState(WorkflowState state) {
    this.state = state;
  }

  @RestResource
  public enum WorkflowState {
    IDLE(0),
    ACTIVE(1),
    EDIT(2);

    private final int value;

    WorkflowState(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * An unmatched code such as 3 yields null, so callers must handle a missing state.
     */
    static WorkflowState valueOf(int value) {
      return Arrays.stream(WorkflowState.values()).filter(s -> s.value == value).findFirst().orElse(null);
    }
  }
}
