/*
 * Wrapper for a reply whose Workflow field holds one VantageWorkflow, null when absent.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageWorkflowResponse {

  @SerializedName("Workflow")
  private VantageWorkflow workflow;

  public VantageWorkflow getWorkflow() {
    return workflow;
  }
}
