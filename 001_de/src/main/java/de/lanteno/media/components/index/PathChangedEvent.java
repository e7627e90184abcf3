/*
 * Event reporting that a path, relative to the mount point's root, changed. When recursive is set,
 * the whole subtree below that path must be treated as changed.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;
import de.lanteno.logging.LogFormatter;

public class PathChangedEvent extends MountPointEvent {
  private final FsPath relativePath;

  /**
   * If set, the whole path and its subtree have to be assumed as modified
   */
  private final boolean recursive;

  PathChangedEvent(final MountPoint mountPoint, final FsPath relativePath, boolean recursive) {
    super(mountPoint);
    this.relativePath = relativePath;
    this.recursive = recursive;
  }

  public FsPath getRelativePath() {
    return relativePath;
  }

  public boolean isRecursive() {
    return recursive;
  }

  @Override
  public String toString(){
    final StringBuilder sb = new StringBuilder("PathChangedEvent{");
    // Prints the path through LogFormatter under the label mountPointRelativePath; the mount point
    // itself is not part of this text.
    sb.append("mountPointRelativePath=").append(LogFormatter.describe((Object) this.relativePath));
    sb.append(", recursive=").append(this.recursive);
    sb.append('}');
    return sb.toString();
  }
}
