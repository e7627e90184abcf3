/*
 * Event from one volume provider listing the paths touched by one change type and whether the
 * change is recursive; MediaEventUtils matches files against it.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;

import java.util.Collection;

public class VolumeProviderResourceEvent extends ProviderHolder {
  private final ResourceEventType type;
  private final boolean recursive;
  private Collection<FsPath> paths;
  
  VolumeProviderResourceEvent(FileSystemProvider vol, ResourceEventType type, Collection<FsPath> paths, boolean recursive) {
    super(vol);
    this.type = type;
    // The given collection is kept as it is, so later changes by the caller show through getPaths.
    this.paths = paths;
    this.recursive = recursive;
  }
  
  public Collection<FsPath> getPaths() {
    return paths;
  }
  
  public ResourceEventType getType() {
    return type;
  }
  
  public boolean isRecursive() {
    return recursive;
  }
  
  @Override
  public String toString() {
    return "[VolumeProviderResourceEvent type:" + getType() + ", paths: " + paths + ", recursive: " + recursive +
           "]";
  }
}
