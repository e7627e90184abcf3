/*
 * Tracks Windows drive letters as mount points and turns each ready one into a volume with a
 * stable identifier. startDeviceWatch must run first. It starts the device-change message loop
 * that every mount point is built with, then registers volumes for the drives already present.
 * createVolume picks an id from several sources in order of preference, and when it has to invent
 * one it tries to store it on the drive. Snapshot reads of the mount point list lock on that list.
 */
package de.lanteno.media.components.mm.volumes;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.Disposable;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.base.Startable;
import de.lanteno.app.events.EventBus;
import de.lanteno.filesystem.FileSystemBus;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.RestartManagerLoop;
import de.lanteno.jni.win32.Win32Exception;
import de.lanteno.jni.win32.Winnetwk;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.media.components.context.ComponentBuilder;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.MediaVolume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsVolumeManager extends MediaInfoProvider implements Disposable, Startable {
    private static Logger log = LoggerFactory.getLogger(WindowsVolumeManager.class);
    /**
     * Captures the letters, digits and hyphens between braces, for example abc-123 from a name
     * containing {abc-123}.
     */
    private static Pattern mountPointPattern = Pattern.compile("\\{([a-zA-Z0-9-]+)}");

    private RestartManagerLoop deviceWatcher;
    /**
     * Holds one entry per drive letter; getOrCreateMountPoint keeps duplicates out and
     * removeMountPoint drops entries.
     */
    private final List<MountPoint> mountPoints = new ArrayList<>();
    private static final String EXFAT_NAME = "exFAT";

    @Inject
    public WindowsVolumeManager(ComponentBuilder builder, EventBus eventBus, FileSystemBus fsBus) {
        super(builder, eventBus, fsBus);
    }

    @Override
    public void startDeviceWatch() {
        // The loop must exist before any mount point is created, because each MountPoint is built
        // with it and getOrCreateMountPoint checks for it.
        deviceWatcher = new RestartManagerLoop("DeviceChangeLoop", new DeviceChangeCallback(this), Winuser.WindowMessage.WM_DEVICECHANGE);
        deviceWatcher.start();
        // Drives present at start send no change message, so they are enumerated once here; drives
        // that are not ready get a mount point but no volume yet.
        List<Character> logicalDriveRoots = FileApi.getLogicalDriveLetters();
        for (Character c : logicalDriveRoots) {
            MountPoint mountPoint = getOrCreateMountPoint(c);
            if (mountPoint.isReady()) {
                addVolumeInternal(createVolume(mountPoint));
            }
        }
    }

    private List<Volume> getVolumes() {
        // Every volume held by the base class is cast to Volume, so any other MediaVolume subtype
        // would raise ClassCastException here.
        return super.listVolumes().stream().map(v -> ((Volume) v)).collect(Collectors.toList());
    }

    List<MountPoint> copyMountPoints() {
        synchronized (mountPoints) {
            // snapshot copy of the current mount points
            return new ArrayList<>(mountPoints);
        }
    }

    @Override
    protected boolean isSupportedFileSystem(String fileSystemName) {
        // Every file system except exFAT counts as supported, compared case-insensitively; a null
        // name also counts as supported because equalsIgnoreCase(null) returns false.
        return !EXFAT_NAME.equalsIgnoreCase(fileSystemName);
    }

    MountPoint getOrCreateMountPoint(Character driveLetter) {
        // Throws IllegalStateException until startDeviceWatch has created the device watcher.
        Preconditions.checkState(deviceWatcher != null);
        // Scans the live list rather than a snapshot, so a drive letter gets at most one mount
        // point through this method.
        for (MountPoint mountPoint : mountPoints) {
            if (driveLetter.charValue() == mountPoint.getDriveLetter()) {
                return mountPoint;
            }
        }
        MountPoint mountPoint = new MountPoint(deviceWatcher, driveLetter);
        mountPoints.add(mountPoint);
        return mountPoint;
    }

    MountPoint findOrCreateMountPoint(Character driveLetter) {
        // The argument to orElse is evaluated before the lookup result is known, so
        // getOrCreateMountPoint runs on every call; for a known letter it returns the existing
        // entry, so the result is the same.
        return copyMountPoints().stream()
                .filter(mp -> mp.getDriveLetter() == driveLetter.charValue())
                .findFirst()
                .orElse(getOrCreateMountPoint(driveLetter));
    }

    List<MountPoint> getOrCreateMountPoints(List<Character> logicalDriveRoots) {
        return logicalDriveRoots.stream()
                .map(this::findOrCreateMountPoint)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    MountPoint findMountPoint(Character driveLetter) {
        // Returns null for an unknown letter instead of creating an entry, unlike
        // findOrCreateMountPoint.
        return copyMountPoints().stream().filter(mp -> (mp.getDriveLetter() == driveLetter.charValue())).findFirst().orElse(null);
    }

    List<Volume> getVolumesOf(List<MountPoint> mountPoints) {
        // Mount points that are not ready, or whose volume creation fails, give null and are
        // dropped.
        return mountPoints.stream()
                .map(this::createVolume)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    List<Volume> findVolumesOf(List<MountPoint> mountPoints) {
        // Returns only volumes that are already registered and never creates one.
        return mountPoints.stream()
                .map(this::findVolume)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    Volume findVolume(MountPoint mountPoint) {
        return getVolumes().stream()
                .filter(v -> v.getMountPoint().equals(mountPoint))
                .findFirst()
                .orElse(null);
    }

    Volume createVolume(MountPoint mountPoint) {
        // An already registered volume is returned as it is, so its id is not worked out again.
        var existingVolume = findVolume(mountPoint);
        if (existingVolume != null) {
            return existingVolume;
        }
        if (!mountPoint.isReady()) {
            return null;
        }

        try {
            String idSource = null;

            // For drive E this gives E:\ for the Win32 calls, while rootPath below uses the
            // forward-slash form E:/.
            var mountPointPath = mountPoint.getDriveLetter() + ":\\";
            var volumeInfoFromWin32 = queryVolumeInfo(mountPointPath);

            // An empty or missing label falls back to the drive path, so an unlabelled drive E is
            // named E:\.
            var name = Strings.isNullOrEmpty(volumeInfoFromWin32.volumeName) ? mountPointPath : volumeInfoFromWin32.volumeName;

            var rootPath = mountPoint.getDriveLetter() + ":/";
            // The id is chosen in this order: volume GUID, the special-case label, the serial
            // number for local non-fixed or removable drives, the remote name or serial for
            // network drives, an id read from the root, and last a random UUID. idSource records
            // which source won.
            var guidPathInfo = queryVolumeGuid(mountPointPath);

            var volumeGuid = guidPathInfo != null ? guidPathInfo.first : null;
            var internalVolumeName = guidPathInfo != null ? guidPathInfo.second : null;

            if (volumeGuid != null) {
                idSource = "volumeUUID";
            }

            // A volume with exactly this label gets a fixed id, whatever its GUID is.
            if ("Google Drive File Stream".equals(name)) {
                volumeGuid = "Google Drive";
                idSource = "specialCaseGD";
            } else if (!mountPoint.isRemote() && (!mountPoint.isFixed() || mountPoint.isRemovable())) {
                // local non-fixed or removable drives are identified by their volume serial number
                volumeGuid = null;
                // A serial number of 0 counts as absent. Otherwise 0x1A2B becomes ext:1a2b, and a
                // negative int such as -1 becomes ext:ffffffff, because toHexString prints the
                // unsigned bits.
                if (volumeInfoFromWin32.serialNumber != 0) {
                    volumeGuid = "ext:" + Integer.toHexString(volumeInfoFromWin32.serialNumber);
                    idSource = "volumeSerial";
                }
            }

            // A read-only volume never has a generated id written to it.
            boolean readOnlyVolume = (volumeInfoFromWin32.fileSystemFlags & FileApi.FileSystemFlag.FILE_READ_ONLY_VOLUME.value()) != 0;
            boolean supportedFileSystem = this.isSupportedFileSystem(volumeInfoFromWin32.fileSystemName);

            String remoteName = null;

            // Only remote drives that still have no id reach this branch.
            if (volumeGuid == null && mountPoint.isRemote()) {
                // TODO: Does this work for Google Drive etc.?
                try {
                    remoteName = Winnetwk.getRemoteName(mountPoint.getDriveLetter() + ":");
                    log.debug("Remote name for {}: {}", mountPoint.getDriveLetter(), remoteName);
                    volumeGuid = LineSeparators.normalize(LineSeparators.normalize(remoteName));
                    idSource = "fromRemoteName";

                } catch (Win32Exception e) {
                    // A failed lookup is only logged, and the serial number is tried next.
                    log.warn("Failed to get remote name for {}, error code:{}", mountPoint.getDriveLetter(), e.getErrorCode());
                }

                if (volumeGuid == null && volumeInfoFromWin32.serialNumber != 0) {
                    // Network serials get the net: prefix, so they can't collide with the ext: ids
                    // of local drives.
                    volumeGuid = "net:" + Integer.toHexString(volumeInfoFromWin32.serialNumber);
                    idSource = "volumeSerial";
                }
            }
            if (volumeGuid == null) {
                // Asks readVolumeId for an id already stored under the root path.
                volumeGuid = readVolumeId(rootPath);
                if (volumeGuid != null) {
                    idSource = "readLpUUID";
                }
            }

            boolean volume_id_to_write = false;

            if (volumeGuid == null) {
                // A random UUID is the last resort, and it differs on every call unless it can be
                // written back.
                UUID uuid = UUID.randomUUID();
                volumeGuid = uuid.toString();
                volume_id_to_write = true;
                idSource = "volatileGenerated";
            }

            // If writing fails, volume_id_to_write stays true and is passed on to the Volume.
            if (volume_id_to_write && !readOnlyVolume) {
                try {
                    writeVolumeId(rootPath, volumeGuid);
                    volume_id_to_write = false;
                    idSource = "generatedAndWritten";
                } catch (IOException e) {
                    log.warn("Error writing generated UUID to " + rootPath, e);
                }
            }

            log.info("Detected volume: Name={}, Path={}, ID={}, idSource={}, internalname={}, serial={}, remoteName={}", name, rootPath, volumeGuid, idSource, internalVolumeName, Integer.toHexString(volumeInfoFromWin32.serialNumber), remoteName);
            return new Volume(builder, eventBus, mountPoint, name, rootPath, volumeGuid, name, readOnlyVolume, volume_id_to_write, supportedFileSystem);
        } catch (IOException e) {
            log.error("Failed to create mountPoint for {}", mountPoint.getDriveLetter(), e);
            return null;
        }
    }

    @Override
    protected void addVolumeInternal(MediaVolume volume) {
        super.addVolumeInternal(volume);
    }

    void addVolume(MediaVolume volume) {
        // Duplicates are skipped as judged by contains, and so by the volume's equals; the lock is
        // held only for this check.
        synchronized (volumes) {
            if (volumes.contains(volume)) {
                return;
            }
        }
        super.addVolumeInternal(volume);
    }

    @Override
    protected boolean removeVolumeInternal(MediaVolume volume) {
        return super.removeVolumeInternal(volume);
    }

    void removeMountPoint(MountPoint mountPoint) {
        // A mount point with no registered volume is still removed from the list and disposed.
        Volume volume = findVolume(mountPoint);
        if (volume != null) {
            removeVolumeInternal(volume);
        }
        mountPoints.remove(mountPoint);
        mountPoint.dispose();
    }

    @Override
    public void dispose() {
        // Volumes are disposed first, then mount points, then the loop; deviceWatcher is null if
        // startDeviceWatch never ran.
        listVolumes().forEach(MediaVolume::dispose);
        mountPoints.forEach(MountPoint::dispose);
        if (deviceWatcher != null) {
            deviceWatcher.dispose();
        }
    }

    /**
     * Queries the volume guid for a given mounpoint.
     *
     * @param mountPoint The cannonical mount point, for example C:\
     * @return the volume guid and the internal volume name, or null on failure.
     */
    private static Pair<String, String> queryVolumeGuid(String mountPoint) {

        // The native buffer holds 100 bytes, with 50 passed as the length to the call and used
        // again when reading the string. The finally block frees it on every path.
        BytePointer volumeNameBP = BytePointer.allocate(100);
        try {
            int success = FileApi.GetVolumeNameForVolumeMountPoint(mountPoint, volumeNameBP, 50);
            if (success == 0) {
                log.warn("Could not get guid path for mountpoint {}, error code: {}", mountPoint, success);
                return null;
            }
            String internalVolumeName = volumeNameBP.getString(50);
            Matcher matcher = mountPointPattern.matcher(internalVolumeName);
            // The first element is the text between braces, such as abc-123, or null when there
            // are none; the second is the full returned name.
            return Pair.of(matcher.find() ? matcher.group(1) : null, internalVolumeName);
        } finally {
            STDLib.free(volumeNameBP);
        }
    }

    private static VolumeInfo queryVolumeInfo(String path) {
        // The finally block frees all four native allocations, also when the call throws.
        BytePointer volumeNameBP = BytePointer.allocate(500);
        BytePointer fileSystemBP = BytePointer.allocate(100);

        IntPointer fileSystemFlags = IntPointer.allocate();
        IntPointer volumeSerialNumber = IntPointer.allocate();

        try {
            // null is passed for the maximum component length, which is not needed; the lengths
            // 250 and 50 match the ones used when reading the strings back.
            FileApi.GetVolumeInformation(path, volumeNameBP, 250, volumeSerialNumber, null, fileSystemFlags, fileSystemBP, 50);
            return new VolumeInfo(volumeNameBP.getString(250), fileSystemBP.getString(50), fileSystemFlags.getValue(), volumeSerialNumber.getValue());
        } finally {
            STDLib.free(volumeNameBP);
            STDLib.free(fileSystemBP);
            STDLib.free(fileSystemFlags);
            STDLib.free(volumeSerialNumber);
        }
    }
}
