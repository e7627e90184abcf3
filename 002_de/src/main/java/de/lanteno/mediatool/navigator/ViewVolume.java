/*
 * Navigator node for a volume root: its path is always FsPath.ROOT and its name comes from the
 * provider rather than the entry. The entry may be null, in which case isAvailable is false.
 * Equality and hashing use the provider-plus-root id.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.FolderEntry;
import de.lanteno.content.FsPath;

public class ViewVolume extends NavigatorNode {

  public ViewVolume(FileSystemProvider provider, FolderEntry entry) {
    super(provider, entry);
    // A null entry is accepted, but a present one must point at the root path.
    Preconditions.checkArgument(entry == null || FsPath.ROOT.equals(entry.getResource()),
        "Index entry for view volume does not point to root path");
  }

  @Override
  public FsPath getPath() {
    return FsPath.ROOT;
  }

  @Override
  public String getName() {
    return getProvider().getName();
  }

  public boolean isAvailable() {
    return entry != null && provider.isAvailable();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ViewVolume)) {
      return false;
    }
    ViewVolume other = (ViewVolume) o;

    return getId().equals(other.getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return "ViewVolume [" + getName() + ']';
  }
}
