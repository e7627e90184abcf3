/*
 * Watches macOS Disk Arbitration events and registers each mountable volume that has a mount path
 * as an EjectableVolume with an id that is as stable as possible. execute() builds a
 * DiskEventMonitor on the Swing event thread and schedules its session on the main run loop.
 * Appear events and description changes copy the disk description and pass it to
 * handleDiskAppeared. Disappear events, and a volume path that changes to no value, go to
 * handleDiskDisappeared, which removes the mount point found by BSD name. Disks without a BSD name
 * are keyed by computeArtificialId, so registration and removal must derive the same key from the
 * same description. Events raised by the base registry are published on one background thread.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.corefoundation.CFBoolean;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.corefoundation.CFUUID;
import de.lanteno.apple.frameworks.diskarbitration.DADisk;
import de.lanteno.apple.frameworks.diskarbitration.DASession;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskAppearedCallback;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDescriptionChangedCallback;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration.DADiskDisappearedCallback;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLRef;
import de.lanteno.apple.frameworks.jni.sys.mount;
import de.lanteno.base.Disposable;
import de.lanteno.base.TextUtils;
import de.lanteno.base.ThrowingAction;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.lucidlink.LucidLinkDetector;
import de.lanteno.media.components.lucidlink.LucidLinkStatusResponse;
import de.lanteno.media.components.index.AbstractVolumeRegistry;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointEvent;
import de.lanteno.media.components.index.ProviderType;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

public class DiskArbitrationMountService extends AbstractVolumeRegistry implements Disposable, ThrowingAction {

    /**
     * Queried only for FUSE volumes, to check whether the volume's mount path is the mount point
     * that the detector reports.
     */
    private final LucidLinkDetector lucidLinkService;
    private DiskEventMonitor mountEventMonitor;
    /**
     * One worker thread, so published events keep the order in which they were dispatched and the
     * dispatching thread never waits for subscribers.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private Map<MountPoint, FsEventWatcher> mountPoints = new HashMap<>();
    /**
     * Compared case-sensitively with the volume kind to mark removable media as a restricted file
     * system.
     */
    private static final String EXFAT = "exfat";
    private static final String MSDOS = "msdos";

    @Inject
    public DiskArbitrationMountService(ConfigLoader configuration, EventBroker eventSink,
        LockFactoryRegistry lockFactoryRegistry) {

        super(configuration, eventSink, lockFactoryRegistry);

        lucidLinkService = new LucidLinkDetector();
    }

    @Override
    protected void dispatchEvent(MountPointEvent event) {
        // The event is handed to the executor, so this returns before any subscriber runs.
        executor.execute(() -> eventBroker.publish(event));
    }

    @Override
    protected boolean isSupportedFileSystem(String fileSystemKind) {

        // exFAT volumes are treated as unsupported
        if( "exfat".equalsIgnoreCase(fileSystemKind)) {
            // Only exFAT, matched case-insensitively, is unsupported; any other kind, including
            // null, gives true.
            return false;
        }

        return true;
    }

    @Override
    protected File toCanonicalFile(File file) {
        return FileResolver.resolve(file);
    }

    @SneakyThrows
    private void handleDiskAppeared(CFDictionary diskInformation, String bsdName) {

        if (this.log.isDebugEnabled()) {
            this.log.debug("Device appeared device {}: {}", bsdName, diskInformation.get());
        }

        // Every key lookup can return null when the description lacks that key, which is why the
        // flags below are null-checked and default to false.
        CFBoolean isVolumeMountable = (CFBoolean) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionVolumeMountableKey.a());
        CFString cfVolumeName = (CFString) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.a());
        String volumeName = CFString.string(cfVolumeName);

        CFUUID cfVolumeUUID = (CFUUID) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionVolumeUUIDKey.a());
        CFUUID cfMediaUUID = (CFUUID) diskInformation.getValue(DiskArbitration.DADiskDescriptionMediaUUIDKey.a());
        String volumeUUID = cfVolumeUUID != null ? cfVolumeUUID.asString() : null;
        String mediaUUID = cfMediaUUID != null ? cfMediaUUID.asString() : null;

        CFURL cfMountPath = (CFURL) diskInformation.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.a());
        String mountPath = cfMountPath != null ? CFString.string(cfMountPath.getFileSystemPath()) : null;

        CFBoolean isDeviceInternal = (CFBoolean) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionDeviceInternalKey.a());
        CFString cfMediaName = (CFString) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionMediaNameKey.a());
        String mediaName = CFString.string(cfMediaName);
        CFBoolean isMediaEjectable = (CFBoolean) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionMediaEjectableKey.a());
        CFBoolean isMediaRemovable = (CFBoolean) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionMediaRemovableKey.a());

        CFString cfDeviceProtocol = (CFString) diskInformation
                .getValue(DiskArbitration.DADiskDescriptionDeviceProtocolKey.a());
        String deviceProtocol = CFString.string(cfDeviceProtocol);

        CFString cfVolumeKind = (CFString) diskInformation
            .getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.a());

        String fileSystem = CFString.string(cfVolumeKind);

        boolean isNetwork = isNetworkVolume(diskInformation);
        boolean isGoogleDrive = isGoogleDriveVolume(diskInformation);
        boolean isFuse = isFuseVolume(diskInformation);

        // A missing internal flag counts as not internal, which on its own makes the disk
        // ejectable through !internal below.
        boolean internal = isDeviceInternal == null ? false : isDeviceInternal.get();

        boolean removable = isMediaRemovable == null ? false : isMediaRemovable.get();

        // Ejectable when flagged ejectable or removable, when not internal, or when attached over
        // USB or FireWire (compared case-insensitively). Example: an internal, non-removable disk
        // with no ejectable flag and another protocol gives false.
        boolean eject = (((isMediaEjectable != null) && (isMediaEjectable
            .get())) || removable || !internal || "USB".equalsIgnoreCase(deviceProtocol) || "FireWire".equalsIgnoreCase(deviceProtocol));

        // Removable exFAT or msdos volumes never use their volume UUID and never get a
        // path-derived id, so they fall through to the id file or a random id.
        boolean restrictedFileSystem = removable && (EXFAT.equals(fileSystem) || MSDOS.equals(fileSystem) );

        // describes where the volume id came from
        String specialId = null;
        // Stays null unless one of the branches below recognizes a provider.
        ProviderType type = null;

        // Without a BSD name, only network, Google Drive and FUSE volumes get an artificial id. If
        // the description has neither a mount path nor a volume name, computeArtificialId returns
        // null.
        if (bsdName == null) {
            bsdName = this.computeArtificialId(diskInformation);

            if (bsdName == null) {
                this.log.warn("Unable to register disk without internalName for path {}", mountPath);
                return;
            }
        }

        // Set only in the network branch, when the mount URL can be read; otherwise it is logged
        // as null.
        String mountUrl = null;

        // A disk that is not flagged mountable, or lacks the flag, is dropped without a log entry.
        if ((isVolumeMountable != null) && (isVolumeMountable.get())) {
            // The changed callback runs this method again once a volume path appears, so returning
            // here only defers registration.
            if (mountPath == null) {
                this.log.debug("{} not yet mounted, ignoring", bsdName);
                return;
            }

            // volumes flagged as not browsable
            if ((mount.findFrameworkExecutable(mountPath) & 0x100000L) == 1048576L) {
                this.log.debug("'{}' is not an appropriate path for user data, ignoring", mountPath);
                return;
            }

            String foundUUID = null;

            // in development mode, an id file on the volume takes precedence
            if (Boolean.getBoolean("de.lanteno.developmentMode")) {
                File uuidFile = fileForPath(mountPath);

                if (uuidFile.exists()) {
                    // A null result leaves foundUUID null, so the intrinsic sources below still
                    // decide.
                    foundUUID = readUuid(uuidFile);

                    if (foundUUID != null) {
                        specialId = "readJellyfishLpUUID";
                        type = ProviderType.JELLYFISH;
                    }
                }
            }

            // generate from intrinsic IDs
            if (foundUUID == null) {

                // Checked in order: a volume UUID wins only for non-internal, non-restricted
                // volumes; internal drives otherwise get a hash of their mount path, so their id
                // changes if the mount path changes.
                if (volumeUUID != null && !restrictedFileSystem && !internal) {
                    foundUUID = volumeUUID;
                    specialId = "volumeUUID";
                    this.log.debug("Volume {} at {} has intrinsic UUID {}", bsdName, mountPath, foundUUID);

                } else if (internal) {
                    // Hex MD5 of the mount path, so the same path always maps to the same id.
                    foundUUID = TextUtils.toHex(TextUtils.md5(mountPath));
                    specialId = "internalDriveHashedPathId";

                } else if (isGoogleDrive) {
                    // Every volume that matches isGoogleDriveVolume gets this same fixed id.
                    foundUUID = "Google Drive";
                    specialId = "specialCaseGD";
                    type = ProviderType.GOOGLE_DRIVE;

                } else if (isFuse) {
                    // Joins kind and name; for example kind macfuse and name Team give
                    // "macfuse-Team".
                    foundUUID = fileSystem + "-" + volumeName;
                    specialId = "specialCaseOSXFuse";

                    // Status is fetched for each FUSE volume; a reported mount point that does not
                    // exist on disk counts as absent.
                    Optional<File> lucidLinkMountPoint =
                            lucidLinkService.fetchStatus().map(LucidLinkStatusResponse::getMountPoint)
                                    .map(File::new)
                                    .filter(File::exists);

                    // File.equals compares path names, not canonical files, so the reported mount
                    // point must match mountPath as written.
                    if (lucidLinkMountPoint.isPresent() && lucidLinkMountPoint.get().equals(new File(mountPath))) {
                        type = ProviderType.LUCIDLINK;

                    } else if (volumeName.startsWith("Drive -")) {
                        type = ProviderType.POSTLAB_DRIVE;
                    }

                } else if (isNetwork) {
                    // Network shares first try the id file on the share, the same source used in
                    // development mode.
                    File uuidFile = fileForPath(mountPath);

                    if (uuidFile.exists()) {
                        foundUUID = readUuid(uuidFile);

                        if (foundUUID != null) {
                            specialId = "readJellyfishLpUUID";
                            type = ProviderType.JELLYFISH;
                        }
                    }

                    if (foundUUID == null) {
                        // derive the id from the URL the share was mounted from
                        CFURLRef location = de.lanteno.apple.frameworks.jni.corefoundation.CFURL
                            .createWithFileSystemPath(mountPath, true);
                        // Without a CFURL the whole event fails with an IOException, before
                        // anything here needs releasing.
                        if (location == null) {
                            throw new IOException("Failed to create CFURL for network path " + mountPath);
                        }

                        CFURLRef mountLocation = null;
                        try {
                            // Any failure while reading the mount URL is only logged and leaves
                            // foundUUID null, so the later fallbacks apply.
                            mountLocation = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.copyResourcePropertyForKey(location,
                                de.lanteno.apple.frameworks.jni.corefoundation.CFURL.MOUNT_URL_KEY, CFURLRef.class);
                            mountUrl = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.toUrlString(mountLocation);
                            this.log.debug("Got mount URL {}", mountUrl);

                            if (mountUrl != null) {
                                // The same mount URL always hashes to the same id, whatever local
                                // path the share is mounted at.
                                foundUUID = TextUtils.toHex(TextUtils.md5(mountUrl));
                                specialId = "fromNetworkURL";
                            }
                        } catch (Exception e) {
                            this.log.warn("Error trying to generate id from mount remote URL", e);
                        } finally {
                            // Runs on success and on failure, so the cached property is cleared
                            // and both references are released on every path out of the try.
                            de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLClearResourcePropertyCacheForKey(location,
                                de.lanteno.apple.frameworks.jni.corefoundation.CFURL.MOUNT_URL_KEY);
                            CFBase.release(location);
                            CFBase.release(mountLocation);
                        }
                    }
                }
            }

            // fall back to an id file on the volume
            if (foundUUID == null) {

                // Last file-based source, reached when no earlier branch produced an id.
                File canonicalFile = canonicalFileForPath(mountPath);
                String indexId = readUuid(canonicalFile);

                if (indexId != null) {
                    foundUUID = indexId;
                    specialId = "readLpUUID";
                }
            }

            // Example: name Backup at /Volumes/Backup hashes "Backup:/Volumes/Backup"; with a null
            // name only the path is hashed. Restricted file systems skip this.
            if (foundUUID == null && !Strings.isNullOrEmpty(mountPath) && !restrictedFileSystem) {
                // derive an id from the volume name and mount path
                foundUUID = TextUtils.toHex(TextUtils
                    .md5((volumeName != null ? volumeName + ":" : "") + mountPath));
                specialId = "fromPath";
            }

            // A volatile id is random and would differ on the next appearance unless it is written
            // to the volume below.
            boolean volatil = foundUUID == null;
            if (volatil) {
                // no stable id available, use a random one
                foundUUID = UUID.randomUUID().toString();
                specialId = "volatileGenerated";
            }

            // Virtual Interface devices are dropped after id selection unless the config flag
            // pluggableDevices.showDMGs is true.
            if ("Virtual Interface".equalsIgnoreCase(deviceProtocol) && !configLoader.getConfig().getBoolean("pluggableDevices.showDMGs")) {
                return;
            }

            // Checks the mount root; only a writable volume can keep a generated id.
            boolean canWrite = Files.isWritable(new File(mountPath).toPath());

            this.log.debug("About to register mount point at {}, volatile: {}, canWrite: {}",
                    mountPath, volatil, canWrite);

            // Writing the random id to the volume lets later appearances read it back, so volatil
            // is cleared. If writing fails the volume stays volatile and is still registered.
            if( volatil && canWrite) {

                try {
                    writeUuid(mountPath, foundUUID);

                    volatil = false;
                    specialId = "generatedAndWritten";

                } catch (IOException e) {
                    log.warn("Error writing generated UUID to "+ mountPath, e);
                }
            }

            // An exFAT volume is still registered, only flagged as unsupported.
            boolean supported = isSupportedFileSystem(fileSystem);

            // The volume is built from the chosen id, the provider type (null when none matched)
            // and the flags computed above.
            registerVolume( new EjectableVolume(eventBroker, configLoader, bsdName, volumeName, mountPath,
                foundUUID, mediaName, type, eject, internal, isNetwork, volatil, supported));


            this.log.info("Detected volume: Name={}, ID={}, MediaID={}, VolumeID={}, idSource={}, mountURL={}, volumeTypeHint={}",
                    volumeName, foundUUID, mediaUUID, volumeUUID, specialId, mountUrl, type);
        }
    }

    /**
     * True when the network flag is set or the kind is nfs. The automounter roots are matched by
     * exact URL string, so only a volume mounted at one of those roots is excluded, not a share
     * mounted below one.
     */
    private static boolean isNetworkVolume(CFDictionary diskDescr) {
        CFBoolean cfIsNetworkVolume = (CFBoolean) diskDescr
            .getValue(DiskArbitration.DADiskDescriptionVolumeNetworkKey.a());

        CFString cfVolumeKind = (CFString) diskDescr
            .getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.a());
        String fileSystem = CFString.string(cfVolumeKind);

        // filter away automounters
        CFURL cfMountPath = (CFURL) diskDescr.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.a());
        // A volume without a mount path is judged by its network flag and kind alone.
        if(cfMountPath != null) {
            String mountPath = cfMountPath.get().toString();
            if(Sets.newHashSet    (
                    "file:/net/",
                    "file://localhost/net/",
                    "file:/home/",
                    "file://localhost/home/").contains(mountPath)) {
                return false;
            }
        }

        // A null flag object or a null flag value counts as not network.
        return (((cfIsNetworkVolume != null) && (cfIsNetworkVolume.get() != null) && (cfIsNetworkVolume.get())) || "nfs".equals(fileSystem));
    }

    private static boolean isGoogleDriveVolume(CFDictionary diskDescr) {

        CFString cfVolumeKind = (CFString) diskDescr
            .getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.a());
        String fileSystem = CFString.string(cfVolumeKind);

        CFString cfVolumeName = (CFString) diskDescr
            .getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.a());
        String volumeName = CFString.string(cfVolumeName);

        // Both kind and name must match exactly and case-sensitively.
        return "dfsfuse_DFS".equals(fileSystem) && "Google Drive".equals(volumeName);
    }

    private static boolean isFuseVolume(CFDictionary diskDescr) {

        CFString cfVolumeKind = (CFString) diskDescr
            .getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.a());
        String fileSystem = CFString.string(cfVolumeKind);

        // Either FUSE kind name counts as FUSE.
        return "osxfuse".equals(fileSystem) || "macfuse".equals(fileSystem);
    }

    /**
     * Removes the mount point registered for this disk. The disappeared callback passes no
     * description, so one is copied and released here; a description passed in by the changed
     * callback belongs to that callback and is left for it to release.
     */
    private void handleDiskDisappeared(DADisk disk, CFDictionary diskDescription) {
        if (disk == null) {
            this.log.warn("disk is null");
            return;
        }

        String deviceInternalName = disk.getBSDName();
        this.log.debug("...Disk disappeared {}", deviceInternalName);

        if (deviceInternalName == null) {
            boolean btemp = false;

            if (diskDescription == null) {
                diskDescription = disk.copyDiskDescription();
                btemp = true;
            }

            // Must produce the same id as at registration, otherwise the mount point is not found.
            deviceInternalName = this.computeArtificialId(diskDescription);

            if (btemp) {
                diskDescription.release();
            }
        }

        if (deviceInternalName != null) {
            this.removeMountPoint(this.findMountPoint( deviceInternalName));
        } else {
            this.log.warn("Unable to deregister disk without bsd name");
        }
    }

    private String computeArtificialId(CFDictionary diskDescr) {
        CFString cfVolumeName = (CFString) diskDescr.getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.a());
        String volumeName = CFString.string( cfVolumeName);

        CFString cfVolumeKind = (CFString) diskDescr.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.a());
        String fileSystem = CFString.string(cfVolumeKind);

        CFURL cfMountPath = (CFURL) diskDescr.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.a());

        // A description without a volume path or a volume name cannot be given an id.
        if (cfMountPath == null && volumeName == null) {
            return null;
        }

        // only network, Google Drive and FUSE volumes get an id built from their kind and name
        if (!isNetworkVolume(diskDescr) && !isGoogleDriveVolume(diskDescr) && !isFuseVolume(diskDescr)) {
            return null;
        }

        // The first guard ensures cfMountPath is non-null whenever volumeName is null.
        String deviceName = volumeName != null ? volumeName : cfMountPath.get().toString();

        if (deviceName == null) {
            return null;
        }

        return fileSystem + "://" + deviceName;
    }

    /**
     * Owns one Disk Arbitration session and its three callbacks; keeping the callback objects in
     * fields keeps them referenced for the monitor's lifetime.
     */
    final class DiskEventMonitor {

        private final DASession session;
        private final DADiskAppearedCallback appearedCallback;
        private final DADiskDescriptionChangedCallback changedCallback;
        private final DADiskDisappearedCallback disappearedCallback;

        DiskEventMonitor() {

            // Callbacks are created here but receive nothing until register() runs.
            this.session = DASession.create();

            this.appearedCallback = createAppearedCallback();
            this.changedCallback = createChangedCallback();
            this.disappearedCallback = createDisappearedCallback();
        }

        /**
         * Register callbacks on disk state changes.
         *
         * @return current instance for better fluency
         */
        public DiskEventMonitor register() {

            // A null match dictionary registers for all disks.
            this.session.registerDiskAppearedCallback( null, this.appearedCallback, null);
            this.session.registerDiskDescriptionChangedCallback(null, null, this.changedCallback, null);
            this.session.registerDiskDisappearedCallback( null, this.disappearedCallback, null);

            // Callbacks are delivered on the main run loop only after this scheduling, and the
            // appeared callback also fires for disks that are already present.
            this.session.scheduleWithMainRunLoop();

            return this;
        }

        /**
         * Called when a disk appears.
         *
         * @return freshly created DADiskAppearedCallback
         */
        private final DADiskAppearedCallback createAppearedCallback() {
            // Copies the description, logs debug details, passes it to handleDiskAppeared and
            // releases the copy in finally. Exceptions are logged here, so none propagates into
            // the native callback.
            return (disk, context) -> {
                CFDictionary diskInformation = null;

                try {
                    String deviceInternalName = disk.getBSDName();

                    if (DiskArbitrationMountService.this.log.isDebugEnabled()) {
                        DiskArbitrationMountService.this.log.debug("Disk appeared\n{}", disk.getDebugInfo());
                    }

                    diskInformation = disk.copyDiskDescription();

                    // Without a description this event registers nothing.
                    if (diskInformation == null) {
                        DiskArbitrationMountService.this.log
                            .warn("Unable to copy description for device {}", deviceInternalName);
                        return;
                    }

                    if (DiskArbitrationMountService.this.log.isTraceEnabled()) {
                        // try to get corresponding whole disk, for more fine-grained info
                        DADisk wholeDisk = DiskArbitration.INSTANCE.DADiskCopyWholeDisk(disk);
                        if (wholeDisk != null) {
                            DiskArbitrationMountService.this.log.trace("Corresponding whole disk {}\n",
                                wholeDisk.getDebugInfo());
                        } else {
                            DiskArbitrationMountService.this.log.trace("No whole disk info found");
                        }
                    }

                    DiskArbitrationMountService.this.handleDiskAppeared(diskInformation, deviceInternalName);
                } catch (Exception ex) {
                    DiskArbitrationMountService.this.log
                        .error("Error handling device " + String.valueOf(disk), ex);
                } finally {

                    if (diskInformation != null) {
                        diskInformation.release();
                    }
                }
            };
        }

        /**
         * Called when a disk's description changed.
         *
         * @return freshly created DADiskDescriptionChangedCallback
         */
        private DADiskDescriptionChangedCallback createChangedCallback() {
            // Logs every changed key. A volume path that changed to no value means the disk was
            // unmounted, so it is removed. Any other change sends the full description back
            // through handleDiskAppeared, which registers a volume that has just gained a mount
            // path.
            return (disk, keys, context) -> {

                CFDictionary diskInformation = null;

                try {
                    String deviceInternalName = disk.getBSDName();
                    DiskArbitrationMountService.this.log.debug("...Disk description changed {}", deviceInternalName);

                    diskInformation = disk.copyDiskDescription();

                    // keys holds only the description keys that changed in this event.
                    long keyCount = keys.size();
                    for (int x = 0; x < keyCount; ++x) {

                        CFString valueDescr = null;

                        CFType currentKey = keys.get(x);

                        if (currentKey != null) {
                            CFType currentValue = diskInformation.getValue(currentKey);

                            if (currentValue != null) {
                                valueDescr = currentValue.copyDescription();
                            }

                            CFString keyDescr = currentKey.copyDescription();

                            String valDescrStr = (valueDescr == null) ? "null" : valueDescr.get();
                            String keyDescrStr = (keyDescr == null) ? "null" : keyDescr.get();

                            DiskArbitrationMountService.this.log
                                .debug("Description changed for {}, {} => {}", disk, keyDescrStr, valDescrStr);

                            // Only a cleared volume path triggers removal; the return skips
                            // re-registration, and finally still releases the description.
                            if (currentKey.cfEqual(DiskArbitration.DADiskDescriptionVolumePathKey.a())) {
                                if (currentValue == null) {
                                    DiskArbitrationMountService.this.handleDiskDisappeared(disk, diskInformation);
                                    return;
                                }
                            }
                        }
                    }

                    // Reached for every other change, so an already registered volume goes through
                    // the full id selection again.
                    DiskArbitrationMountService.this.handleDiskAppeared(diskInformation, deviceInternalName);
                } catch (Throwable ex) {
                    DiskArbitrationMountService.this.log.error("Exception in DADiskUnmountApprovalCallback", ex);
                } finally {

                    if (diskInformation != null) {
                        diskInformation.release();
                    }
                }
            };
        }

        private DADiskDisappearedCallback createDisappearedCallback() {
            // Passes no description, so handleDiskDisappeared copies one if the disk has no BSD
            // name.
            return (disk, context) -> {
                try {
                    DiskArbitrationMountService.this.handleDiskDisappeared(disk, null);
                } catch (Throwable ex) {
                    DiskArbitrationMountService.this.log.error("Exception in DADiskDisappearedCallback", ex);
                }
            };
        }

        /**
         * Remove the callbacks and everything. Do NOT call this more than once.
         */
        public void close() {

            // Unscheduling comes before release, so no callback reaches a released session.
            this.session.unscheduleFromMainRunLoop();
            this.session.release();
        }
    }

    @Override
    @PreDestroy
    public void dispose() {

        log.debug("disposing device service...");

        // Null when execute never ran or failed, in which case dispose does nothing.
        if ((this.mountEventMonitor != null)) {
            mountEventMonitor.close();
        }
    }

    @Override
    @PostConstruct
    public void execute() throws InterruptedException, InvocationTargetException {

        // the disk callbacks are registered on the event dispatch thread
        SwingUtilities.invokeAndWait( () -> {

            log.debug("Starting MountPoint service...");

            DiskArbitrationMountService.this.mountEventMonitor = new DiskEventMonitor().register();
        });
    }
}
