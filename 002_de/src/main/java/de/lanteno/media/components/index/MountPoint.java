/*
 * Represents one mounted macOS volume. The constructor records identity fields, wraps the
 * canonical mount path as a Volume, and subscribes to the EventBus. A MountPointAddedEvent naming
 * this instance then starts an FSWatcher on the volume's base directory. Watcher callbacks turn
 * changed paths into volume-relative FolderPaths and publish PathChangedEvents on the same bus.
 * eject asks NSWorkSpace to unmount, pausing the watcher meanwhile and mapping the outcome to an
 * EjectResult.
 */
package de.lanteno.media.components.index;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.base.LineSeparators;
import de.lanteno.files.FileVolume;
import de.lanteno.content.Folder;
import de.lanteno.vfs.FolderPath;
import de.lanteno.vfs.Volume;
import de.lanteno.media.components.mm.osx.FSWatcher;
import de.lanteno.media.components.mm.osx.OSXMountPoint;
import de.lanteno.support.events.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Date;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPoint {
    private final EventBus eventBus;
    /**
     * The raw string as given; containment checks and eject use it, while location wraps its
     * canonical form.
     */
    private final String path;
    private final String bsdName;
    private final Volume location;
    private final boolean ejectable;
    private final String label;
    private final boolean internal;
    private final boolean network;
    private final boolean removable;
    private final String uuid;
    private final Date mountTime;
    /**
     * Starts as fresh settings with enabled true and can be replaced through the package-private
     * setState.
     */
    private MountSettings state = new MountSettings();
    /**
     * Not final because clearVolatile can reset it.
     */
    private boolean volatileFlag;
    /**
     * Null until startWatching succeeds on a FileVolume; stopWatching does not clear it.
     */
    private FSWatcher watcher;

    protected Logger logger = LoggerFactory.getLogger(MountPoint.class);


    @SneakyThrows
    public MountPoint(String bsdName,
                      String fsType,
                      String path,
                      String uuid,
                      String label,
                      boolean ejectable,
                      boolean internal,
                      boolean network,
                      boolean removable,
                      boolean volatileFlag, EventBus eventBus) {
        this.eventBus = eventBus;
        checkNotNull(bsdName, "BSDName is null");
        checkNotNull(path, "path is null");
        checkNotNull(uuid, "uuid is null");
        this.bsdName = bsdName;
        this.path = path;
        this.uuid = uuid;
        // The time this object was created.
        this.mountTime = new Date();
        this.location = OSXMountPoint.create(new File(path).getCanonicalFile(), fsType, network);
        this.label = label;
        this.ejectable = ejectable;
        this.internal = internal;
        this.network = network;
        this.removable = removable;
        this.volatileFlag = volatileFlag;
        // MountPoint does not override equals, so only an event carrying this very instance starts
        // the watcher; nothing in this class removes the subscription.
        eventBus.subscribe(event -> {
            if (this.equals(event.getMountPoint())) {
                startWatching();
            }
        }, MountPointAddedEvent.class);

    }

    /**
     * True when the given string begins with this mount's path: with path "/Volumes/A",
     * "/Volumes/A/b" gives true and "/Volumes" false. Being a plain string test, "/Volumes/AB"
     * also gives true.
     */
    boolean hasPathPrefix(String prefix) {
        return prefix.startsWith(path);
    }

    /**
     * @return true if this mount point's location contains (refers to the same location or is parent of) the specified one
     */
    public boolean containsLocation(Volume parent) {
        // Only FileVolume locations are compared, as FolderPaths built from this mount's path and
        // the volume's absolute base directory; any other volume type gives false.
        if (parent instanceof FileVolume) {
            FileVolume fileParent = (FileVolume) parent;
            FolderPath po = FolderPath.fromString(path);
            FolderPath paro = FolderPath.fromString(fileParent.getBaseDir().getAbsolutePath());
            return po.contains(paro) || po.equals(paro);
        }
        return false;
    }

    @SuppressWarnings("unused")
    public boolean isContainedBy(Volume parent) {
        // The mirror of containsLocation: true when the given volume's base directory contains or
        // equals this mount's path.
        if (parent instanceof FileVolume) {
            FileVolume fileParent = (FileVolume) parent;
            FolderPath po = FolderPath.fromString(path);
            FolderPath paro = FolderPath.fromString(fileParent.getBaseDir().getAbsolutePath());
            return paro.contains(po) || po.equals(paro);
        }
        return false;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getMountTime() {
        return mountTime;
    }

    @Override
    public String toString() {
        return String.format("[MountPoint: %s (%s) on %s <%s>: %s, internal=%b, ejectable=%b, network=%b, volatile=%b]",
            bsdName, label, path, uuid, location.toString(), internal, ejectable, removable, volatileFlag);
    }

    public String getBsdName() {
        return bsdName;
    }

    public String getPath() {
        return path;
    }

    public Volume getLocation() {
        return location;
    }

    public Folder getSettingsFolder() {
        // The settings folder is the ".lpstore" child of the location's root folder.
        return location.getRootFolder().child(".lpstore");
    }

    public String getLabel() {
        return label;
    }


    public boolean isEjectable() {
        return ejectable;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isNetwork() {
        return network;
    }

    public boolean isVolatile() {
        return volatileFlag;
    }

    void clearVolatile() {
        this.volatileFlag = false;
    }

    public MountSettings getState() {
        return state;
    }

    void setState(MountSettings state) {
        this.state = state;
    }

    public EjectResult eject() {
        // A volume that is not ejectable returns before the watcher or the autorelease pool are
        // touched.
        if (!isEjectable())
            return EjectResult.NOT_SUPPORTED;
        // The watcher is paused during the unmount and resumed only on error, so after a
        // successful eject it stays suspended.
        if (watcher != null)
            watcher.suspend();
        // The pool is drained in the finally block on every exit, including the early returns
        // inside the try.
        NSAutoreleasePool pool = NSAutoreleasePool.create();
        try {
            NSWorkSpace sp = NSWorkSpace.sharedWorkspace();
            // The error is passed out by reference; a non-null error after the call means the
            // unmount failed.
            NSError.Ref ref = NSError.byReference();
            sp.unmountAndEjectDeviceAtURL_Error(path, ref);
            NSError error = ref.nsError();
            if (error != null) {
                if (watcher != null)
                    watcher.resume();
                // Error code -47 is mapped to DEVICE_BUSY; any other code is logged with its
                // localized description and reported as ERROR.
                if (-47L == error.code()) {
                    return EjectResult.DEVICE_BUSY;
                } else {
                    LoggerFactory.getLogger(getClass().getName()).error("Unable to eject device: " + NSString.valueOf(error.localizedDescription()));
                    return EjectResult.ERROR;
                }
            }

        } finally {
            pool.drain();
        }
        return EjectResult.OK;
    }


    public boolean isRemovable() {
        return removable;
    }


    void startWatching() {
        // Throws IllegalStateException if a watcher is already set, for example on a second
        // MountPointAddedEvent for the same instance.
        checkState(watcher == null, "Watcher already registered");
        // For a location that is not a FileVolume nothing happens, and the watcher stays null.
        if (location instanceof FileVolume) {
            String cp;
            try {
                // If the canonical path cannot be resolved, the error is logged and the method
                // returns without a watcher.
                cp = ((FileVolume) location).getBaseDir().getCanonicalPath();
            } catch (IOException e) {
                logger.error("unable to register FSWatcher", e);
                return;
            }
            String basePath = cp;
            watcher = new FSWatcher(false, true, false, cp);
            watcher.setListener((changedPath, recursive) -> {
                // Callbacks without a path are ignored.
                if (changedPath == null)
                    return;
                // Normalizing to NFC composes any decomposed characters before the path is cut
                // against basePath.
                String normalized = Normalizer.normalize(changedPath, Normalizer.Form.NFC);
                String relative = LineSeparators.relativize(normalized, basePath);
                // An empty relative result maps to ROOT instead of being parsed.
                FolderPath path = relative.isEmpty() ? FolderPath.ROOT : FolderPath.fromString(relative);
                logger.debug(MediaManager.CONTROL_FLOW_MARKER, "watcher for {} received path changed event for '{}', recurse={}", getPath(), path, recursive);
                // The event carries this mount point, the relative path and the recursive flag
                // exactly as the watcher reported it.
                eventBus.publish(MountEvents.createChangeEvent(this, path, recursive));
            });
            // The watcher is started and then resumed.
            watcher.start();
            watcher.resume();
        }
    }

    void stopWatching() {
        // Does nothing when no watcher was created. The field stays set afterwards, so a later
        // startWatching on this instance fails its check.
        if (watcher != null) {
            watcher.suspend();
            watcher.stop();
        }
    }

}
