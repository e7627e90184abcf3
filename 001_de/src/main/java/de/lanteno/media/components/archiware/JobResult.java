/*
 * Immutable result of one archive job, holding its completion code and the protocol text that
 * ArchiveListener stores on the activity descriptor.
 */
package de.lanteno.media.components.archiware;

public class JobResult {

  private final JobCompletion completion;
  private final String protocol;

  public JobResult(JobCompletion completion, String protocol) {
    this.completion = completion;
    this.protocol = protocol;
  }

  public JobCompletion getCompletion() {
    return completion;
  }

  public String getProtocol() {
    return protocol;
  }
}
