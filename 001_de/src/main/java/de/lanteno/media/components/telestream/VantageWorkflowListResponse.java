/*
 * Wrapper for a reply whose Workflows array becomes a list of VantageWorkflow, null when the field
 * is absent.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

import java.util.List;

@RestResource
public class VantageWorkflowListResponse {

  @SerializedName("Workflows")
  private List<VantageWorkflow> workflowList;

  public List<VantageWorkflow> getWorkflowList() {
    return workflowList;
  }
}
