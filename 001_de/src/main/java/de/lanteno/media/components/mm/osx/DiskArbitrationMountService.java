package de.lanteno.media.components.mm.osx;

import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.corefoundation.CFBoolean;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.corefoundation.CFUUID;
import de.lanteno.apple.frameworks.diskarbitration.DADisk;
import de.lanteno.apple.frameworks.diskarbitration.DASession;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLRef;
import de.lanteno.apple.frameworks.jni.sys.mount;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingTask;
import de.lanteno.e.LockFactory;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointEvent;
import de.lanteno.media.components.index.MountPointRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionDeviceInternalKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionDeviceProtocolKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionMediaEjectableKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionMediaNameKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionMediaRemovableKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionMediaUUIDKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionMediaWritableKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionVolumeKindKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionVolumeMountableKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionVolumeNameKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionVolumeNetworkKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionVolumePathKey;
import static de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionVolumeUUIDKey;

public class DiskArbitrationMountService extends MountPointRegistry implements Disposable, ThrowingTask {

    /**
     * Stays null until run creates it, which is why dispose checks for null.
     */
    private DiskArbitrationWatcher mountPointService;
    /**
     * A single worker thread keeps event posts in submission order and keeps bus handlers off the
     * run-loop thread that delivers the callbacks.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private Map<MountPoint, VolumeRegistration> registrations = new HashMap<>();

    private static final String EXFAT_FILE_SYSTEM = "exfat";

    // deps
    @Inject
    public DiskArbitrationMountService(CustomConfigLoader customConfigLoader, EventBus eventBus, LockFactory lockFactory) {
        super(customConfigLoader, eventBus, lockFactory);
    }

    @Override
    protected void postEvent(MountPointEvent t) {
        // Returns right away; the bus sees the event later, on the executor thread.
        executor.execute(() -> eventBus.post(t));
    }

    @Override
    protected boolean acceptsMountPath(String fileSystemName) {
        // The match ignores case, so "ExFAT" is rejected too; any other kind, and null, is
        // accepted.
        if(EXFAT_FILE_SYSTEM.equalsIgnoreCase(fileSystemName)) {
            return false;
        }
        return true;
    }

    /**
     * SneakyThrows lets the IOException from a failed network CFURL escape unchecked; the appeared
     * callback catches it, logs it and releases the description.
     */
    @SneakyThrows
    private void registerVolume(CFDictionary diskContent, String bsdName) {
        if(logger.isDebugEnabled()) {
            logger.debug("Device appeared device {}: {}", bsdName, diskContent.get());
        }

        CFBoolean mountable = (CFBoolean) diskContent.getValue(DADiskDescriptionVolumeMountableKey.getValue());
        String volumeName = CFString.string((CFString) diskContent.getValue(DADiskDescriptionVolumeNameKey.getValue()));
        CFUUID volumeUUID = (CFUUID) diskContent.getValue(DADiskDescriptionVolumeUUIDKey.getValue());
        CFUUID mediaUUID = (CFUUID) diskContent.getValue(DADiskDescriptionMediaUUIDKey.getValue());
        // UUIDs and the mount path may be absent from the description, so each is turned into a
        // string only when present.
        String volumeUUIDString = volumeUUID == null ? null : volumeUUID.asString();
        String mediaUUIDString = mediaUUID == null ? null : mediaUUID.asString();
        CFURL path = (CFURL) diskContent.getValue(DADiskDescriptionVolumePathKey.getValue());
        String mountPath = path == null ? null : CFString.string(path.getFileSystemPath());
        CFBoolean writableMedia = (CFBoolean) diskContent.getValue(DADiskDescriptionMediaWritableKey.getValue());

        boolean isNetwork = isNetworkVolume(diskContent);
        boolean isGD = isGoogleDrive(diskContent);
        // Whatever name is chosen here is the name onDiskDisappeared looks up later, so both must
        // derive it the same way.
        String internalId = bsdName;
        String idSource = null;

        if(bsdName == null) {
            internalId = computeArtificialId(diskContent);
            if(internalId == null) {
                logger.warn("Unable to register disk without internalName for path {}", mountPath);
                return;
            }
        }

        // A volume that is not mountable, or has no mountable flag, is dropped without any log
        // line.
        if(mountable != null && mountable.get()) {
            if(mountPath == null) {
                logger.debug("{} not yet mounted, ignoring", internalId);
                return;
            }

            // mount flag marking volumes that are not meant to be browsed
            long flags = mount.flagsOf(mountPath);
            // The mask and the compared value are the same number (0x100000 is 1048576), so this
            // only tests whether that one bit is set.
            if((flags & 0x100000L) == 1048576L) {
                logger.debug("'{}' is not an appropriate path for user data, ignoring", mountPath);
                return;
            }

            String id = null;
            // The id sources are tried in order, and each later one runs only while id is still
            // null.
            if(volumeUUIDString != null) {
                id = volumeUUIDString;
                idSource = "volumeUUID";
                logger.debug("Volume {} at {} has intrinsic UUID {}", new Object[] { internalId, mountPath, id});

            } else if(isGD) {
                id = "Google Drive";
                idSource = "specialCaseGD";

            } else if(isNetwork) {
                CFURLRef networkPath = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.fromPath(mountPath, true);
                if(networkPath == null) {
                    // Thrown unchecked through SneakyThrows, so the volume is not registered at
                    // all.
                    throw new IOException("Failed to create CFURL for network path " + mountPath);
                }

                CFURLRef url = null;
                try {
                    // Any failure from here to the hash leaves id null, so the readUuid fallback
                    // below runs instead.
                    url = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.copyResourcePropertyForKey(networkPath,
                            de.lanteno.apple.frameworks.jni.corefoundation.CFURL.REMOTE_MOUNT_URL_KEY, CFURLRef.class);
                    String scheme = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.getScheme(url);
                    String host = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.getHost(url);
                    String path2 = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.getPath(url);
                    String mountUrl = scheme + "://" + host + path2;
                    logger.debug("Got mount URL {}", mountUrl);
                    id = LineSeparators.hash(LineSeparators.hash(mountUrl));
                    idSource = "fromNetworkURL";

                } catch (Exception ex) {
                    logger.warn("Error trying to generate id from mount remote URL", ex);

                } finally {
                    // Runs on success and failure alike, so the cached property and both URL
                    // references are released every time.
                    de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLClearResourcePropertyCacheForKey(networkPath,
                            de.lanteno.apple.frameworks.jni.corefoundation.CFURL.REMOTE_MOUNT_URL_KEY);
                    CFBase.release(networkPath);
                    CFBase.release(url);
                }
            }

            // Reached for local volumes without a volume UUID and for network volumes whose URL
            // lookup failed.
            if(id == null) {
                id = readUuid(mountPath);
                idSource = "readLpUUID";
            }

            // Read-only only when the writable flag is present and false; a missing flag counts as
            // writable.
            boolean readOnly = writableMedia == null ? false : !writableMedia.get();
            boolean idIsVolatile = id == null;

            // A random id differs on every mount, so the volume is marked volatile unless the id
            // is written back below.
            if(idIsVolatile) {
                id = UUID.randomUUID().toString();
                idSource = "volatileGenerated";
            }

            String modelName = CFString.string((CFString) diskContent.getValue(DADiskDescriptionMediaNameKey.getValue()));
            CFBoolean ejectable = (CFBoolean) diskContent.getValue(DADiskDescriptionMediaEjectableKey.getValue());
            CFBoolean removable = (CFBoolean) diskContent.getValue(DADiskDescriptionMediaRemovableKey.getValue());
            String deviceProtocol = CFString.string((CFString) diskContent.getValue(DADiskDescriptionDeviceProtocolKey.getValue()));
            String fileSystem = CFString.string((CFString) diskContent.getValue(DADiskDescriptionVolumeKindKey.getValue()));

            // Devices on the "Virtual Interface" protocol are dropped unless the
            // pluggableDevices.showDMGs setting is on.
            if("Virtual Interface".equalsIgnoreCase(deviceProtocol)) {
                boolean showDMGs = settings.getSettings().getBoolean("pluggableDevices.showDMGs");
                if(!showDMGs) {
                    return;
                }
            }

            CFBoolean integral = (CFBoolean) diskContent.getValue(DADiskDescriptionDeviceInternalKey.getValue());
            boolean isInternalDisk = integral == null ? false : integral.get();
            // Any single sign is enough. A missing internal flag counts as external and therefore
            // removable, so a disk that reports none of these keys is still treated as removable.
            boolean isRemovable = (ejectable != null && ejectable.get())
                    || (removable != null && removable.get())
                    || !isInternalDisk
                    || "USB".equalsIgnoreCase(deviceProtocol)
                    || "FireWire".equalsIgnoreCase(deviceProtocol);

            // Checks the file-system permission on the mount path itself, apart from the media's
            // writable flag.
            boolean canWrite = Files.isWritable(new File(mountPath).toPath());
            logger.debug("About to register mount point at {}, readOnly: {}, volatile: {}, canWrite: {}",
                    mountPath, readOnly, idIsVolatile, canWrite);

            // run sets createUUID to true as a transient setting, so in practice a random id is
            // persisted whenever both media and path are writable, and the volume then stops being
            // volatile.
            if(idIsVolatile && !readOnly && canWrite && settings.getSettings().getBoolean("pluggableDevices.createUUID")) {
                writeUuid(mountPath, id);
                idIsVolatile = false;
            }

            // A rejected file system such as exFAT is still registered; the flag is passed in with
            // the description.
            boolean fsAccepted = acceptsMountPath(fileSystem);
            MacVolume mountPointDescription = new MacVolume(eventBus,
                    internalId, volumeName, mountPath,
                    id, modelName, isRemovable, isInternalDisk,
                    readOnly, isNetwork, idIsVolatile, fsAccepted);
            registerMountPoint(mountPointDescription);

            logger.info("Detected volume: Name={}, ID={}, MediaID={}, VolumeID={}, idSource={}",
                    volumeName,
                    id,
                    mediaUUIDString,
                    volumeUUIDString,
                    idSource);
        }
    }

    /**
     * A volume counts as network if its network flag is true or its kind is "nfs", unless its path
     * is one of the listed roots.
     */
    private static boolean isNetworkVolume(CFDictionary diskContent) {
        CFBoolean value = (CFBoolean) diskContent.getValue(DADiskDescriptionVolumeNetworkKey.getValue());
        String diskKind = CFString.string((CFString) diskContent.getValue(DADiskDescriptionVolumeKindKey.getValue()));
        CFURL path = (CFURL) diskContent.getValue(DADiskDescriptionVolumePathKey.getValue());

        // The path comparison uses the URL's string form, for example "file:/net/". A volume
        // without a path is judged by its network flag and kind alone.
        String pathString = path == null ? null : path.get().toString();
        // contains matches whole strings, so only a path exactly equal to one of these entries
        // returns false; a null path is never in the set.
        Set<String> cloudDriveMountPathStart = Sets.newHashSet("file:/net/", "file://localhost/net/", "file:/home/",
                "file://localhost/home/");
        if(cloudDriveMountPathStart.contains(pathString)) {
            return false;
        }

        return (value != null && value.get() != null && value.get()) || "nfs".equals(diskKind);
    }

    /**
     * Both the kind and the volume name must match exactly, including case.
     */
    private static boolean isGoogleDrive(CFDictionary diskContent) {
        String diskKind = CFString.string((CFString) diskContent.getValue(DADiskDescriptionVolumeKindKey.getValue()));
        String name = CFString.string((CFString) diskContent.getValue(DADiskDescriptionVolumeNameKey.getValue()));
        return "dfsfuse_DFS".equals(diskKind) && "Google Drive".equals(name);
    }

    /**
     * Receives null as the description from the watcher, so it copies the description itself when
     * it needs one and releases only that copy.
     */
    private void onDiskDisappeared(DADisk disk, CFDictionary diskContent) {
        if(disk == null) {
            logger.warn("disk is null");
            return;
        }

        String bsdName = disk.getBSDName();
        logger.debug("...Disk disappeared {}", bsdName);

        // Disks without a BSD name were registered under an artificial id, so the same id is
        // rebuilt here to find them.
        if(bsdName == null) {
            boolean releaseDictionary = false;
            if(diskContent == null) {
                diskContent = disk.copyDiskDescription();
                releaseDictionary = true;
            }

            bsdName = computeArtificialId(diskContent);

            if(releaseDictionary) {
                diskContent.release();
            }
        }

        if(bsdName != null) {
            // Uses the same name that registerVolume gave as internalId.
            unregisterMountPoint(findMountPointByName(bsdName));

        } else {
            logger.warn("Unable to deregister disk without bsd name");
        }
    }

    private String computeArtificialId(CFDictionary diskContent) {
        String volumeName = CFString.string((CFString) diskContent.getValue(DADiskDescriptionVolumeNameKey.getValue()));
        String kind = CFString.string((CFString) diskContent.getValue(DADiskDescriptionVolumeKindKey.getValue()));
        CFURL volumePath = (CFURL) diskContent.getValue(DADiskDescriptionVolumePathKey.getValue());
        // A description with neither a volume path nor a volume name cannot be given an id.
        if(volumePath == null && volumeName == null) {
            return null;
        }

        // Local disks never get an artificial id, so registerVolume skips them and
        // onDiskDisappeared logs a warning for them.
        if(!isNetworkVolume(diskContent) && !isGoogleDrive(diskContent)) {
            return null;
        }

        // The null check above guarantees volumePath is set whenever volumeName is null.
        String id = volumeName != null ? volumeName : volumePath.get().toString();
        if(id == null) {
            return null;
        }

        return kind + "://" + id;
    }

    @Override
    @PreDestroy
    public void dispose() {
        logger.debug("disposing device service...");

        if(mountPointService != null) {
            // Detaches the session from the run loop and releases it, so no further appear or
            // disappear callbacks arrive.
            mountPointService.stop();
        }
    }

    @Override
    @PostConstruct
    public void run() throws InterruptedException, InvocationTargetException {
        // Enables writing generated ids before the watcher starts, so the first appeared callbacks
        // already see it.
        settings.getSettings().putTransientBoolean("pluggableDevices.createUUID", true);
        // Blocks until the watcher is started on the Swing event thread; the wait can be
        // interrupted, and a failure inside comes back as InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            logger.debug("Starting MountPoint service...");
            mountPointService = new DiskArbitrationWatcher(this).start();
        });
    }

    /** What a registered mount point holds beside its description; no job fills the map yet. */
    private static final class VolumeRegistration {
    }

    /**
     * The Disk Arbitration session of the service: appearing disks go to registerVolume with their
     * description, disappearing ones to onDiskDisappeared. The callbacks run on the main run loop
     * and stay referenced here while the session uses them.
     */
    private static final class DiskArbitrationWatcher {

        private final DiskArbitrationMountService service;
        /**
         * Created when the watcher is constructed, so the session exists before start registers
         * the callbacks on it.
         */
        private final DASession session = DASession.create();
        private final DiskArbitration.DADiskAppearedCallback appeared;
        private final DiskArbitration.DADiskDisappearedCallback disappeared;

        DiskArbitrationWatcher(DiskArbitrationMountService service) {
            this.service = service;
            // The copied description is released in finally whether registration succeeds, returns
            // early or throws, and exceptions are logged instead of reaching the native caller.
            this.appeared = (disk, context) -> {
                CFDictionary description = disk.copyDiskDescription();
                if(description == null) {
                    service.logger.warn("Unable to copy description for device {}", disk.getBSDName());
                    return;
                }
                try {
                    service.registerVolume(description, disk.getBSDName());
                } catch(Exception ex) {
                    service.logger.error("Error handling device " + disk, ex);
                } finally {
                    description.release();
                }
            };
            this.disappeared = (disk, context) -> {
                try {
                    // Always passes null, so onDiskDisappeared copies the description only for
                    // disks that lack a BSD name.
                    service.onDiskDisappeared(disk, null);
                } catch(Exception ex) {
                    service.logger.error("Error handling disappeared device " + disk, ex);
                }
            };
        }

        /**
         * Both callbacks are registered before the session is scheduled, so no event arrives
         * without a handler; it returns this so run can assign the result in one expression.
         */
        DiskArbitrationWatcher start() {
            session.registerDiskAppearedCallback(null, appeared, null);
            session.registerDiskDisappearedCallback(null, disappeared, null);
            session.scheduleWithMainRunLoop();
            return this;
        }

        void stop() {
            // Unscheduled before release, so the run loop never holds a released session.
            session.unscheduleFromMainRunLoop();
            session.release();
        }
    }
}
