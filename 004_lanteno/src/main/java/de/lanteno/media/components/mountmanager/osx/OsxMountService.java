package de.lanteno.media.components.mountmanager.osx;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.app.events.EventBus;
import de.lanteno.apple.frameworks.corefoundation.CFBoolean;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.corefoundation.CFUUID;
import de.lanteno.apple.frameworks.diskarbitration.DADisk;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.sys.mount;
import de.lanteno.base.DigestUtil;
import de.lanteno.base.Disposable;
import de.lanteno.base.Startable;
import de.lanteno.media.components.core.ComponentBuilder;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.MountedVolume;
import de.lanteno.media.components.mm.VolumeKey;
import de.lanteno.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

public class OsxMountService extends MediaInfoProvider implements Disposable, Startable {

    /**
     * Stays null until start has run, which is why dispose checks it before stopping.
     */
    private MountWatcher watcher;
    /**
     * A single worker thread means mount events are posted to the bus one at a time, in the order
     * handleMount hands them over, and never on the caller's thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private Map<VolumeKey, MountPoint> mountPoints = new HashMap<>();

    /**
     * Used both to mark exFAT as unsupported and, with MSDOS_KIND, to spot removable volumes whose
     * intrinsic UUID is not used as an ID.
     */
    private static final String EXFAT_KIND = "exfat";
    private static final String MSDOS_KIND = "msdos";

    @Inject
    public OsxMountService(ComponentBuilder componentBuilder, EventBus eventBus, AppSettings appSettings) {
        super(componentBuilder, eventBus, appSettings);
    }

    /**
     * Returns at once; the volume reaches the event bus later on the executor thread.
     */
    @Override
    protected void handleMount(MountedVolume t) {
        executor.execute(() -> eventBus.post(t));
    }

    /**
     * The match ignores case, so "ExFAT" gives false, while "apfs" or a null kind gives true.
     */
    @Override
    protected boolean isSupportedFileSystem(String fileSystem) {
        if (EXFAT_KIND.equalsIgnoreCase(fileSystem)) {
            return false;
        }
        return true;
    }

    /**
     * Lets the IOException thrown for a network path without a CFURL leave this method without
     * being declared, so that disk is not registered.
     */
    @SneakyThrows
    private void onDiskAppeared(CFDictionary cfDictionary, String internalName) {
        // The guard avoids building the dictionary's string form when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Device appeared device {}: {}", internalName, cfDictionary.get());
        }

        // Each string stays null when the matching key is missing from the description.
        String volumeUUID_s = null;
        String mediaUUID_s = null;
        String volumePath_s = null;

        CFBoolean volumeMountable = (CFBoolean) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeMountableKey.key());
        String volumeName = CFString.string((CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.key()));

        // This may be null for mounting points without an intrinsic UUID.
        CFUUID volumeUUID = (CFUUID) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeUUIDKey.key());

        // The media UUID only appears in the final log line and never feeds the ID.
        CFUUID mediaUUID = (CFUUID) cfDictionary.getValue(DiskArbitration.DADiskDescriptionMediaUUIDKey.key());

        // Translate the CF's UUID into string representation.
        if (volumeUUID != null) {
            volumeUUID_s = volumeUUID.asString();
        }
        if (mediaUUID != null) {
            mediaUUID_s = mediaUUID.asString();
        }

        // A missing volume path means the volume is not mounted yet; the mountable branch below
        // then ignores the disk.
        CFURL volumePath = (CFURL) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.key());

        if (volumePath != null) {
            volumePath_s = CFString.string(volumePath.getFileSystemPath());
        }

        CFBoolean volumeWritable = (CFBoolean) cfDictionary.getValue(DiskArbitration.DADiskDescriptionMediaWritableKey.key());
        CFBoolean deviceInternal = (CFBoolean) cfDictionary.getValue(DiskArbitration.DADiskDescriptionDeviceInternalKey.key());
        String mediaName = CFString.string((CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionMediaNameKey.key()));
        CFBoolean ejectable = (CFBoolean) cfDictionary.getValue(DiskArbitration.DADiskDescriptionMediaEjectableKey.key());
        CFBoolean removable = (CFBoolean) cfDictionary.getValue(DiskArbitration.DADiskDescriptionMediaRemovableKey.key());
        CFString deviceProtocol = (CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionDeviceProtocolKey.key());
        CFString volumeKind = (CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key());

        String deviceProtocol_s = CFString.string(deviceProtocol);
        String volumeKind_s = CFString.string(volumeKind);
        boolean isNetworkVolume = isNetworkVolume(cfDictionary);
        boolean isGoogleDrive = isGoogleDriveVolume(cfDictionary);
        boolean isOsxFuse = isOsxFuseVolume(cfDictionary);
        // A missing DeviceInternal or MediaRemovable key counts as false.
        boolean isInternal = (deviceInternal == null ? false : deviceInternal.get());
        boolean isRemovable = (removable == null ? false : removable.get());
        // Any one of these conditions is enough: ejectable, removable, not internal, or a USB or
        // FireWire protocol. A description with no DeviceInternal key is therefore always
        // highlighted.
        boolean hasHighlightIfMounted = (ejectable != null && ejectable.get() || isRemovable || !isInternal || "USB".equalsIgnoreCase(deviceProtocol_s) || "FireWire".equalsIgnoreCase(deviceProtocol_s));
        // The kind must match the lowercase names exactly. Such volumes skip both the intrinsic
        // UUID and the path-derived ID below.
        boolean isStupidFileSystem = isRemovable && (EXFAT_KIND.equals(volumeKind_s) || MSDOS_KIND.equals(volumeKind_s));
        String genericIdDerivationMethod = null;

        // A disk without a BSD name gets an artificial ID. computeArtificialId throws if the
        // description has no volume path.
        if (internalName == null) {
            internalName = computeArtificialId(cfDictionary);

            if (internalName == null) {
                LOGGER.warn("Unable to register disk without internalName for path {}", volumePath_s);
                return;
            }
        }

        String mountUrl = null;

        // Non-mountable disks fall through this check and are never registered or logged as
        // detected.
        if (volumeMountable != null && volumeMountable.get()) {
            if (volumePath_s == null) {
                LOGGER.debug("{} not yet mounted, ignoring", internalName);
                return;
            }
            long flags = mount.getFlags(volumePath_s);
            // 0x100000 is MNT_DONTBROWSE
            if ((flags & 0x100000L) == 0x100000L) {
                LOGGER.debug("'{}' is not an appropriate path for user data, ignoring", volumePath_s);
                return;
            }

            // A mountpoint's ID defaults to its volume UUID if available; otherwise it is derived
            // from special cases, the network mount URL, an ID stored on the volume or the volume path.
            String id = null;
            // The branches are checked in order, so a usable volume UUID wins even for network,
            // Google Drive or OSXFUSE volumes.
            if (volumeUUID_s != null && !isStupidFileSystem) {
                // If there is an intrinsic UUID available use it as the ID.
                id = volumeUUID_s;
                genericIdDerivationMethod = "volumeUUID";
                LOGGER.debug("Volume {} at {} has intrinsic UUID {}", internalName, volumePath_s, id);
            } else if (isGoogleDrive) {
                id = "Google Drive";
                genericIdDerivationMethod = "specialCaseGD";
            } else if (isOsxFuse) {
                id = volumeKind_s + "-" + volumeName;
                genericIdDerivationMethod = "specialCaseOSXFuse";
            } else if (isNetworkVolume) {
                // A null result is turned into an IOException, which aborts registration of this
                // volume.
                de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLRef cfUrl = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.fromPath(volumePath_s, true);
                if(cfUrl == null) {
                    throw new IOException("Failed to create CFURL for network path " + volumePath_s);
                }
                de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLRef cfUrlRef = null;

                // Derive the id from the URL the network volume was mounted from.
                try {
                    cfUrlRef = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.copyResourceProperty(cfUrl, de.lanteno.apple.frameworks.jni.corefoundation.CFURL.MOUNT_URL_KEY, de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLRef.class);
                    mountUrl = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.toUrlString(cfUrlRef);
                    LOGGER.debug("Got mount URL {}", mountUrl);

                    if (mountUrl != null) {
                        // Hashing the mount URL gives the same ID each time the same remote share
                        // is mounted, wherever it is mounted locally.
                        id = DigestUtil.toHex(DigestUtil.digest(mountUrl));
                        genericIdDerivationMethod = "fromNetworkURL";
                    }
                } catch (Exception e) {
                    LOGGER.warn("Error trying to generate id from mount remote URL", e);
                } finally {
                    // Runs on success and on failure alike, so the URL created above is released
                    // on every path after it was created.
                    de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLClearResourcePropertyCacheForKey(cfUrl, de.lanteno.apple.frameworks.jni.corefoundation.CFURL.MOUNT_URL_KEY);
                    CFBase.release(cfUrl);
                    CFBase.release(cfUrlRef);
                }
            }

            if (id == null) {
                // Also reached for network volumes whose mount URL could not be read.
                id = readStoredId(volumePath_s);

                if (id != null) {
                    genericIdDerivationMethod = "readLpUUID";
                }
            }

            // For example, volume "Backup" at "/Volumes/Backup" hashes "Backup:/Volumes/Backup"; a
            // volume without a name hashes the path alone.
            if (id == null && !Strings.isNullOrEmpty(volumePath_s) && !isStupidFileSystem) {
                // Derive an ID from the volume name and path, so a volume mounted at the same
                // place again gets the same ID.
                id = DigestUtil.toHex(DigestUtil.digest((volumeName != null ? (volumeName + ":") : "") + volumePath_s));
                genericIdDerivationMethod = "fromPath";
            }

            // A missing writable key is treated as writable.
            boolean isReadOnly = volumeWritable == null ? false : !volumeWritable.get();
            // True only when every derivation above has failed.
            boolean isTransientIn = (id == null);
            if (isTransientIn) {
                // In this case we create an identifier which will forget this mountpoint after un-mount.
                id = UUID.randomUUID().toString();
                genericIdDerivationMethod = "volatileGenerated";
            }

            // Disk images are dropped here unless the preference allows them. This check comes
            // before the ID is written, so a hidden image never gets a stored ID.
            if ("Virtual Interface".equalsIgnoreCase(deviceProtocol_s)) {
                if (!appSettings.getPreferences().getBoolean("pluggableDevices.showDMGs")) {
                    return;
                }
            }
            // This checks the mounted file system's own write permission, which can differ from
            // the media writable flag read above.
            boolean canWriteFs = Files.isWritable(new File(volumePath_s).toPath());

            LOGGER.debug("About to register mount point at {}, readOnly: {}, volatile: {}, canWrite: {}", volumePath_s, isReadOnly, isTransientIn, canWriteFs);

            // Writing the generated ID lets readStoredId find it on the next mount. If the write
            // fails, the volume stays transient with its random ID.
            if (isTransientIn && !isReadOnly && canWriteFs) {
                try {
                    writeStoredId(volumePath_s, id);
                    // Always sets the flag to false here, because the branch is entered only when
                    // it was true.
                    isTransientIn = !isTransientIn;
                    genericIdDerivationMethod = "generatedAndWritten";
                } catch (IOException e) {
                    LOGGER.warn("Error writing generated UUID to " + volumePath_s, e);
                }
            }

            // False only for exFAT, so an msdos volume still counts as read-write capable.
            boolean hasReadWriteFileSystem = isSupportedFileSystem(volumeKind_s);

            handleMount(new DiskVolume(eventBus, appSettings, internalName, volumeName, volumePath_s, id, mediaName, hasHighlightIfMounted, isInternal, isReadOnly, isNetworkVolume, isTransientIn, hasReadWriteFileSystem));

            LOGGER.info("Detected volume: Name={}, ID={}, MediaID={}, VolumeID={}, idSource={}, mountURL={}", volumeName, id, mediaUUID_s, volumeUUID_s, genericIdDerivationMethod, mountUrl);
        }
    }

    /**
     * Network status requires a volume path. The /net and /home automount roots are excluded by
     * exact URL string match. Otherwise the volume counts as network if its network flag is true
     * or its kind is "nfs".
     */
    private static boolean isNetworkVolume(CFDictionary cfDictionary) {
        CFBoolean volumeNetwork = (CFBoolean) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeNetworkKey.key());
        String volumeKind_s = CFString.string((CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key()));
        CFURL volumePath = (CFURL) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.key());

        // TODO This comparison must be done differently. As soon as there are new directories like the home directories added to /net, this will fail.
        if (volumePath == null) {
            return false;
        } else if (Sets.newHashSet("file:/net/", "file://localhost/net/", "file:/home/", "file://localhost/home/").contains(volumePath.get().toString())) {
            return false;
        } else {
            return (volumeNetwork != null && volumeNetwork.get() != null && volumeNetwork.get()) || "nfs".equals(volumeKind_s);
        }
    }

    /**
     * Both the kind and the volume name must match exactly, including case.
     */
    private static boolean isGoogleDriveVolume(CFDictionary cfDictionary) {
        CFString volumeKind = (CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key());
        CFString volumeName = (CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.key());
        String volumeKind_s = CFString.string(volumeKind);
        String volumeName_s = CFString.string(volumeName);
        return "dfsfuse_DFS".equals(volumeKind_s) && "Google Drive".equals(volumeName_s);
    }

    /**
     * Matches only the exact kind "osxfuse".
     */
    private static boolean isOsxFuseVolume(CFDictionary cfDictionary) {
        CFString volumeKind = (CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key());
        String volumeKind_s = CFString.string(volumeKind);
        return "osxfuse".equals(volumeKind_s);
    }

    /**
     * A null disk is only logged. A disk without a BSD name falls back to the same artificial ID
     * used when it appeared, so both events resolve to the same key.
     */
    private void onDiskDisappeared(DADisk disk, CFDictionary cfDictionary) {
        if (disk == null) {
            LOGGER.warn("disk is null");
        } else {
            String name = disk.getBSDName();
            boolean isCfDictionaryCreatedOnlyForThis = false;

            LOGGER.debug("...Disk disappeared {}", name);

            if (name == null) {
                if (cfDictionary == null) {
                    // The description is copied only when the caller passed none, and only that
                    // copy is released below; a dictionary passed in stays owned by the caller.
                    cfDictionary = disk.copyDiskDescription();
                    isCfDictionaryCreatedOnlyForThis = true;
                }
                name = computeArtificialId(cfDictionary);

                if (isCfDictionaryCreatedOnlyForThis) {
                    cfDictionary.release();
                }
            }

            if (name != null) {
                removeMount(findMount(name));
            } else {
                LOGGER.warn("Unable to deregister disk without bsd name");
            }
        }
    }

    /**
     * Computes an id of the form {@code kind://name} for network, Google Drive and OSXFUSE volumes,
     * which have no BSD name. Returns null for other volumes.
     */
    private String computeArtificialId(CFDictionary cfDictionary) {
        String volumeName = CFString.string((CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.key()));
        String volumeKind = CFString.string((CFString) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key()));
        CFURL volumePath = (CFURL) cfDictionary.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.key());

        // This throws even for volumes that would not qualify for an artificial ID, as long as
        // they have no path.
        Preconditions.checkNotNull(volumePath, "volume path cannot be null when computing artificial id");

        if (isNetworkVolume(cfDictionary) || isGoogleDriveVolume(cfDictionary) || isOsxFuseVolume(cfDictionary)) {
            String name = volumeName != null ? volumeName : volumePath.get().toString();

            if (name != null) {
                return volumeKind + "://" + name;
            }
        }
        return null;
    }

    /**
     * Does nothing beyond logging if start never created the watcher.
     */
    @Override
    @PreDestroy
    public void dispose() {
        LOGGER.debug("disposing device service...");
        if (watcher != null) {
            watcher.stop();
        }
    }

    /**
     * invokeAndWait blocks the caller until the watcher exists, and passes on its
     * InterruptedException and InvocationTargetException.
     */
    @Override
    @PostConstruct
    public void start() throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(() -> {
            LOGGER.debug("Starting MountPoint service...");

            this.watcher = new MountWatcher(this).start();
        });
    }
}
