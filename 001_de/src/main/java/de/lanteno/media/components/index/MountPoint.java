package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import de.lanteno.base.Disposable;
import de.lanteno.content.Folder;
import de.lanteno.content.Volume;
import de.lanteno.uri.UriUtils;

import java.net.URI;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MountPoint - abstract class representing a mounted directory path.
 */
public abstract class MountPoint implements Disposable {

  protected static final String SETTINGS_FILE_NAME = "lpSettings.xml";

  protected static final String SUPPRESS_DESCRIPTIVE_METADATA_STORAGE =
      "suppress-descriptive-metadata-storage";

  protected static final String MOUNT_POINT_SETTINGS_KEY = "mount-point-settings";

  protected final String path;

  private final String internalName;

  protected final String displayName;

  protected Volume location;

  private final boolean ejectable;

  private final String label;

  private final boolean internal;

  protected final boolean readOnly;

  private final boolean network;

  private final String uuid;

  private final Date createdAt;

  /**
   * Flag for temporarily enabling or disabling this mount point
   */
  protected EnabledFlag enabledFlag = new EnabledFlag();

  private LoadingCache<Volume, URI> uriCache;
  private boolean temporary;
  private boolean persistent;

  protected Logger logger = LoggerFactory.getLogger(MountPoint.class);

  /**
   * internalName, path and uuid must be non-null, otherwise NullPointerException is thrown.
   * displayName and label may be null.
   */
  protected MountPoint(final String internalName, final String displayName, final String path,
      final String uuid, final String label, final boolean ejectable, final boolean internal,
      final boolean readOnly, final boolean network, final boolean isTemporaryFlag,
      final boolean persistent) {
    Preconditions.checkNotNull(internalName, "Internal name is null");
    Preconditions.checkNotNull(path, "path is null");
    Preconditions.checkNotNull(uuid, "uuid is null");
    this.internalName = internalName;
    this.displayName = displayName;
    this.path = path;
    this.uuid = uuid;
    this.createdAt = new Date();

    // createLocation runs before label, the flags and uriCache are assigned. An override therefore
    // sees null or false for them and for its own subclass fields. Only internalName, displayName,
    // path, uuid and createdAt are set by then.
    this.location = createLocation();

    this.label = label;
    this.ejectable = ejectable;
    this.internal = internal;
    this.readOnly = readOnly;
    this.network = network;
    this.temporary = isTemporaryFlag;
    this.persistent = persistent;
    // An unbounded cache with no expiry, keyed by Volume. Every URI check below goes through it.
    this.uriCache = CacheBuilder.newBuilder().build(new MountPointUriLoader(this));
  }

  protected abstract Volume createLocation();

  boolean containsUri(final URI uri) {
    return UriUtils.isWithin(uriCache.getUnchecked(getLocation()), uri);
  }

  /**
   * Whether <code>volume</code> is contained within this MountPoint
   * 
   * @param volume The Volume
   * 
   * @return Whether <code>volume</code> is contained within this MountPoint
   */
  public boolean contains(final Volume volume) {
    // True when the volume's root lies within this mount point's root.
    return UriUtils.isWithin(uriCache.getUnchecked(getLocation()), uriCache.getUnchecked(volume));
  }

  /**
   * Whether this MountPoint is contained within <code>volume</code>
   * 
   * @param volume The Volume
   * 
   * @return Whether this MountPoint is contained within <code>volume</code>
   */
  public boolean isContainedIn(final Volume volume) {
    // The reverse of contains: true when this mount point's root lies within the volume's root.
    return UriUtils.isWithin(uriCache.getUnchecked(volume), uriCache.getUnchecked(getLocation()));
  }

  public String getUuid() {
    return uuid;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    // The temporary flag is printed under the label "volatile".
    return String.format("[MountPoint: %s (%s) on %s <%s>: %s, internal=%b, ejectable=%b, network=%b, volatile=%b]",
        this.internalName, this.label, this.path, this.uuid, this.location.toString(), this.internal,
        this.ejectable, this.network, this.temporary);
  }

  public String getInternalName() {
    return internalName;
  }

  public String getPath() {
    return path;
  }

  public Volume getLocation() {
    return location;
  }

  /**
   * Uses the same directory name as MountPointRegistry.STORE_DIR_NAME, which also holds the UUID
   * file.
   */
  public Folder getStoreLocation() {
    return location.getRoot().resolveFolder(".lpstore");
  }

  public String getLabel() {
    return label;
  }

  /**
   * Get the MountStatus
   * 
   * @return Get the MountStatus
   */
  public MountStatus getMountStatus() {
    // The default for subclasses that do not report a status.
    return MountStatus.NOT_SUPPORTED;
  }

  public boolean isEjectable() {
    return ejectable;
  }

  public boolean isInternal() {
    return internal;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isTemporary() {
    return temporary;
  }

  public boolean isPersistent() {
    return persistent;
  }

  /**
   * One-way: temporary can be cleared here but never set again after construction.
   */
  void clearTemporary() {
    this.temporary = false;
  }

  public EnabledFlag getEnabledFlag() {
    return enabledFlag;
  }

  public boolean isNetwork() {
    return network;
  }

  /**
   * A network share does not report the access rights of its files to this system, so they say
   * nothing about whether a file may be written.
   */
  public boolean ignoresPermissions() {
    return network;
  }

  /**
   * Whether the volume is available on this system.
   * 
   * @return Whether the volume is available on this system
   */
  public abstract boolean isAvailable();

  public void onRegistered() {
    // subclasses can override
  }

  public void onReleased() {
    // subclasses can override
  }

  @Override
  public void dispose() {
    // Disposing is the same as releasing. Subclasses hook in through onReleased.
    onReleased();
  }

  public URI getUri() {
    return uriCache.getUnchecked(getLocation());
  }
}
