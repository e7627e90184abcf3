/*
 * Tracks Windows drive letters as DriveDevice objects and turns each present drive into a
 * DriveVolume registered with the inherited MountPointRegistry. run must come first: it starts a
 * device-change message window, which findOrCreateDevice requires, then walks the drive letters
 * from FileApi and registers a volume for each existing device. Device lookups work on copies of
 * the devices list taken under its lock, while volume lookups match a device against the inherited
 * mount points. createVolume gathers the label, file system, read-only flag and a volume id
 * through native calls, falling back from the volume GUID to a remote connection name, then an id
 * read from the drive, then a random UUID. removeDevice and dispose tear down volumes, then
 * devices, then the message loop.
 */
package de.lanteno.media.components.mm.devices;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.Disposable;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.ThrowingTask;
import de.lanteno.support.events.EventBus;
import de.lanteno.e.LockFactory;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.DeviceNotificationWindow;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.Winnetwk;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;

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

public class WindowsVolumeService extends MountPointRegistry implements Disposable, ThrowingTask {

    private static Logger logger = LoggerFactory.getLogger(WindowsVolumeService.class);

    /**
     * Captures the letters, digits and hyphens between curly braces, e.g. a volume path containing
     * {1a2b-3c} yields 1a2b-3c.
     */
    private static Pattern GUID_PATTERN = Pattern.compile("\\{([a-zA-Z0-9-]+)}");

    private DeviceNotificationWindow messageLoop;

    /**
     * Shared device list; every read or write holds its monitor, and callers that iterate use
     * snapshotDevices instead.
     */
    private final List<DriveDevice> devices = new ArrayList<>();

    /**
     * File system name compared case-insensitively in acceptsMountPath.
     */
    private static final String EXFAT = "exFAT";

    @Inject
    public WindowsVolumeService(CustomConfigLoader settings, EventBus eventBus, LockFactory lockFactory) {
        super(settings, eventBus, lockFactory);
    }

    @Override
    public void run() {

        // The message loop must exist before findOrCreateDevice is called below, since each new
        // DriveDevice is bound to it and the lookup checks it with checkState.
        messageLoop = new DeviceNotificationWindow("DeviceChangeLoop", new DeviceChangeHandler(this), Winuser.WindowMessage.WM_DEVICECHANGE);
        messageLoop.start();

        // Devices whose exists check fails stay in the list but get no volume; createVolume may
        // also return null, and then nothing is registered.
        FileApi.getLibraryPrefix().forEach(letter -> {
            DriveDevice device = findOrCreateDevice(letter);
            if (device.exists()) {
                DriveVolume volume = createVolume(device);
                if (volume != null) {
                    registerMountPoint(volume);
                }
            }
        });
    }

    private List<DriveVolume> mountedVolumes() {
        // Casts every registered mount point to DriveVolume, so only DriveVolume instances may be
        // registered with this registry.
        return super.getMountPoints().stream().map(volume -> (DriveVolume) volume).collect(Collectors.toList());
    }

    /**
     * Copies under the lock so callers can stream over the devices while other threads add or
     * remove entries.
     */
    List<DriveDevice> snapshotDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    @Override
    protected boolean acceptsMountPath(String mountPath) {
        // Receives the file system name from createVolume; exFAT in any letter case yields false,
        // every other name true.
        return !EXFAT.equalsIgnoreCase(mountPath);
    }

    /**
     * Returns the existing device for the letter or adds a new one, with the search and the add
     * under the same lock. Called before run, it throws IllegalStateException because the message
     * loop is still null.
     */
    DriveDevice findOrCreateDevice(Character letter) {
        Preconditions.checkState(messageLoop != null);
        synchronized (devices) {
            for (DriveDevice device : devices) {
                if (letter == device.getLetter()) {
                    return device;
                }
            }
            DriveDevice device = new DriveDevice(messageLoop, letter);
            devices.add(device);
            return device;
        }
    }

    DriveDevice getOrCreateDevice(Character letter) {
        // orElse evaluates its argument eagerly, so findOrCreateDevice runs on every call; its own
        // locked search returns the existing device or adds one.
        return snapshotDevices().stream()
                .filter(device -> device.getLetter() == letter)
                .findFirst().orElse(findOrCreateDevice(letter));
    }

    /**
     * Maps each letter to its device, creating missing ones, and keeps the input order.
     */
    List<DriveDevice> toDevices(List<Character> letters) {
        return letters.stream()
                .map(this::getOrCreateDevice)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Unlike getOrCreateDevice, never adds a device; returns null when the letter is unknown.
     */
    DriveDevice findDevice(Character letter) {
        return snapshotDevices().stream()
                .filter(device -> device.getLetter() == letter)
                .findFirst().orElse(null);
    }

    /**
     * Devices that are absent or whose volume info cannot be read are dropped, so the result may
     * be shorter than the input.
     */
    List<DriveVolume> toVolumes(List<DriveDevice> devices) {
        return devices.stream()
                .map(this::createVolume)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Only looks up already registered volumes; devices without one are dropped.
     */
    List<DriveVolume> findVolumes(List<DriveDevice> devices) {
        return devices.stream()
                .map(this::systemIdOfDescriptor)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Finds the registered volume whose drive equals the given device, or null, by a linear scan
     * over a fresh list of mount points.
     */
    DriveVolume systemIdOfDescriptor(DriveDevice descriptor) {
        return mountedVolumes().stream()
                .filter(volume -> volume.getDrive().equals(descriptor))
                .findFirst().orElse(null);
    }

    /**
     * Creates a new DriveVolume object for a device.
     *
     * @param device existing device
     * @return MountPoint that encapsulates the device
     */
    DriveVolume createVolume(DriveDevice device) {

        // Returning the registered volume first keeps repeated calls for the same device from
        // building a second volume.
        DriveVolume existingVolume = systemIdOfDescriptor(device);
        if (existingVolume != null) {
            // already created ?
            return existingVolume;
        }

        if (!device.exists()) {
            return null;
        }

        try {
            // get volume info
            String volumeNameURI = device.getLetter() + ":\\";
            // For letter D the root path is D:\ ; a failed query yields null and no volume.
            VolumeInfo volumeInfo = queryVolumeInfo(volumeNameURI);
            if (volumeInfo == null) {
                return null;
            }

            String volumeName = volumeNameURI;
            // A null or empty label falls back to the root path, e.g. D:\.
            if (!Strings.isNullOrEmpty(volumeInfo.volumeName)) {
                volumeName = volumeInfo.volumeName;
            }
            // The mount path uses a forward slash, e.g. D:/, unlike the native root path above.
            String path = device.getLetter() + ":/";

            // get the volume guid; remote drives fall back to their connection name
            String guid = uuidFileFor(volumeNameURI);

            // Read-only when the FILE_READ_ONLY_VOLUME bit is set in the file system flags.
            boolean readOnly = ((volumeInfo.flags & FileApi.FileSystemFlag.FILE_READ_ONLY_VOLUME.value()) != 0);
            boolean acceptsMountPath = acceptsMountPath(volumeInfo.fileSystemName);

            // Only remote drives without a volume GUID try the connection name; a lookup failure
            // is logged and the next fallback is used.
            if (guid == null && device.isRemote()) {
                try {
                    String uniqueName = Winnetwk.findFrameworkExecutable(device + ":");
                    logger.debug("Remote name for {}: {}", device, uniqueName);
                    guid = LineSeparators.normalize(LineSeparators.normalize(uniqueName));
                } catch (Winnetwk.WNetException e) {
                    logger.warn("Failed to get remote name for {}, error code:{}", device, e.getErrorCode());
                }
            }

            if (guid == null) {
                // Next fallback reads an id from the mount path via readUuid.
                guid = readUuid(path);
            }

            // True means the id was made up here and is not yet stored on the drive.
            boolean storeNewGuid = guid == null;

            if (storeNewGuid) {
                guid = UUID.randomUUID().toString();
            }

            String name = volumeName;

            // A random id is written only to writable drives and only when the
            // pluggableDevices.createUUID setting is on; after writing, the volume is created with
            // storeNewGuid false.
            if (storeNewGuid && !readOnly && settings.getSettings().getBoolean("pluggableDevices.createUUID")) {
                writeUuid(path, guid);
                storeNewGuid = false;
            }

            return new DriveVolume(eventBus, device, volumeName, path, guid, name, readOnly, storeNewGuid, acceptsMountPath);
        } catch (Exception e) {
            // Any failure, including in the native calls or writeUuid, is logged and yields null.
            logger.error("Failed to create mountPoint for {}", device.getLetter(), e);
        }

        return null;
    }

    @Override
    protected void registerMountPoint(MountPoint volume) {
        super.registerMountPoint(volume);
    }

    void addVolumeIfAbsent(MountPoint volume) {
        // The containment check holds the inherited mountPoints lock; registration itself happens
        // after releasing it.
        synchronized (mountPoints) {
            if (mountPoints.contains(volume)) {
                return;
            }
        }
        super.registerMountPoint(volume);
    }

    @Override
    protected boolean unregisterMountPoint(MountPoint volume) {
        return super.unregisterMountPoint(volume);
    }

    void removeDevice(DriveDevice device) {
        // The volume is unregistered before the device is disposed and removed, while
        // systemIdOfDescriptor can still match it.
        DriveVolume driveVolume = systemIdOfDescriptor(device);
        if (driveVolume != null) {
            unregisterMountPoint(driveVolume);
        }
        synchronized (devices) {
            devices.remove(device);
        }
        device.dispose();
    }

    /**
     * Calls dispose on every registered volume and device and on the message loop
     */
    @Override
    public void dispose() {
        // Volumes first, then devices, then the message loop, which is null if run never ran.
        getMountPoints().forEach(MountPoint::dispose);
        snapshotDevices().forEach(DriveDevice::dispose);
        if (messageLoop != null) {
            messageLoop.dispose();
        }
    }

    private static String uuidFileFor(String volumeNameURI) {

        // 100 bytes hold the 50 UTF-16 characters the call may write, at two bytes each.
        BytePointer volumeGuid = BytePointer.allocate(100L);
        try {
            int errorCode = FileApi.GetVolumeNameForVolumeMountPoint(volumeNameURI, volumeGuid, 50);

            // A zero return is treated as failure; the GUID stays unknown and createVolume tries
            // its fallbacks.
            if (errorCode == 0) {

                logger.warn("Could not get guid path for mountpoint {}, error code: {}", volumeNameURI, errorCode);
                return null;
            }

            // Returns null when the returned path has no braced part.
            Matcher matcher = GUID_PATTERN.matcher(volumeGuid.readUtf16(50));
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1);
        } finally {
            // Freed in every case, including the early returns.
            STDLib.free(volumeGuid);
        }
    }

    private static VolumeInfo queryVolumeInfo(String path) {
        // Byte sizes are twice the character counts passed below: 500 bytes for 250 label
        // characters, 100 for 50 file system name characters.
        BytePointer volName = BytePointer.allocate(500L);
        BytePointer fsName = BytePointer.allocate(100L);
        IntPointer flags = IntPointer.allocate();
        try {
            // The buffers are freed in finally whether or not the call succeeds.
            // A return of 0 means failure; no volume info is then available.
            if (FileApi.GetVolumeInformation(path, volName, 250, null, null, flags, fsName, 50) == 0) {
                logger.warn("Could not get volume information for {}", path);
                return null;
            }
            return new VolumeInfo(volName.readUtf16(250), fsName.readUtf16(50), flags.getInt());
        } finally {
            STDLib.free(volName);
            STDLib.free(fsName);
            STDLib.free(flags);
        }
    }

    /**
     * Results of GetVolumeInformation: the volume label, the file system name and its flags.
     */
    private static class VolumeInfo {
        final String volumeName;
        final String fileSystemName;
        final int flags;

        VolumeInfo(String volumeName, String fileSystemName, int flags) {
            this.volumeName = volumeName;
            this.fileSystemName = fileSystemName;
            this.flags = flags;
        }
    }
}
