/*
 * Base of the navigator tree nodes, pairing a required FileSystemProvider with a FolderEntry. The
 * create factory picks ViewVolume when the entry points at the root path and ViewFolder otherwise.
 * Subclasses supply getPath, and getId and getFolder are derived from that path and the provider.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.base.Named2;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.FolderEntry;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

public abstract class NavigatorNode implements Named2 {

  /**
   * May be null for a ViewVolume, which is why isCopyable and isMovable test it first.
   */
  protected final FolderEntry entry;
  protected final FileSystemProvider provider;
  private boolean loaded;

  protected NavigatorNode(FileSystemProvider provider, FolderEntry entry) {
    Preconditions.checkNotNull(provider);
    this.provider = provider;
    this.entry = entry;
  }

  /**
   * The entry must not be null here, because its resource is read to choose the subclass.
   */
  public static NavigatorNode create(FileSystemProvider provider, FolderEntry entry) {
    return FsPath.ROOT.equals(entry.getResource()) ? new ViewVolume(provider, entry) :
        new ViewFolder(provider, entry);
  }

  public FileSystemProvider getProvider() {
    return provider;
  }

  public FolderEntry getEntry() {
    return entry;
  }

  /**
   * Returns the path represented by this node.
   */
  public abstract FsPath getPath();

  void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  boolean isLoaded() {
    return this.loaded;
  }

  public ProviderPath getId() {
    return new ProviderPath(provider, getPath());
  }

  @Override
  public String getName() {
    return entry.getName();
  }

  public Folder getFolder() {
    return provider.getManager().getVolumes().getFolder(getPath());
  }

  public boolean isCopyable() {
    return entry != null && entry.isCopyable();
  }

  public boolean isMovable() {
    return entry != null && entry.isMovable();
  }
}
