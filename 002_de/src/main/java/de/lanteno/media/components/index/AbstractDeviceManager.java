/*
 * Keeps a path-ordered set of mount points and maps local files onto them as a MountPointPath,
 * which is a mount point plus a relative path that starts with a slash. Subclasses add and drop
 * mount points through registerMountPoint and unregisterMountPoint, which publish removed and
 * added events on the injected event bus. Each mount point has a .lpstore directory holding a UUID
 * file and an XML settings file. The UUID file is read and written under per-file locks from the
 * lock factory. addMountPoint loads the settings flag into the mount point's state and
 * removeMountPoint saves it. Every access to the set in this class synchronizes on the set itself.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.support.events.EventBus;
import de.lanteno.storage.AppStorage;
import de.lanteno.base.Disposable;
import de.lanteno.base.LineSeparators;
import de.lanteno.collect.IterableUtils;
import de.lanteno.locks.LockFactory;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.resources.Sources;
import de.lanteno.resources.StorageLocation;
import de.lanteno.resources.Targets;
import de.lanteno.content.WriteOption;
import de.lanteno.resources.local.LocalFiles;
import de.lanteno.xml.XmlFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;

import javax.inject.Inject;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceManager implements Disposable, DeviceManager {
  /**
   * Name of the store directory placed directly under each mount point path; unlike the other
   * names it is package-visible.
   */
  static final String STORE_DIRECTORY = ".lpstore";
  private static final String UUID_FILE_NAME = ".lpUUID";
  private static final String MOUNT_POINT_SETTINGS_TAG = "mount-point-settings";
  private static final String SUPPRESS_METADATA_TAG = "suppress-descriptive-metadata-storage";
  private static final String SETTINGS_FILE_NAME = "lpSettings.xml";
  // Reverse path order, so nested mount points are matched before their parents.
  protected final Set<MountPoint> mountPoints =
      new TreeSet<MountPoint>((MountPoint o1, MountPoint o2) -> -1 * o1.getPath().compareTo(o2.getPath()));
  @Inject
  protected AppStorage settingsService;
  @Inject
  protected EventBus eventBus;
  /**
   * Supplies the per-file read/write locks held around the UUID file copies in readUuid and
   * writeUuid.
   */
  @Inject
  protected LockFactory lockProvider;
  /**
   * The logger is named after the DeviceManager interface, so subclass output shares that
   * category.
   */
  public Logger logger = LoggerFactory.getLogger(DeviceManager.class);
  
  @Override
  public MountPointPath getDeviceForFile(File file) {
      // Rejects null at once, before any file system work.
      Preconditions.checkNotNull(file, "file must not be null");
      File workFile;
      try {
          // Canonicalizing resolves symbolic links and dot segments, so the prefix test compares
          // real paths; an IOException escapes unchecked through rethrow.
          workFile = file.getCanonicalFile();
      } catch (IOException ex) {
          throw rethrow(ex);
      }
      // Iterates in descending path order and returns the first mount point whose hasPathPrefix
      // accepts the file's URI path.
      synchronized (mountPoints) {
          for (MountPoint mp : mountPoints) {
              if (mp.hasPathPrefix(workFile.toURI().getPath())) {
                  String mpPath = mp.getPath();
                  // The cut keeps the leading slash. With mount path /Volumes/Disk/ (length 14)
                  // the cut starts at index 13, so /Volumes/Disk/a/b.jpg yields /a/b.jpg. Without
                  // the trailing slash the cut starts at the path length, which gives the same
                  // result.
                  String fsObjectPathOnMP =
                      workFile.toURI().getPath().substring(mpPath.endsWith("/") ? (mpPath.length() - 1) : mpPath.length());
                  // A file equal to a mount path without a trailing slash leaves nothing after the
                  // cut; it becomes / because MountPointPath rejects empty paths.
                  if ("".equals(fsObjectPathOnMP)) {
                      fsObjectPathOnMP = "/";
                  }
                  MountPointPath result = new MountPointPath(mp, fsObjectPathOnMP);
                  logger.trace("made system id for {} is {}", workFile.getAbsolutePath(), result);
                  return result;
              }
          }
      }
      // No registered mount point covers the file.
      return null;
  }
  
  @Override
  public MountPointPath getDeviceForEntry(Folder entry) {
      // Converts the folder to a local File and resolves it the same way as getDeviceForFile.
      return getDeviceForFile(LocalFiles.folderToFile(entry));
  }
  
  @Override
  public MountPointPath getDeviceForDescriptor(IoSource entry) {
      return getDeviceForFile(LocalFiles.handleToFile(entry));
  }
  
  @Override
  public File getDevicePath(MountPointPath id) {
      MountPoint mp = id.getMountPoint();
      // Strips the leading slash so the File constructor treats the path as a child of the mount
      // point's root folder rather than as an absolute path.
      return new File(LocalFiles.folderToFile(mp.getLocation().getRootFolder()), Interpolator.stripLeading(id.getPath(), "/"));
  }
  
  @Override
  public RegularFile getLibraryForDevice(MountPointPath id) {

      MountPoint mp = id.getMountPoint();
      // Unlike getDevicePath, the path is passed on with its leading slash and resolved by the
      // root folder itself.
      return mp.getLocation().getRootFolder().getFile(id.getPath());
  }
  
  /**
   * Returns the UUID stored in the mount point's .lpstore directory, or null when the UUID file
   * does not exist. The whole file is copied into memory under its read lock and decoded as UTF-8.
   * Any failure escapes unchecked through rethrow.
   */
  protected String readUuid(String mountPointPath) {
      try {
          String uuid = null;
          final File uuidFile = getUuidFile(mountPointPath);
          if (uuidFile.exists()) {
              logger.debug("Reading UUID from lpStore at {}", mountPointPath);
              final ByteArrayOutputStream out = new ByteArrayOutputStream();
              final ReadWriteLock l = lockProvider.factoryFor(File.class).lockFor(uuidFile);
              // The read lock is held only for the copy and is released in finally, even when the
              // copy fails.
              l.readLock().lock();
              try {
                  CopyBuilder.from(Sources.ofFile(uuidFile)).to(Targets.ofStream(out)).build().run();
              } finally {
                  l.readLock().unlock();
              }
              uuid = out.toString("UTF8");
              logger.debug("Read UUID: {}", uuid);
          }
          return uuid;
      } catch (Throwable t) {
          throw rethrow(t);
      }
  }
  
  /**
   * Loads the mount point's stored settings. A missing store directory or settings file returns
   * quietly and leaves the state unchanged, while an unreadable one fails with IOException. The
   * mount point counts as enabled unless the root element has a
   * suppress-descriptive-metadata-storage child. Parse errors become IOException, and rethrow
   * passes every failure on as it is, so the IOException catch in registerMountPoint still sees
   * them.
   */
  @Override
  public void addMountPoint(MountPoint mp) throws IOException {
      try {
          final MountSettings settings = new MountSettings();
          final File storageDirectory = getStoreDir(mp.getPath());
          if (!storageDirectory.exists())
              return;
          if (!storageDirectory.canRead())
              throw new IOException(storageDirectory.getAbsolutePath() + " not readable, cannot " + "read mount point settigs");
          File settingsFile = new File(storageDirectory, SETTINGS_FILE_NAME);
          if (!settingsFile.exists())
              return;
          if (!settingsFile.canRead())
              throw new IOException(settingsFile.getAbsolutePath() + " not readable, cannot " + "read mount point settigs");
          try {
              Document doc = XmlFiles.readDocument(LocalFiles.fromFile(settingsFile), "UTF-8", false);
              Element e = doc.getRootElement();
              boolean enabled = e.getChild(SUPPRESS_METADATA_TAG) == null;
              settings.setEnabled(enabled);
              mp.setState(settings);
          } catch (JDOMException ex) {
              throw new IOException("Error parsing settings file", ex);
          }
      } catch (Throwable t) {
          throw rethrow(t);
      }
  }
  
  /**
   * Saves the mount point's state as the settings file, creating the store directory when needed.
   * A disabled state is written as an empty suppress child under the mount-point-settings root,
   * and an enabled one as the bare root. The document is pretty-printed in UTF-8 with the
   * OVERWRITE and ATOMIC options.
   */
  @Override
  public void removeMountPoint(MountPoint ref) {
      try {
          final File storageDirectory = getStoreDir(ref.getPath());
          // An existing directory is reused; only a failed mkdirs on an absent one is an error.
          if (!storageDirectory.exists())
              if (!storageDirectory.mkdirs())
                  throw new IOException("could not create " + storageDirectory.getAbsolutePath());
          if (!storageDirectory.canWrite())
              throw new IOException(storageDirectory.getAbsolutePath() + " not writable, cannot " + "write mount point settigs");
          File settingsFile = new File(storageDirectory, SETTINGS_FILE_NAME);
          final Element rootElement = new Element(MOUNT_POINT_SETTINGS_TAG);
          if (!ref.getState().isEnabled())
              rootElement.addContent(new Element(SUPPRESS_METADATA_TAG));
          
          XmlFiles.writeDocument(new Document(rootElement), LocalFiles.fromFile(settingsFile), "UTF-8", Format.getPrettyFormat(),
              WriteOption.OVERWRITE, WriteOption.ATOMIC);
      } catch (Throwable t) {
          throw rethrow(t);
      }
  }
  
  private File getUuidFile(String mountPointPath) {
      return new File(getStoreDir(mountPointPath), UUID_FILE_NAME);
  }
  
  /**
   * The store directory sits directly inside the mount point path, so /Volumes/Disk gives
   * /Volumes/Disk/.lpstore.
   */
  private File getStoreDir(String mountPointPath) {
      return new File(mountPointPath, STORE_DIRECTORY);
  }
  
  /**
   * Matches the argument against each mount point's bsdName, not its path, while holding the set's
   * lock.
   */
  protected MountPoint findMountPointByPath(String path) {
      synchronized (mountPoints) {
          return IterableUtils.find(mountPoints, (MountPoint input) -> input.getBsdName().equals(path));
      }
  }
  
  @Override
  public MountPoint getMountPointForFile(File file) {
      return getDeviceForFile(file).getMountPoint();
  }
  
  @Override
  public MountPoint getMountPointForLocation(StorageLocation l) {
      synchronized (mountPoints) {
          // Returns the first mount point, in descending path order, whose containsLocation
          // accepts l.
          MountPoint mp = IterableUtils.find(mountPoints, (MountPoint input) -> input.containsLocation(l));
              return mp;
      }
  }
  
  /**
   * Writes the given UUID as the entire content of the UUID file under that file's write lock,
   * creating .lpstore first if it is absent. Returns the same UUID unchanged, and failures escape
   * unchecked through rethrow.
   */
  protected String writeUuid(final String mountPointPath, final String uuid) {
      try {
          logger.debug("writing ID {} for mountpoint at {}", uuid, mountPointPath);
          final File uuidFile = getUuidFile(mountPointPath);
          final File uuidDirectory = uuidFile.getParentFile();
          if (!uuidDirectory.exists())
              if (!uuidDirectory.mkdirs())
                  throw new IOException(String.format("Unable to write UUID for mount point at %s. Unable to " +
                                                      "create %s",
                                                      mountPointPath, uuidDirectory));
          final ReadWriteLock l = lockProvider.factoryFor(File.class).lockFor(uuidFile);
          l.writeLock().lock();
          try {
              CopyBuilder.from(Sources.ofString(uuid)).to(Targets.ofFile(uuidFile)).build().run();
          } finally {
              l.writeLock().unlock();
          }
          return uuid;
      } catch (Throwable t) {
          throw rethrow(t);
      }
  }
  
  @Override
  public MountPoint getMountPointForVolume(RegularFile volume) {
      return getMountPointForLocation(volume.getStorageLocation());
  }
  
  /**
   * Replaces any mount point with the same bsdName. The lookup runs before the lock is taken;
   * removal of the old entry and addition of the new one happen inside it. A removed event for the
   * old entry fires only if it was actually removed, and it fires before the settings load and the
   * added event. The set compares entries by path, so adding a mount point whose path equals that
   * of a different remaining entry leaves the set unchanged.
   */
  protected void registerMountPoint(MountPoint mp) {
      final MountPoint previous = findMountPointByPath(mp.getBsdName());
      boolean fire = false;
      synchronized (mountPoints) {
          if (previous != null) {
              fire = mountPoints.remove(previous);
          }
          mountPoints.add(mp);
      }
      if (fire) {
          logger.debug("Reregistering to MountPoint {} (was {})", mp, previous);
          publishEvent(MountEvents.createRemovedEvent(previous));
      }
      logger.debug("Registering MountPoint {}", mp);
      // An IOException while reading settings is logged and does not stop registration; the added
      // event is published either way.
      try {
          addMountPoint(mp);
      } catch (IOException ex) {
          logger.error("Error reading mountpoint settings", ex);
      }
      publishEvent(MountEvents.createAddedEvent(mp));
  }
  
  /**
   * Single publishing point for mount point events; subclasses may override it.
   */
  protected void publishEvent(MountPointEvent event) {
      eventBus.publish(event);
  }
  
  @Override
  public List<MountPoint> getMountPoints() {
      // Returns a snapshot copied under the lock, in descending path order, so callers iterate
      // without holding the lock and later registrations do not change it.
      List<MountPoint> copyList;
      synchronized (mountPoints) {
          copyList = new ArrayList<MountPoint>(mountPoints);
      }
      return copyList;
  }
  
  @Override
  public void dispose() {
      synchronized (mountPoints) {
          for (MountPoint mp : mountPoints) {
              mp.stopWatching();
          }
      }
  }
  
  /**
   * Removes the mount point whose bsdName equals identifier and publishes a removed event for it.
   * Returns false and logs a warning when none matches or the entry was no longer in the set.
   */
  protected boolean unregisterMountPoint(String identifier) {
      final MountPoint toRemove = findMountPointByPath(identifier);
      boolean result = false;
      if (toRemove != null) {
          synchronized (mountPoints) {
              logger.debug("Removing mountpoint {} ({})", toRemove, identifier);
              result = mountPoints.remove(toRemove);
          }
      }
      if (result) {
          publishEvent(MountEvents.createRemovedEvent(toRemove));
      } else {
          logger.warn("Unable to deregister unknown disk {}.", identifier);
      }
      return result;
  }
  
  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The cast is erased, so the original throwable leaves unchanged. The RuntimeException
      // return type only lets callers write throw rethrow(ex), so the compiler treats the call as
      // ending that path.
      throw (T) t;
  }
  
}
