/*
 * Tracks Windows logical drives and UNC shares, turning each available one into a
 * WatchableMountPoint registered with the base registry. initialize optionally starts a
 * device-change message loop, then walks every drive letter, creating a LogicalDrive and, if the
 * drive is available, a mount point. UNC shares are registered lazily when resolveMountPoint sees
 * a //server/share URI. The drives list is shared state guarded by locking on the list itself, and
 * readers work on copies from snapshotDrives. getOrCreateMountPoint picks a durable id through a
 * priority chain (volume GUID, id files, serial number, remote-name digest) and falls back to a
 * random UUID, writing it to the drive when it can.
 */
package de.lanteno.media.components.mm.windows;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.CacheRecord;
import de.lanteno.base.Disposer;
import de.lanteno.base.Initializable;
import de.lanteno.base.LifecycleService;
import de.lanteno.base.LineSeparators;
import de.lanteno.core.config.AppContext;
import de.lanteno.core.event.EventBus;
import de.lanteno.core.logging.Loggers;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.FileApi.FileSystemFlag;
import de.lanteno.jni.win32.MessageLoop;
import de.lanteno.jni.win32.Win32Exception;
import de.lanteno.jni.win32.Winnetwk;
import de.lanteno.jni.win32.Winuser.WindowMessage;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.CloudService;
import de.lanteno.media.components.mediamanager.Feature;
import de.lanteno.media.components.mediamanager.MountPoint;
import de.lanteno.media.components.mediamanager.MountPointRegistry;
import de.lanteno.session.Session;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Volume-aware mount registry.
 */
public class VolumeMountRegistry extends MountPointRegistry implements LifecycleService, Initializable {
    private static final Logger LOG = Loggers.getLogger(VolumeMountRegistry.class, Level.DEBUG);
    /**
     * Captures the text between braces; for a volume name containing {abc-123}, group 1 is
     * "abc-123".
     */
    private static final Pattern VOLUME_GUID_PATTERN = Pattern.compile("\\{([a-zA-Z0-9-]+)}");
    private final AppContext settings;
    /**
     * When true, no MessageLoop is created and every LogicalDrive is built with a null monitor;
     * the injected constructor always sets this to false.
     */
    private final boolean noDeviceMonitor;
    private MessageLoop deviceMonitor;

    /**
     * Holds both letter-based and UNC drives; every access locks on this list, and entries stay
     * until removeDrive.
     */
    private final List<LogicalDrive> drives = new ArrayList<>();
    private static final String FS_EXFAT = "exFAT";

    /**
     * Injection path: the device-change loop is always started in initialize.
     */
    @Inject
    public VolumeMountRegistry(ApplicationContext applicationContext, EventBus fileSystemWatchService,
                               Session session, AppContext settings) {
        super(applicationContext, fileSystemWatchService, session);
        this.settings = settings;
        this.noDeviceMonitor = false;
    }

    /**
     * Lets callers skip the device-change loop, which lets drives be created without calling
     * initialize first.
     */
    public VolumeMountRegistry(ApplicationContext applicationContext, EventBus fileSystemWatchService,
                               Session session, AppContext settings, boolean noDeviceMonitor) {
        super(applicationContext, fileSystemWatchService, session);
        this.settings = settings;
        this.noDeviceMonitor = noDeviceMonitor;
    }

    @Override
    @PostConstruct
    public void initialize() {
        // The loop must exist before any drive is created, because getOrCreateDrive's state check
        // fails otherwise and each LogicalDrive receives this monitor.
        if (!noDeviceMonitor) {
            deviceMonitor = new MessageLoop("DeviceChangeLoop", new DeviceChangeListener(this), WindowMessage.WM_DEVICECHANGE);
            deviceMonitor.start();
        }
        // this will produce drive objects for each logical drive we can find
        FileApi.getLogicalDriveLetters().forEach(driveLetter -> {
            LogicalDrive drive = getOrCreateDrive(driveLetter);
            if (drive.isAvailable()) {
                WatchableMountPoint mountPoint = getOrCreateMountPoint(drive);
                addMountPoint(mountPoint);
            }
        });
    }

    /**
     * Relies on every registered mount point being a WatchableMountPoint; any other type makes the
     * cast throw ClassCastException.
     */
    private List<WatchableMountPoint> mountPoints() {
        return super.getMountPoints().stream().map(p -> ((WatchableMountPoint) p)).collect(Collectors.toList());
    }

    /**
     * Copies under the lock so callers can iterate without holding it while drives are added or
     * removed.
     */
    List<LogicalDrive> snapshotDrives() {
        synchronized (drives) {
            return new ArrayList<>(drives);
        }
    }

    @Override
    protected Optional<MountPoint> resolveMountPoint(URI uri) {
        // Only with UNC support enabled. For path //srv/share/dir/f, split gives ["", "", "srv",
        // "share", "dir", "f"], so parts[2] and parts[3] form the root "//srv/share/"; fewer than
        // four parts means no share and nothing is resolved.
        if (settings.isEnabled(Feature.UNC_SUPPORT)) {
            // lazy resolution of UNC resources containers
            // assumes UNC resources of the form //SERVER/SHARE/some-subdir-maybe/etc
            String path = uri.getPath();
            if (path != null && path.startsWith("//")) {
                String[] parts = path.split("/");
                if (parts.length >= 4) {
                    // use mount point to represent the server/share root of the UNC resource
                    LogicalDrive drive = getOrCreateDriveByPath("//" + parts[2] + "/" + parts[3] + "/");
                    if (drive.isAvailable()) {
                        WatchableMountPoint mountPoint = getOrCreateMountPoint(drive);
                        // Null here means reading volume information failed with an IOException.
                        if (mountPoint == null) {
                            return Optional.empty();
                        }
                        LOG.info("Lazily created mountPoint {} for UNC path {}", mountPoint.getId(), drive.getVolumeRoot());
                        addMountPoint(mountPoint);
                        return Optional.of(mountPoint);
                    } else {
                        LOG.warn("UNC path {} is not available, cannot create mount point", drive.getVolumeRoot());
                    }
                }
            }
        }
        return Optional.empty();
    }

    @Override
    protected boolean isSupportedFileSystem(String fileSystemName) {
        // Only exFAT is rejected, ignoring case; a null name counts as supported because
        // equalsIgnoreCase(null) is false.
        return !FS_EXFAT.equalsIgnoreCase(fileSystemName);
    }

    // drive letter to logical drive
    LogicalDrive getOrCreateDrive(Character driveLetter) {
        // Enforces the order: initialize must have created the monitor unless monitoring is
        // disabled.
        Preconditions.checkState(this.noDeviceMonitor || this.deviceMonitor != null);
        synchronized (drives) {
            for (LogicalDrive drive : drives) {
                // Linear scan under the lock; because creation also happens under it, each letter
                // maps to at most one LogicalDrive.
                if (driveLetter == drive.getDriveLetter()) {
                    return drive;
                }
            }

            LogicalDrive newDrive = new LogicalDrive(deviceMonitor, driveLetter);
            drives.add(newDrive);
            return newDrive;
        }
    }

    private LogicalDrive getOrCreateDriveByPath(String path) {
        Preconditions.checkState(this.noDeviceMonitor || this.deviceMonitor != null);
        synchronized (drives) {
            for (LogicalDrive drive : drives) {
                // Matches the exact string, trailing slash included, so "//srv/share/" and
                // "//SRV/share/" become separate drives.
                if (path.equals(drive.getUncPath())) {
                    return drive;
                }
            }
            LogicalDrive newDrive = new LogicalDrive(deviceMonitor, path);
            drives.add(newDrive);
            return newDrive;
        }
    }

    LogicalDrive findOrCreateDrive(Character driveLetter){
        // orElse evaluates its argument eagerly, so getOrCreateDrive runs even when the snapshot
        // already has a match; it returns that same drive, so the result is unchanged.
        return snapshotDrives().stream().filter(drive -> driveLetter == drive.getDriveLetter()).findFirst().orElse(getOrCreateDrive(driveLetter));
    }

    List<LogicalDrive> logicalDrivesFor(List<Character> driveLetters) {
        return driveLetters.stream().map(this::findOrCreateDrive).filter(Objects::nonNull).collect(Collectors.toList());
    }

    LogicalDrive findDrive(Character driveLetter){
        // Never creates a drive; returns null when no tracked drive has this letter.
        return snapshotDrives().stream().filter(drive -> driveLetter == drive.getDriveLetter()).findFirst().orElse(null);
    }

    List<WatchableMountPoint> mountPointsFor(List<LogicalDrive> logicalDrives) {
        // Drops drives that are unavailable or whose volume information could not be read, since
        // getOrCreateMountPoint returns null for those.
        return logicalDrives.stream().map(this::getOrCreateMountPoint).filter(Objects::nonNull).collect(Collectors.toList());
    }

    List<WatchableMountPoint> existingMountPointsFor(List<LogicalDrive> logicalDrives) {
        // Only mount points already registered; never creates one.
        return logicalDrives.stream().map(this::findMountPoint).filter(Objects::nonNull).collect(Collectors.toList());
    }

    WatchableMountPoint findMountPoint(LogicalDrive logicalDrive) {
        // Matches by LogicalDrive.equals across the registered mount points; null if none match.
        return mountPoints().stream().filter(mountPoint -> mountPoint.getDrive().equals(logicalDrive)).findFirst().orElse(null);
    }

    WatchableMountPoint getOrCreateMountPoint(LogicalDrive logicalDrive) {
        // An already registered mount point is returned even if its drive has since become
        // unavailable, because the availability check comes after this.
        WatchableMountPoint localVolumeItem = findMountPoint(logicalDrive);
        if (localVolumeItem != null) {
            return localVolumeItem;
        }

        if (!logicalDrive.isAvailable()) {
            return null;
        }

        try {

            String idSource = null;
            CloudService cloudService = null;
            String driveRoot = logicalDrive.getVolumeRoot();

            // Supplies the label, file system name, flags and serial that the steps below use.
            VolumeInfo volumeInfo = readVolumeInfo(driveRoot);

            // set default values
            String name = !Strings.isNullOrEmpty(volumeInfo.name) ? volumeInfo.name : driveRoot;
            String path = logicalDrive.getPath();

            // 1 the volume GUID is the primary identifier; UNC paths have none
            CacheRecord<String, String> volumeGuidInfo = logicalDrive.isUnc() ? null : getVolumeGuid(driveRoot);
            String id = (volumeGuidInfo != null) ? volumeGuidInfo.first : null;
            String internalName = (volumeGuidInfo != null) ? volumeGuidInfo.second : null;

            if (id != null){
                idSource = "volumeUUID";
            }

            // 2 override with the id file written for Jellyfish
            if (logicalDrive.isNetworkDrive() || Boolean.getBoolean("de.lanteno.developmentMode")) {
                File jc = jellyfishIdFile(path);
                if (jc.exists()) {
                    id = readId(jc);
                    if (id != null) {
                        idSource = "readJellyfishLpUUID";
                        cloudService = CloudService.JELLYFISH;
                    }
                }
            }

            // 3 google drive special case with a fixed id
            if ("Google Drive File Stream".equals(name)) {
                id = "Google Drive";
                idSource = "specialCaseGD";
                cloudService = CloudService.GOOGLE_DRIVE;
            } else if (!logicalDrive.isNetworkDrive() && (!logicalDrive.isRemovable() || logicalDrive.isFixedDisk())) {
                // 4 non-network drives use the volume serial number as the device id
                id = null;
                if (volumeInfo.serialNumber != 0) {
                    id = "ext:" + Integer.toHexString(volumeInfo.serialNumber);
                    idSource = "volumeSerial";
                }
            }

            // Tests the read-only bit of the file system flags; it later decides whether a
            // generated id may be written.
            boolean readOnly = (volumeInfo.flags & FileSystemFlag.FILE_READ_ONLY_VOLUME.value()) != 0;
            boolean supportedFs = isSupportedFileSystem(volumeInfo.fileSystemName);
            String remoteName = null;

            // 5 network drives derive their id from the UNC path or the remote name
            if (id == null && logicalDrive.isNetworkDrive()) {
                if (logicalDrive.isUnc()) {
                    remoteName = logicalDrive.getUncPath();
                    LOG.debug("Using UNC path as remote name {}", remoteName);
                    id = LineSeparators.toHex(LineSeparators.digest(remoteName));
                    idSource = "fromUncBasePath";
                } else {
                    // use the remote name (i.e. //host/share) as id seed
                    try {
                        // Asks for the connection of a mapped letter such as "Z:"; on failure the
                        // error is logged and id stays null, so the serial fallback can still
                        // apply.
                        remoteName = Winnetwk.getConnection(logicalDrive.getDriveLetter() + ":");
                        LOG.debug("Remote name for {}: {}", logicalDrive.getDriveLetter(), remoteName);
                        id = LineSeparators.toHex(LineSeparators.digest(remoteName));
                        idSource = "fromRemoteName";
                    } catch (Win32Exception ex) {
                        LOG.warn("Failed to get remote name for {}, error code:{}", logicalDrive.getDriveLetter(), ex.getErrorCode());
                    }
                }

                // fall back to the network drive serial number
                if (id == null && volumeInfo.serialNumber != 0) {
                    // The "net:" prefix keeps network serial ids apart from the "ext:" ids of
                    // local drives.
                    id = "net:" + Integer.toHexString(volumeInfo.serialNumber);
                    idSource = "volumeSerial";
                }
            }

            // 6 fall back to the id file stored on the drive
            if (id == null) {
                // Last persistent source: an id file on the drive itself.
                id = readId(idFile(path));
                if (id != null) {
                    idSource = "readLpUUID";
                }
            }

            // no survivable id: create a volatile one
            boolean idGenerated = id == null;
            if (idGenerated) {
                id = UUID.randomUUID().toString();
                idSource = "volatileGenerated";
            }
            // The display name always equals the name here.
            String displayName = name;
            if (idGenerated && !readOnly) {
                // only write mount point ID for read-write capable drives
                try {
                    writeId(path, id);
                    idGenerated = false;
                    idSource = "generatedAndWritten";
                } catch (IOException e) {
                    // A failed write keeps idGenerated true and the source "volatileGenerated", so
                    // the mount point is still created with a temporary id.
                    LOG.warn("Error writing generated UUID to " + path, e);
                }
            }

            LOG.info("Detected volume: Name={}, Path={}, ID={}, idSource={}, internalname={}, serial={}, remoteName={}", name, path, id, idSource, internalName, Integer.toHexString(volumeInfo.serialNumber), remoteName);

            return new WatchableMountPoint(eventBus, applicationContext, logicalDrive, name, path, id, displayName, cloudService, idGenerated, supportedFs);

        } catch (IOException ioException) {
            LOG.error("Failed to create mountPoint for {}", logicalDrive.getVolumeRoot(), ioException);
            return null;
        }
    }

    @Override
    public void addMountPoint(MountPoint assetProvider) {
        super.addMountPoint(assetProvider);
    }

    void addIfAbsent(MountPoint mountPoint) {
        // Checks membership in the base registry's set under its lock and leaves the registry
        // unchanged when the mount point is already present.
        synchronized (registeredMountPoints) {
            if (registeredMountPoints.contains(mountPoint)) {
                return;
            }
        }
        super.addMountPoint(mountPoint);
    }

    @Override
    protected boolean hasMountPoint(MountPoint mountPoint) {
        return super.hasMountPoint(mountPoint);
    }

    void removeDrive(LogicalDrive drive) {
        // The mount point is looked up before the drive leaves the list; the drive is disposed
        // only after removal so no other thread gets it from the list afterwards.
        WatchableMountPoint mountPoint = findMountPoint(drive);
        if (mountPoint != null) {
            hasMountPoint(mountPoint);
        }
        synchronized (drives) {
            drives.remove(drive);
        }
        drive.dispose();
    }

    @Override
    public void dispose() {
        // Disposal order: mount points first (stopping their watchers), then the drives, then the
        // message loop last; each mount point is cast to LifecycleService.
        List<MountPoint> list = getMountPoints();
        int count = list.size();
        LOG.debug("Disposing {} mount points...", count);
        // Lists every mount point before disposing any, so the log shows the full set even if a
        // disposal fails.
        for (int i = 0; i < count; i++) {
            LOG.debug("Registered mount point {}/{}: {}", i + 1, count, list.get(i));
        }
        for (int i = 0; i < count; i++) {
            LOG.debug("Disposing mount point {}/{}", i + 1, count);
            Disposer.dispose((LifecycleService) list.get(i));
        }
        LOG.debug("Disposing {} logical drives...", drives.size());
        snapshotDrives().forEach(Disposer::dispose);
        if (deviceMonitor != null) {
            LOG.debug("Disposing message loop...");
            Disposer.dispose(deviceMonitor);
        }
        LOG.debug("Dispose done");
    }

    /**
     * Returns the GUID text (null when the name has no braces) paired with the full volume name,
     * or null when the API returns 0; the native buffer is freed in finally on every path.
     */
    private static CacheRecord<String, String> getVolumeGuid(String volumeMountPoint){
        BytePointer volumeNamePtr = BytePointer.allocate(100L);

        try {

            int er = FileApi.GetVolumeNameForVolumeMountPoint(volumeMountPoint, volumeNamePtr, 50);
            if (er == 0) {
                LOG.warn("Could not get guid path for mountpoint {}, error code: {}", volumeMountPoint, er);
                return null;
            }

            String vid = volumeNamePtr.getString(50);

            Matcher matcher = VOLUME_GUID_PATTERN.matcher(vid);
            String guidValue = matcher.find() ? matcher.group(1) : null;
            return CacheRecord.of(guidValue, vid);
        } finally {
            STDLib.free(volumeNamePtr);
        }
    }

    /**
     * The four native allocations are freed in finally even if the call or a read throws; the
     * serial comes back as a signed int.
     */
    private static VolumeInfo readVolumeInfo(String volumeMountPoint) {
        BytePointer nameBufferPtr = BytePointer.allocate(500L);
        BytePointer fsNameBufferPtr = BytePointer.allocate(100L);
        IntPointer flagsPtr = IntPointer.allocate();
        IntPointer serialNumberPtr = IntPointer.allocate();

        try {
            FileApi.GetVolumeInformation(volumeMountPoint, nameBufferPtr, 250, serialNumberPtr, null, flagsPtr, fsNameBufferPtr, 50);

            return new VolumeInfo(nameBufferPtr.getString(250), fsNameBufferPtr.getString(50), flagsPtr.getValue(), serialNumberPtr.getValue());

        } finally {
            STDLib.free(nameBufferPtr);
            STDLib.free(fsNameBufferPtr);
            STDLib.free(flagsPtr);
            STDLib.free(serialNumberPtr);
        }
    }

}
