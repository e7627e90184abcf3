package de.lanteno.media.components.archiware;

import java.util.concurrent.Future;

/**
 * Holds the plan, whether metadata items are added for regular files, a future for the total size
 * used in progress reporting, and whether the resources form one folder named after the first
 * resource.
 */
public class ArchiveRequest {
  private final ArchivePlan plan;
  private final boolean includeSystemIds;
  private final Future<Long> sizeFuture;
  private final boolean singleFolder;

  public ArchiveRequest(
      ArchivePlan plan, boolean includeSystemIds, Future<Long> sizeFuture, boolean singleFolder) {
    this.plan = plan;
    this.includeSystemIds = includeSystemIds;
    this.sizeFuture = sizeFuture;
    this.singleFolder = singleFolder;
  }

  public ArchivePlan getPlan() {
    return plan;
  }

  public boolean isIncludeSystemIds() {
    return includeSystemIds;
  }

  public Future<Long> getSizeFuture() {
    return sizeFuture;
  }

  public boolean isSingleFolder() {
    return singleFolder;
  }
}
