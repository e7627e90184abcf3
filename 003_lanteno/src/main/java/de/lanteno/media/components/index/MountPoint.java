/*
 * Serves as the abstract base for a mounted volume. The constructor validates identity fields,
 * reads watcher settings from an optional ConfigLoader, asks the subclass for the root Volume and
 * builds a cache from a volume to its root folder URI. Location checks and getUri read that cache,
 * so each volume's URI is resolved once. Subclasses supply createRoot and isAvailable and may
 * override getStatus, onMount and releaseResources. dispose calls releaseResources between two log
 * lines. shouldUseFileWatchers combines a system property, the stored settings and the drive kind
 * flags.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.lanteno.base.Disposable;
import de.lanteno.content.Folder;
import de.lanteno.content.Volume;
import de.lanteno.datastore.DataStore;
import de.lanteno.inject.debug.DebugMode;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.mm.osx.FsEventWatcher;
import de.lanteno.uri.UriUtils;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public abstract class MountPoint implements Disposable {

  // Constants
  protected static final String settingsFileName = "lpSettings.xml";
  /**
   * These keys are protected so subclasses can share them; nothing in this class reads them.
   */
  protected static final String suppressDescriptiveMetadataStorageKey = "suppress-descriptive-metadata-storage";
  protected static final String mountPointSettingsKey = "mount-point-settings";

  /**
   * getStatus returns NOT_SUPPORTED unless a subclass overrides it.
   */
  public enum MountPointStatus {
    OK,
    DEVICE_BUSY,
    ERROR,
    NOT_SUPPORTED
  }

  protected static Logger log = DebugMode.getLogger(MountPoint.class, Level.DEBUG);

  protected final String path;

  private final String internalName;

  protected final String name;

  /** The file-system volume */
  protected Volume root;

  /** Can this mount point be ejected? */
  private final boolean ejectable;

  /** Label of this Mount Point */
  private final String label;

  @Nullable
  private final ProviderType providerType;

  /** Is this an internal drive, e.g. an internal HD/SSD? */
  private final boolean internal;

  /** Is this a network drive? */
  private final boolean network;

  /** UUID assigned to this MountPoint */
  private final String uuid;

  /** Creation Date of MountPoint Object */
  private final Date creationDate;

  /**
   * An unbounded Guava cache with no size or time limit, keyed by Volume. Every location check and
   * getUri reuse the URI computed once per volume.
   */
  private LoadingCache<Volume, URI> uriCache;

  /**
   * Can change after construction: clearVolatileFlag sets it to false, and nothing here sets it
   * back to true.
   */
  private boolean volatileFlag;

  private boolean readOnly;

  /** Settings consulted when deciding on file system watchers, may be null */
  private final DataStore fileWatchers;

  /**
   * Mount Point instances represent a mounted volume, e.g. a disk image
   */
  protected MountPoint(String internalName, String name, String path, String uuid, String label, @Nullable ProviderType providerType, boolean forceCreate, boolean ejectable, boolean internal, boolean network, boolean volatileFlag, boolean readOnly, @Nullable ConfigLoader config) {

    // internalName, path and uuid must be non-null, or NullPointerException is thrown. name and
    // label are not checked.
    Preconditions.checkNotNull(internalName, "Internal name is null");
    Preconditions.checkNotNull(path, "path is null");
    Preconditions.checkNotNull(uuid, "uuid is null");

    this.internalName = internalName;
    this.name = name;
    this.path = path;
    this.uuid = uuid;
    this.label = label;
    this.providerType = providerType;
    this.ejectable = ejectable;
    this.internal = internal;
    this.network = network;
    this.volatileFlag = volatileFlag;
    this.readOnly = readOnly;

    // A missing ConfigLoader leaves fileWatchers null, which shouldUseFileWatchers treats as
    // watchers on.
    this.fileWatchers = config != null ? config.getConfig() : null;

    this.creationDate = new Date();

    // createRoot runs inside this constructor, before any subclass constructor body and before
    // uriCache exists. Overrides must therefore not depend on subclass fields or on the URI
    // methods.
    this.root = createRoot(forceCreate);

    // The loader turns a volume into its root folder's URI. getUnchecked wraps any exception
    // thrown by the loader in Guava's UncheckedExecutionException.
    this.uriCache = CacheBuilder.newBuilder().build(new CacheLoader<Volume, URI>() {
      @Override
      public URI load(Volume key) {
        return resolveUri(key);
      }
      public URI resolveUri(Volume volume) {
        return volume.getRootFolder().toUri();
      }
    });
  }

  /** Create the root volume of this mount point implementation */
  protected abstract Volume createRoot(boolean forceCreate);

  /**
   * Returns true when the given URI lies under this mount point's cached root URI.
   */
  boolean isSameLocation(URI uri) {
    return UriUtils.isUnderUri(uriCache.getUnchecked(getRoot()), uri);
  }

  public boolean isSameVolume(Volume volume) {
    // Returns true when the other volume's root URI lies under this mount point's root URI.
    return UriUtils.isUnderUri(uriCache.getUnchecked(getRoot()), uriCache.getUnchecked(volume));
  }

  /** Like {@link #isSameVolume(Volume)}, however applied the other way round */
  public boolean isSameVolumeReversed(Volume volume) {
    return UriUtils.isUnderUri(uriCache.getUnchecked(volume), uriCache.getUnchecked(getRoot()));
  }

  public String getUuid() {
    return uuid;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  @Override
  public String toString() {
    return String.format("[MountPoint: %s (%s) on %s <%s>: %s, internal=%b, ejectable=%b, network=%b, volatile=%b]", internalName, label, path, uuid, root.toString(), internal, ejectable, network, volatileFlag);
  }

  public String getInternalName() {
    return internalName;
  }

  public String getPath() {
    return path;
  }

  public Volume getRoot() {
    return root;
  }

  /** The ".LP_Store" folder on this Mount Point */
  public Folder getStoreDirectory() {
    return root.getRootFolder().resolveFolder(".LP_Store");
  }

  public String getLabel() {
    return label;
  }

  @Nullable
  public ProviderType getProviderType() {
    return providerType;
  }

  public MountPointStatus getStatus() {
    return MountPointStatus.NOT_SUPPORTED;
  }

  public boolean isEjectable() {
    return ejectable;
  }

  public boolean isInternal() {
    return internal;
  }

  public boolean isVolatile() {
    return volatileFlag;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  void clearVolatileFlag() {
    volatileFlag = false;
  }

  public boolean isNetwork() {
    return network;
  }

  public abstract boolean isAvailable();

  // Lifecycle Management from here on...

  public void onMount() {
  }

  public void releaseResources() {
    // Noop as default, subclasses may override
  }

  @Override
  public void dispose() {
    log.debug("Disposing mountpoint {} with path {}...", this.name, this.path);
    releaseResources();
    log.debug("Disposing mountpoint {} with path {} done", this.name, this.path);
  }

  public URI getUri() {
    return uriCache.getUnchecked(getRoot());
  }

  /**
   * The checks run in this order. If the system property mountpoint.disableFileWatchers is true,
   * watchers are off. With no config, they are on. Any matching drive kind whose key is true turns
   * them on. Ejectable network drives count only as network drives. Example: an internal drive
   * whose local key is stored as false falls through to the final return and gets false, while one
   * with no such key gets true.
   */
  protected boolean shouldUseFileWatchers() {
    if (Boolean.getBoolean("mountpoint.disableFileWatchers")) {
      return false;
    }
    if (fileWatchers == null) {
      return true;
    }
    if (isInternal() && fileWatchers.getBoolean(FsEventWatcher.LOCAL_DRIVES_WATCHER_KEY)) {
      return true;
    }
    if (isNetwork() && fileWatchers.getBoolean(FsEventWatcher.NETWORK_DRIVES_WATCHER_KEY)) {
      return true;
    }
    if (isEjectable() && !isNetwork() &&  fileWatchers.getBoolean(FsEventWatcher.REMOVABLE_DRIVES_WATCHER_KEY)) {
      return true;
    }
    // Reached with a stored key of this drive's type only when it is false; no key keeps watchers on.
    return !(isInternal() && fileWatchers.contains(FsEventWatcher.LOCAL_DRIVES_WATCHER_KEY))
        && !(isNetwork() && fileWatchers.contains(FsEventWatcher.NETWORK_DRIVES_WATCHER_KEY))
        && !(isEjectable() && !isNetwork() && fileWatchers.contains(FsEventWatcher.REMOVABLE_DRIVES_WATCHER_KEY));
  }
}
