/*
 * Mount point event naming a path relative to that mount point and whether the change covers
 * everything below it.
 */
package de.lanteno.media.components.index;

import de.lanteno.resources.ResourcePath;

public class PathChangedEvent extends MountPointEvent {
  private final ResourcePath mountPointRelativePath;
  private final boolean recursive;
  
  PathChangedEvent(MountPoint mountPoint, ResourcePath mountPointRelativePath, boolean recursive) {
    super(mountPoint);
    this.mountPointRelativePath = mountPointRelativePath;
    this.recursive = recursive;
  }
  
  public ResourcePath getPath() {
    return mountPointRelativePath;
  }
  
  /**
   * Joins the mount point's own path with the relative path, giving the change's location on the
   * local file system.
   */
  public ResourcePath getResolvedPath() {
    return ResourcePath.join(ResourcePath.of(getMountPoint().getPath()), mountPointRelativePath);
  }
  
  public boolean isRecursive() {
    return recursive;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("PathChangedEvent{");
    sb.append("mountPointRelativePath=").append(mountPointRelativePath);
    sb.append(", recursive=").append(recursive);
    sb.append('}');
    return sb.toString();
  }
}
