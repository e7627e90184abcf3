/*
 * Keeps the set of registered mount points and maps files, folders and URIs to the mount point
 * that contains them, as a MountPath holding a path relative to that mount point's root. In this
 * class every access to the shared mountPoints set is synchronized on the set. Registering
 * replaces an entry with the same internal name and disposes the old one, loads settings for local
 * mount points, posts an added event and then calls onRegistered. Unregistering disposes the mount
 * point and posts a removed event. Subclasses decide which paths they accept and can persist a
 * UUID in a store folder, guarded by a per-file read/write lock.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.LineSeparators;
import de.lanteno.collect.IterableUtils;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.ByteSinks;
import de.lanteno.content.ByteSources;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.file.FileUtils;
import de.lanteno.support.events.EventBus;
import de.lanteno.e.LockFactory;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.uri.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for registries which provide access to several volumes through their registered mount points.
 */
public abstract class MountPointRegistry {

  protected final CustomConfigLoader settings;
  protected final EventBus eventBus;
  protected final LockFactory lockProvider;

  public static final String CREATE_UUID_PROPERTY = "pluggableDevices.createUUID";
  public static final String SHOW_DMGS_PROPERTY = "pluggableDevices.showDMGs";

  private static final String UUID_FILE_NAME = ".lpUUID";
  static final String STORE_DIR_NAME = ".lpstore";

  /**
   * Sorted by URI in reverse because the comparator negates compareTo, so file:/a/b/ comes before
   * file:/a/. Two mount points whose URIs compare equal count as one, and add keeps the first. The
   * comparator reads getUri(), so a mount point's location must not change while it is in the set,
   * or lookups and removal can miss it.
   */
  protected final Set<MountPoint> mountPoints =
      new TreeSet<>((o, o1) -> -1 * o.getUri().compareTo(o1.getUri()));

  public Logger logger = LoggerFactory.getLogger(MountPointRegistry.class);

  public MountPointRegistry(final CustomConfigLoader settings, final EventBus eventBus,
      final LockFactory lockProvider) {
    this.settings = settings;
    this.eventBus = eventBus;
    this.lockProvider = lockProvider;
  }

  /**
   * Provides the mount point to which the given File belongs.
   * 
   * @param file to file that is to be mapped into its mount point
   * 
   * @return the mount point containing the given File
   */
  public MountPoint findMountPoint(final File file) {
    // A null from systemIdOfFile, meaning no registered mount point contains the file, becomes an
    // IllegalStateException here.
    MountPath mountPath = systemIdOfFile(file);
    Preconditions.checkState(mountPath != null,
        "Could not determine system ID of file %s to determine its mount point", file);
    return mountPath.getMountPoint();
  }

  /**
   * Checks mount points in reverse URI order and takes the first whose root contains the volume's
   * root.
   */
  public MountPoint findMountPointByPath(final Volume volume) {
    synchronized (mountPoints) {
      return IterableUtils.find(mountPoints, mountPoint -> mountPoint.contains(volume));
    }
  }

  /**
   * Matches on the node's whole file system volume, not on the node's own path.
   */
  public MountPoint findMountPointOf(final FsNode node) {
    return findMountPointByPath(node.getFileSystem());
  }

  /**
   * Provides the corresponding MountPath for the given File, that is, to which mount point that file belongs.
   * 
   * @param file the file to map
   * 
   * @return the corresponding MountPath for the given File, to which mount point that file belongs
   */
  @SneakyThrows
  public MountPath systemIdOfFile(final File file) {
    Preconditions.checkNotNull(file, "file must not be null");

    // Canonicalizing resolves symbolic links and ".." segments so the URI can be compared with
    // mount roots. getCanonicalFile may throw IOException, which @SneakyThrows lets through
    // without a throws clause.
    File canonicalFile = file.getCanonicalFile();
    URI uri = canonicalFile.toURI();

    synchronized (mountPoints) {
      // Over the reverse-ordered set, findFirst yields the containing mount point with the
      // greatest URI, so with nested roots such as file:/a/ and file:/a/b/ a file under /a/b/ maps
      // to the deeper one.
      Optional<? extends MountPoint> mountPoint =
          mountPoints.stream().filter(o -> o.containsUri(uri)).findFirst();
      if (!mountPoint.isPresent()) {
        logger.warn(
            "could not find any mount point containing {}. mount pints: {}",
            LogFormatter.describe((Object) uri),
                mountPoints.stream().map(o -> LogFormatter.describe(o.getPath())).collect(Collectors.toSet())
        );
        // Returns null rather than throwing; findMountPoint is the caller that turns this into an
        // exception.
        return null;
      }

      final URI mountPointUri = mountPoint.get().getLocation().getRoot().toUri();
      // relativize strips the root prefix: root file:/mnt/disk/ and file:/mnt/disk/clips/a.mov
      // give clips/a.mov, which is stored after the text of FsPath.ROOT.
      URI relativePath = mountPointUri.relativize(uri);
      String volumeRelativePath;
      if (mountPointUri.equals(uri)) {
        // The URI of the mount point equals the URI that was queried
        volumeRelativePath = FsPath.ROOT.toString();
      } else {
        volumeRelativePath = FsPath.ROOT + relativePath.getSchemeSpecificPart();
      }
      MountPath mountPath = new MountPath(mountPoint.get(), volumeRelativePath);
      logger.trace("made system id for {} is {}", canonicalFile.getAbsolutePath(), mountPath);
      return mountPath;
    }
  }

  /**
   * Provides the corresponding MountPath for the given URI, that is, to which mount point that URI belongs.
   * 
   * @param uri the URI to map
   * 
   * @return the corresponding MountPath for the given URI, to which mount point that URI belongs
   */
  private MountPath systemIdOfUri(final URI uri) {
    synchronized (mountPoints) {
      // Here max by root URI picks the deepest containing mount point explicitly instead of
      // relying on set order. Non-file URIs are matched as given, without canonicalization.
      Optional<? extends MountPoint> mountPoint =
          mountPoints.stream().filter(o -> o.containsUri(uri))
              .max(Comparator.comparing(o -> o.getLocation().getRoot().toUri()));
      if (!mountPoint.isPresent()) {
        logger.warn(
            "could not find any mount point containing {}. mount points: {}",
            LogFormatter.describe((Object) uri),
                mountPoints.stream().map(o -> LogFormatter.describe(o.getPath())).collect(Collectors.toSet())
        );
        return null;
      }

      final URI mountPointUri = mountPoint.get().getLocation().getRoot().toUri();
      URI relativePath = mountPointUri.relativize(uri);
      String volumeRelativePath;
      if (mountPointUri.equals(uri)) {
        // The URI of the mount point equals the URI that was queried
        volumeRelativePath = FsPath.ROOT.toString();
      } else {
        volumeRelativePath = FsPath.ROOT + relativePath.getSchemeSpecificPart();
      }
      MountPath mountPath = new MountPath(mountPoint.get(), volumeRelativePath);
      logger.trace("made system id for {} is {}", uri, mountPath);
      return mountPath;
    }
  }

  /**
   * File-scheme locations go through systemIdOfFile and are canonicalized first; any other scheme
   * is matched by its URI alone.
   */
  public MountPath systemIdOfLocation(final Folder location) {
    URI uri = location.toUri();
    if (UriUtils.isFileScheme(uri)) {
      return systemIdOfFile(FileUtils.fromResource(location));
    } else {
      return systemIdOfUri(uri);
    }
  }

  /**
   * Same dispatch as systemIdOfLocation, for a content source instead of a folder.
   */
  public MountPath systemIdOfDescriptor(final IoSource descriptor) {
    URI uri = descriptor.toUri();
    if (UriUtils.isFileScheme(uri)) {
      return systemIdOfFile(FileUtils.fromContent(descriptor));
    } else {
      return systemIdOfUri(uri);
    }
  }

  /**
   * Maps a MountPath back to a local File: the stored path is passed through
   * LineSeparators.removeStart with "/" and then resolved under the mount root's File.
   */
  public File fileOfSystemId(final MountPath systemId) {
    MountPoint mountPoint = systemId.getMountPoint();
    return new File(FileUtils.fromResource(mountPoint.getLocation().getRoot()),
        LineSeparators.removeStart(systemId.getPath(), "/"));
  }

  public RegularFile locationOfSystemId(final MountPath systemId) {
    return systemId.getMountPoint().getLocation().getRoot().resolveFile(systemId.getPath());
  }

  /**
   * Copies the set under the lock and keeps its reverse URI order, so callers can iterate the copy
   * while registrations change.
   */
  public List<MountPoint> getMountPoints() {
    List<MountPoint> copy = null;
    synchronized (mountPoints) {
      copy = new ArrayList<MountPoint>(mountPoints);
    }
    return copy;
  }

  /**
   * Returns null when no UUID file exists under the given directory's store folder. Otherwise it
   * reads the whole file and decodes it as UTF-8 with no trimming.
   */
  @SneakyThrows
  protected String readUuid(final String path) {
    String uuid = null;
    File uuidFile = uuidFileFor(path);
    if (uuidFile.exists()) {
      logger.debug("Reading UUID from lpStore at {}", path);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Takes the read side of the lock whose write side writeUuid takes for the same uuidFile.
      ReadWriteLock rwlock = lockProvider.forClass(File.class).lockFor(uuidFile);
      rwlock.readLock().lock();
      try {
        CopyBuilder.from(ByteSources.fromFile(uuidFile)).to(ByteSinks.fromStream(baos)).build().run();
      } finally {
        rwlock.readLock().unlock();
      }
      uuid = baos.toString("UTF8");
      logger.debug("Read UUID: {}", uuid);
    }
    return uuid;
  }

  protected abstract boolean acceptsMountPath(final String mountPath);

  /**
   * Compares internal names, which MountPoint never allows to be null; a null volumeId therefore
   * matches nothing.
   */
  protected MountPoint findMountPointByName(final String volumeId) {
    synchronized (mountPoints) {
      return IterableUtils.find(mountPoints, mountPoint -> mountPoint.getInternalName().equals(volumeId));
    }
  }

  /**
   * Creates the store folder when needed, then writes uuid to the UUID file under the write lock
   * and returns the uuid it was given.
   */
  @SneakyThrows
  protected String writeUuid(final String path, final String uuid) {
    logger.debug("writing ID {} for mountpoint at {}", uuid, path);
    File uuidFile = uuidFileFor(path);
    File uuidDir = uuidFile.getParentFile();
    // exists is checked first because mkdirs returns false for a folder that already exists, which
    // would otherwise raise this error.
    if (!uuidDir.exists()) {
      if (!uuidDir.mkdirs()) {
        throw new IOException(String.format(
            "Unable to write UUID for mount point at %s. Unable to create %s", path, uuidDir));
      }
    }
    ReadWriteLock rwlock = lockProvider.forClass(File.class).lockFor(uuidFile);
    rwlock.writeLock().lock();
    try {
      CopyBuilder.from(ByteSources.fromString(uuid)).to(ByteSinks.fromFile(uuidFile)).build().run();
    } finally {
      rwlock.writeLock().unlock();
    }
    return uuid;
  }

  /**
   * Registers a mount point that was opened elsewhere, such as a remote volume.
   */
  public void register(final MountPoint mountPoint) {
    registerMountPoint(mountPoint);
  }

  protected void registerMountPoint(final MountPoint newMountPoint) {
    MountPoint existingMountPoint =
        this.findMountPointByName(newMountPoint.getInternalName());
    boolean replaced = false;
    synchronized (mountPoints) {
      if (existingMountPoint != null) {
        // Removal uses the set's URI comparator, so replaced is true only if the old entry is
        // still found. The old entry is disposed either way, which runs its onReleased.
        replaced = mountPoints.remove(existingMountPoint);
        existingMountPoint.dispose();
      }
      // If the new mount point's URI compares equal to one still in the set, the TreeSet keeps the
      // existing entry and this add has no effect.
      mountPoints.add(newMountPoint);
    }

    if (replaced) {
      logger.debug("Reregistering to MountPoint {} (was {})", newMountPoint, existingMountPoint);

    }
    logger.debug("Registering MountPoint {}", newMountPoint);

    // Settings are loaded only for a LocalMountPoint; a failure is logged and registration carries
    // on.
    if (newMountPoint instanceof LocalMountPoint) {
      try {
        ((LocalMountPoint) newMountPoint).loadSettings();
      } catch (Exception e) {
        logger.error("Error reading mountpoint settings", e);
      }
    }
    // The added event is posted before onRegistered runs, so handlers see the mount point before
    // its own registration hook has run.
    postEvent(MountPointEvents.createAddedEvent(newMountPoint));
    newMountPoint.onRegistered();
  }

  protected void postEvent(MountPointEvent mountPointEvent) {
    eventBus.post(mountPointEvent);
  }

  /**
   * A null argument returns false. Dispose and the removed event happen only when the set actually
   * held the mount point, and they run outside the lock.
   */
  protected boolean unregisterMountPoint(final MountPoint mountPoint) {
    boolean removed = false;
    if (mountPoint != null) {
      synchronized (mountPoints) {
        logger.debug("Removing mountpoint {}", mountPoint);
        removed = mountPoints.remove(mountPoint);
      }
    }
    if (removed) {
      mountPoint.dispose();
      postEvent(MountPointEvents.createRemovedEvent(mountPoint));
    }
    return removed;
  }

  /**
   * Builds the path .lpstore/.lpUUID under the given directory, for example /Volumes/X gives
   * /Volumes/X/.lpstore/.lpUUID.
   */
  private File uuidFileFor(final String mountPoint) {
    return new File(new File(mountPoint, STORE_DIR_NAME), UUID_FILE_NAME);
  }
}
