/*
 * Navigator node for a folder below a volume root; its path is the entry's resource and equality
 * compares the provider-plus-path id.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.FolderEntry;
import de.lanteno.content.FsPath;

public class ViewFolder extends NavigatorNode {

  ViewFolder(FileSystemProvider provider, FolderEntry entry) {
    super(provider, entry);
    // Construction requires a non-null entry that is not the root, since the root belongs to
    // ViewVolume, and whose volume id matches the provider's id; any failure throws.
    Preconditions.checkNotNull(entry);
    Preconditions.checkArgument(!FsPath.ROOT.equals(entry.getResource()),
        "attempt to instantiate view folder for root");
    Preconditions.checkArgument(provider.getId().equals(entry.getVolumeId()),
        "Volume provider does not match id in index entry: provider " + provider + ", entry "
            + entry);
  }

  @Override
  public FsPath getPath() {
    return entry.getResource();
  }

  @Override
  public String getName() {
    return entry.getName();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ViewFolder)) {
      return false;
    }
    ViewFolder other = (ViewFolder) o;

    return getId().equals(other.getId());
  }

  @Override
  public int hashCode() {
    // Mixes the provider and path hashes, e.g. provider hash 7 and path hash 3 give 7 + 93 = 100.
    return provider.hashCode() + 31 * getPath().hashCode();
  }

  @Override
  public String toString() {
    return String.format("[ViewFolder provider: %s, path: %s, loaded: %b]",
        provider, getPath(), isLoaded());
  }
}
