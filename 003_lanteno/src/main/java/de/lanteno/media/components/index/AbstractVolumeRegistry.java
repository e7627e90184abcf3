package de.lanteno.media.components.index;

import de.lanteno.content.FileObject;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.media.components.config.ConfigLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the registries that give access to volumes through their registered mount points
 * (file-system roots, mounted disks, network shares). Subclasses find the mount points of their
 * platform and add or remove them; this class keeps them and maps files to the mount point that
 * holds them.
 */
public abstract class AbstractVolumeRegistry {

    private static final String UUID_FILE_NAME = ".lpUUID";
    private static final String STORE_DIR_NAME = ".lpstore";

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final ConfigLoader configLoader;
    protected final EventBroker eventBroker;
    protected final LockFactoryRegistry lockFactoryRegistry;

    /**
     * Ordered by root URI, descending, so a nested mount point comes before the one holding it.
     * All access synchronizes on this set.
     */
    protected final Set<MountPoint> mountPoints =
            new TreeSet<>(Comparator.comparing(MountPoint::getUri).reversed());

    protected AbstractVolumeRegistry(ConfigLoader configLoader, EventBroker eventBroker,
                                     LockFactoryRegistry lockFactoryRegistry) {
        this.configLoader = configLoader;
        this.eventBroker = eventBroker;
        this.lockFactoryRegistry = lockFactoryRegistry;
    }

    /**
     * A copy taken under the lock, so callers can iterate while mount points come and go.
     */
    public List<MountPoint> getMountPoints() {
        synchronized (mountPoints) {
            return new ArrayList<>(mountPoints);
        }
    }

    /**
     * The innermost registered mount point holding the file, else one the subclass creates for it
     * on demand, else null.
     */
    public MountPoint getMountPoint(final File file) {
        return getMountPoint(toCanonicalFile(file).toURI());
    }

    public MountPoint getMountPoint(final FileObject fileObject) {
        return getMountPoint(fileObject.toUri());
    }

    private MountPoint getMountPoint(final URI uri) {
        final String location = uri.normalize().toString();
        synchronized (mountPoints) {
            for (MountPoint mountPoint : mountPoints) {
                final String root = mountPoint.getUri().normalize().toString();
                final String rootDir = root.endsWith("/") ? root : root + "/";
                if (location.equals(root) || location.startsWith(rootDir) || (location + "/").equals(rootDir)) {
                    return mountPoint;
                }
            }
        }
        return lazyCreateMountPoint(uri).orElse(null);
    }

    /**
     * Adds a mount point whose root path the registry accepts and whose file system it supports.
     * One with the same internal name is replaced and disposed.
     */
    protected void addMountPoint(final MountPoint mountPoint) {
        if (!accepts(mountPoint.getPath())) {
            log.debug("Not registering mount point {}: path not accepted", mountPoint);
            return;
        }
        MountPoint replaced = null;
        synchronized (mountPoints) {
            for (MountPoint existing : mountPoints) {
                if (existing.getInternalName().equals(mountPoint.getInternalName())) {
                    replaced = existing;
                    break;
                }
            }
            if (replaced != null) {
                mountPoints.remove(replaced);
            }
            mountPoints.add(mountPoint);
        }
        if (replaced != null) {
            replaced.dispose();
            log.debug("Reregistering mount point {} (was {})", mountPoint, replaced);
        }
        log.debug("Registering mount point {}", mountPoint);
        dispatchEvent(MountPointEvents.createAddedEvent(mountPoint));
        mountPoint.onRegistered();
    }

    protected boolean removeMountPoint(final MountPoint mountPoint) {
        if (mountPoint == null) {
            return false;
        }
        final boolean removed;
        synchronized (mountPoints) {
            removed = mountPoints.remove(mountPoint);
        }
        if (removed) {
            log.debug("Removed mount point {}", mountPoint);
            mountPoint.dispose();
            dispatchEvent(MountPointEvents.createRemovedEvent(mountPoint));
        }
        return removed;
    }

    protected void dispatchEvent(final MountPointEvent event) {
        eventBroker.publish(event);
    }

    /**
     * Whether a mount point at this root path belongs to this registry.
     */
    protected boolean accepts(final String rootPath) {
        return true;
    }

    protected boolean isSupportedFileSystem(final String fileSystemName) {
        return true;
    }

    /**
     * Creates a mount point for a location no registered one holds, where the platform can; none by
     * default.
     */
    protected Optional<MountPoint> lazyCreateMountPoint(final URI uri) {
        return Optional.empty();
    }

    protected File normalizeMountPath(final File mountPath) {
        return toCanonicalFile(mountPath);
    }

    protected File toCanonicalFile(final File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The id stored in the volume's store folder, or null when it has none.
     */
    protected String readUuid(final File mountPath) {
        final File uuidFile = uuidFileFor(mountPath.getPath());
        if (!uuidFile.exists()) {
            return null;
        }
        final ReadWriteLock lock = lockFactoryRegistry.factoryFor(File.class).lockFor(uuidFile);
        lock.readLock().lock();
        try {
            return Files.readString(uuidFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    protected String writeUuid(final String path, final String uuid) {
        final File uuidFile = uuidFileFor(path);
        final File uuidDir = uuidFile.getParentFile();
        if (!uuidDir.exists() && !uuidDir.mkdirs()) {
            throw new UncheckedIOException(new IOException(
                    "Unable to write UUID for mount point at " + path + ". Unable to create " + uuidDir));
        }
        final ReadWriteLock lock = lockFactoryRegistry.factoryFor(File.class).lockFor(uuidFile);
        lock.writeLock().lock();
        try {
            Files.writeString(uuidFile.toPath(), uuid, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            lock.writeLock().unlock();
        }
        return uuid;
    }

    private static File uuidFileFor(final String mountPath) {
        return new File(new File(mountPath, STORE_DIR_NAME), UUID_FILE_NAME);
    }
}
