/*
 * Keeps a registry of Windows volumes for drive letters and UNC share roots; each is backed by a
 * cached LogicalDrive and exposed as a WatchedVolume mount point. execute starts a device-change
 * message loop unless that is disabled, then registers a mount point for each existing drive
 * letter from FileApi.getLibraryPrefix. UNC shares are added lazily when a URI under them is
 * requested and UNC support is permitted. createMountPoint reads volume information through native
 * calls, picks a volume id from a fixed order of sources, and writes a generated id back when the
 * volume allows it. dispose tears down mount points, then drives, then the loop.
 */
package de.lanteno.media.components.mm.volume;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.Disposable;
import de.lanteno.base.Disposer;
import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.base.ThrowingAction;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.debug.DebugMode;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.WindowMessageLoop;
import de.lanteno.jni.win32.Winnetwk;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.index.AbstractVolumeRegistry;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointFeature;
import de.lanteno.media.components.index.ProviderType;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class VolumeManager extends AbstractVolumeRegistry implements Disposable, ThrowingAction {

    private static final Logger LOGGER = DebugMode.getLogger(VolumeManager.class, Level.DEBUG);

    /**
     * Takes the text between braces; for example, a volume path containing {ab12-cd34} gives
     * ab12-cd34.
     */
    private static final Pattern VOLUME_GUID_PATTERN = Pattern.compile("\\{([a-zA-Z0-9-]+)}");
    private final PermissionChecker permissionChecker;
    /**
     * When true no message loop is created and drives are built with a null loop; the injected
     * constructor always sets it to false.
     */
    private final boolean noMessageLoop;
    private WindowMessageLoop messageLoop;
    /**
     * Cache with one drive per letter or UNC root; every access synchronizes on the list itself.
     */
    private final List<LogicalDrive> logicalDrives = new ArrayList<>();

    private static final String EXFAT_NAME = "exFAT";

    @Inject
    public VolumeManager(final ConfigLoader configLoader, final EventBroker eventBroker, LockFactoryRegistry lockFactoryRegistry, final PermissionChecker permissionChecker) {
        super(configLoader, eventBroker, lockFactoryRegistry);
        this.permissionChecker = permissionChecker;
        this.noMessageLoop = false;
    }

    public VolumeManager(final ConfigLoader configLoader, final EventBroker eventBroker, LockFactoryRegistry lockFactoryRegistry, final PermissionChecker permissionChecker, final boolean noMessageLoop) {
        super(configLoader, eventBroker, lockFactoryRegistry);
        this.permissionChecker = permissionChecker;
        this.noMessageLoop = noMessageLoop;
    }

    /**
     * start the loop for device update events and ensure that basic mount points are present
     */
    @Override
    @PostConstruct
    public void execute() {
        if (!noMessageLoop) {
            // Must run before the drive loop below, because getOrCreateDrive requires the loop
            // unless noMessageLoop is set.
            this.messageLoop = new WindowMessageLoop("DeviceChangeLoop",
                    new WindowMessageHandler(this), Winuser.WindowMessage.WM_DEVICECHANGE);
            this.messageLoop.start();
        }
        // A LogicalDrive is cached for every letter, but only drives that exist now get a mount
        // point.
        for (Character c : FileApi.getLibraryPrefix()) {
            LogicalDrive drive = this.getOrCreateDrive(c);
            if (drive.exists()) {
                WatchedVolume mountPoint = this.createMountPoint(drive);
                if (mountPoint != null) {
                    addMountPoint(mountPoint);
                }
            }
        }
    }

    /**
     * Casts every registered mount point to WatchedVolume, so it assumes only WatchedVolume
     * instances are registered.
     */
    private List<WatchedVolume> getWatchedVolumes() {
        return super.getMountPoints().stream().map(mp -> (WatchedVolume) mp).collect(Collectors.toList());
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it without holding the lock.
     */
    List<LogicalDrive> getLogicalDrives() {
        synchronized (logicalDrives) {
            return new ArrayList<>(logicalDrives);
        }
    }

    /**
     * Handles only URIs whose path reduces to a share root through toUncShareRoot; other paths
     * return empty. When the share is unreachable, its LogicalDrive still stays cached.
     */
    @Override
    protected Optional<MountPoint> lazyCreateMountPoint(URI uri) {
        // lazy creation of a mountpoint
        if (permissionChecker.hasPermission(MountPointFeature.UNC_SUPPORT)) {
            final String uncPath = this.toUncShareRoot(uri.getPath());
            if (uncPath != null) {
                LogicalDrive logicalDrive = this.getOrCreateDriveByPath(uncPath);
                if (logicalDrive.exists()) {
                    WatchedVolume newMountPoint = createMountPoint(logicalDrive);
                    if (newMountPoint == null) {
                        return Optional.empty();
                    }
                    LOGGER.info("Lazily created mountPoint [{}] and drive [{}] for URI: [{}]",
                            newMountPoint.getLabel(), logicalDrive.getWindowsPath(), uri);
                    addMountPoint(newMountPoint);
                    return Optional.of(newMountPoint);
                } else {
                    LOGGER.warn("UNC path {} is not available, cannot create mount point", logicalDrive.getWindowsPath());
                }
            }
        }
        return Optional.empty();
    }

    @Override
    protected boolean isSupportedFileSystem(String name) {
        // Every file system except exFAT, compared case-insensitively, counts as supported; a null
        // name counts as supported too.
        return !EXFAT_NAME.equalsIgnoreCase(name);
    }

    @Override
    protected File normalizeMountPath(File mountPath) {
        if (toUncShareRoot(mountPath.getPath()) != null) {
            // UNC paths are only normalized, not resolved to a canonical path
            return mountPath.toPath().normalize().toFile();
        } else {
            return super.normalizeMountPath(mountPath);
        }
    }

    LogicalDrive getOrCreateDrive(final Character driveLetter) {
        // Precondition: execute has already created the loop, or the loop is disabled; otherwise
        // IllegalStateException.
        Preconditions.checkState(this.noMessageLoop || this.messageLoop != null);
        synchronized (this.logicalDrives) {
            // The search and the add happen under one lock, so two threads asking for the same
            // letter get the same instance.
            for (final LogicalDrive drive : this.logicalDrives) {
                if (driveLetter == drive.getDriveLetter()) {
                    return drive;
                }
            }
            final LogicalDrive newDrive = new LogicalDrive(this.messageLoop, driveLetter.charValue());
            this.logicalDrives.add(newDrive);
            return newDrive;
        }
    }

    /**
     * Drives are matched on the exact path string, so callers pass the form made by toUncShareRoot
     * to keep one drive per share.
     */
    private LogicalDrive getOrCreateDriveByPath(String uncPath) {
        Preconditions.checkState(this.noMessageLoop || this.messageLoop != null);
        synchronized (this.logicalDrives) {
            for (final LogicalDrive drive : this.logicalDrives) {
                if (uncPath.equals(drive.getPath())) {
                    return drive;
                }
            }
            final LogicalDrive newDrive = new LogicalDrive(this.messageLoop, uncPath);
            this.logicalDrives.add(newDrive);
            return newDrive;
        }
    }

    /**
     * The getOrCreateDrive argument is evaluated in every case; it returns the cached drive for a
     * known letter, so the result is always the cached drive or a newly cached one, never null.
     */
    LogicalDrive resolveDrive(final Character driveLetter) {
        return getLogicalDrives().stream().filter(drive -> drive.getDriveLetter() == driveLetter.charValue())
                .findFirst().orElse(this.getOrCreateDrive(driveLetter));
    }

    /**
     * The result keeps the order of the given letters.
     */
    List<LogicalDrive> resolveDrives(final List<Character> driveLetters) {
        return driveLetters.stream()
                .map(this::resolveDrive)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Unlike resolveDrive, this never creates a drive and returns null for an unknown letter.
     */
    LogicalDrive findDrive(final Character driveLetter) {
        return getLogicalDrives().stream().filter(drive -> drive.getDriveLetter() == driveLetter.charValue())
                .findFirst().orElse(null);
    }

    /**
     * Leaves out drives for which createMountPoint returns null, such as a missing drive or a
     * failed volume query.
     */
    List<WatchedVolume> createMountPoints(final List<LogicalDrive> drives) {
        return drives.stream()
                .map(this::createMountPoint)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    List<WatchedVolume> findMountPoints(final List<LogicalDrive> drives) {
        return drives.stream()
                .map(this::findMountPoint)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Matches by LogicalDrive.equals and returns null when no registered mount point uses that
     * drive.
     */
    WatchedVolume findMountPoint(final LogicalDrive logicalDrive) {
        return getWatchedVolumes().stream().filter((mountPoint) -> (mountPoint).getLogicalDrive().equals(logicalDrive))
                .findFirst().orElse(null);
    }

    /**
     * Returns the already-registered mount point for the drive without re-reading volume info;
     * otherwise it builds a new one but does not register it, which is left to the caller.
     */
    WatchedVolume createMountPoint(final LogicalDrive logicalDrive) {
        // check for existing
        WatchedVolume mountPoint = findMountPoint(logicalDrive);
        if (mountPoint != null) {
            return mountPoint;
        }

        // not existing, create one for the logical drive
        if (!logicalDrive.exists()) {
            return null;
        }

        try {
            String uuidSource = null;
            ProviderType pt = null;
            final String windowsDriveLabel = logicalDrive.getWindowsPath();
            // Null when the native volume query fails, in which case no mount point is built.
            final VolumeInfo volumeInfo = getVolumeInformation(windowsDriveLabel);
            if (volumeInfo == null) {
                return null;
            }
            // A missing or empty volume label falls back to the Windows path of the drive.
            final String volumeName = !Strings.isNullOrEmpty(volumeInfo.volumeName) ? volumeInfo.volumeName : windowsDriveLabel;
            final String normalizedMPath = logicalDrive.getNormalizedPath();

            // UNC shares skip the GUID query; for local volumes, first is the GUID text and second
            // the full volume path returned.
            final Pair<String, String> guid = logicalDrive.isUnc() ? null : getVolumeGuid(windowsDriveLabel);
            String uuid = guid != null ? guid.first : null;
            String internalName = guid != null ? guid.second : null;
            // Id sources are tried in this order, with later ones overriding: the volume GUID; the
            // lp file for remote drives or in development mode; the Google Drive case, or for
            // removable and non-fixed local drives the serial; a hash of the remote name; the
            // network serial; the lp file; and last a random UUID.
            if (uuid != null) {
                uuidSource = "volumeUUID";
            }
            /* JELLYFISH */
            if (logicalDrive.isRemote() || Boolean.getBoolean("de.lanteno.developmentMode")) {
                // The Jellyfish id is the lp file at the mount path, as the macOS registry reads it.
                final String lpUuid = readUuid(new File(normalizedMPath));
                if (lpUuid != null) {
                    uuid = lpUuid;
                    uuidSource = "readJellyfishLpUUID";
                    pt = ProviderType.JELLYFISH;
                }
            }
            /* GOOGLE */
            if ("Google Drive File Stream".equals(volumeName)) {
                // A volume with exactly this label gets the fixed id and provider type, overriding
                // a GUID or lp id.
                uuid = "Google Drive";
                uuidSource = "specialCaseGD";
                pt = ProviderType.GOOGLE_DRIVE;
            } else if (!logicalDrive.isRemote() && (!logicalDrive.isFixed() || logicalDrive.isRemovable())) {
                // For removable or non-fixed local drives the GUID is dropped and only a nonzero
                // serial is kept, as "ext:" plus hex; for example, serial 0x1A2B gives ext:1a2b. A
                // zero serial leaves uuid null for the later steps.
                uuid = null;
                if (volumeInfo.serialNumber != 0) {
                    uuid = "ext:" + Integer.toHexString(volumeInfo.serialNumber);
                    uuidSource = "volumeSerial";
                }
            }

            // The read-only flag bit of the volume decides whether a generated id may be written
            // to it below.
            final boolean writeProtected = (volumeInfo.flags & FileApi.FileSystemFlag.FILE_READ_ONLY_VOLUME.value()) != 0;
            final boolean supportedFilesystem = isSupportedFileSystem(volumeInfo.fileSystemName);
            // need remote name for md5 identifier --> depending,
            // we use it only, if here is no other way
            String remoteName = null;
            // Remote-name hashing runs only for remote drives that have no id yet.
            if ((uuid == null) && logicalDrive.isRemote()) {
                if (logicalDrive.isUnc()) {
                    remoteName = logicalDrive.getPath();
                    LOGGER.debug("Using UNC path as remote name {}", remoteName);
                    // The id is the hex of the MD5 of the hex MD5 of the share root path, so a
                    // given share root always gives the same id.
                    uuid = TextUtils.toHex(TextUtils.md5(TextUtils.toHex(TextUtils.md5(remoteName))));
                    uuidSource = "fromUncBasePath";
                } else {
                    try {
                        // Asks for the network name behind the letter plus a colon, such as Z:; a
                        // WNetException is only logged and leaves uuid null, so the serial
                        // fallback below applies.
                        remoteName = Winnetwk.findFrameworkExecutable(logicalDrive.getDriveLetter() + ":");
                        LOGGER.debug("Remote name for {}: {}", logicalDrive.getDriveLetter(), remoteName);
                        uuid = TextUtils.toHex(TextUtils.md5(TextUtils.toHex(TextUtils.md5(remoteName))));
                        uuidSource = "fromRemoteName";
                    } catch (final Winnetwk.WNetException wne) {
                        LOGGER.warn("Failed to get remote name for {}, error code:{}",
                                logicalDrive.getDriveLetter(), wne.getErrorCode());
                    }
                }

                if (uuid == null) {
                    if (volumeInfo.serialNumber != 0) {
                        // Integer.toHexString treats the int as unsigned, so a negative serial
                        // still gives at most 8 hex digits with no minus sign.
                        uuid = "net:" + Integer.toHexString(volumeInfo
                                .serialNumber);
                        uuidSource = "volumeSerial";
                    }
                }
            }
            // Last persistent source: an lp id file that already exists on the volume.
            if (uuid == null) {
                // no uuid for relevant devices
                // --> look for existing lp
                uuid = readUuid(new File(normalizedMPath));
                if (uuid != null) {
                    uuidSource = "readLpUUID";
                }
            }
            // generate a volatile uuid
            boolean volatileUUID = uuid == null;
            // Reached only when every earlier source failed; the new id is volatile unless it can
            // be written below.
            if (volatileUUID) {
                uuid = java.util.UUID.randomUUID().toString();
                uuidSource = "volatileGenerated";
            }
            String name = volumeName;
            // Only a generated id is written, and only to volumes not flagged read-only; if
            // writeUuid throws, volatileUUID stays true.
            if (volatileUUID && !writeProtected) {
                try {
                    writeUuid(normalizedMPath, uuid);
                    volatileUUID = false;
                    uuidSource = "generatedAndWritten";
                } catch (final UncheckedIOException e) {
                    LOGGER.warn("Error writing generated UUID to " + normalizedMPath, e);
                }
            }
            LOGGER.info("Detected volume: Name={}, Path={}, ID={}, idSource={}, internalname={}, serial={}, remoteName={}",
                    volumeName, normalizedMPath, uuid,
                    uuidSource, internalName, Integer.toHexString(volumeInfo.serialNumber),
                    remoteName);
            // Both the label argument and the name argument get volumeName here.
            mountPoint = new WatchedVolume(eventBroker, configLoader, logicalDrive,
                    volumeName, normalizedMPath, uuid, name, pt, volatileUUID, supportedFilesystem);

            return mountPoint;
        } catch (final UncheckedIOException e) {
            LOGGER.error("Failed to create mountPoint for {}", logicalDrive.getWindowsPath(), e);
        }
        return null;
    }

    @Override
    public void addMountPoint(final MountPoint mountPoint) {
        super.addMountPoint(mountPoint);
    }

    /**
     * Skips the add when an equal mount point is already registered, checking under the
     * mountPoints monitor.
     */
    void addMountPointIfAbsent(final MountPoint mountPoint) {
        synchronized (mountPoints) {
            if (mountPoints.contains(mountPoint)) {
                return;
            }
        }
        super.addMountPoint(mountPoint);
    }

    @Override
    protected boolean removeMountPoint(final MountPoint mountPoint) {
        return super.removeMountPoint(mountPoint);
    }

    /**
     * Unregisters the drive's mount point if it has one, then removes the drive from the cache and
     * disposes it, so the mount point goes away before its drive is disposed.
     */
    void removeLogicalDrive(LogicalDrive logicalDrive) {
        WatchedVolume watchedVolume = findMountPoint(logicalDrive);
        if (watchedVolume != null) {
            removeMountPoint(watchedVolume);
        }
        synchronized (logicalDrives) {
            logicalDrives.remove(logicalDrive);
        }
        logicalDrive.dispose();
    }

    @Override
    public void dispose() {
        // Mount points are disposed first, then drives, then the message loop; each mount point is
        // cast to Disposable for this.
        List<MountPoint> registeredMountPoints = this.getMountPoints();
        int mountPointCount = registeredMountPoints.size();
        LOGGER.debug("Disposing {} mount points...", mountPointCount);
        for (int i = 0; i < mountPointCount; ++i) {
            LOGGER.debug("Registered mount point {}/{}: {}", (i + 1), mountPointCount, registeredMountPoints.get(i));
        }
        for (int i = 0; i < mountPointCount; ++i) {
            LOGGER.debug("Disposing mount point {}/{}", (i + 1), mountPointCount);
            Disposer.disposeQuietly((Disposable) registeredMountPoints.get(i));
        }
        LOGGER.debug("Disposing {} logical drives...", logicalDrives.size());
        // Disposes a copy of the drive list; the cached list itself is not cleared.
        this.getLogicalDrives().forEach(Disposer::disposeQuietly);
        if (this.messageLoop != null) {
            LOGGER.debug("Disposing message loop...");
            Disposer.disposeQuietly(this.messageLoop);
        }
        LOGGER.debug("Dispose done");
    }

    /**
     * Reduces a UNC path to its server and share. For example, \\srv\share\dir\f becomes
     * //srv/share/dir/f, which splits into "", "", srv, share, dir, f and gives //srv/share/.
     * //srv has only three parts and gives null.
     */
    private static String toUncShareRoot(String uncTestPath) {
        if (uncTestPath == null) {
            return null;
        }
        String normalized = uncTestPath.replace('\\', '/');
        if (!normalized.startsWith("//")) {
            return null;
        }
        String[] parts = normalized.split("/");
        if (parts.length >= 4) {
            return "//" + parts[2] + "/" + parts[3] + "/";
        } else {
            return null;
        }
    }

    private static Pair<String, String> getVolumeGuid(final String windowsDriveLabel) {
        // The 100 bytes hold the 50 UTF-16 characters passed as the buffer length.
        final BytePointer guidMountPoint = BytePointer.allocate(100L);
        try {
            final int guidStatus = FileApi.GetVolumeNameForVolumeMountPoint(windowsDriveLabel,
                    guidMountPoint, 50);
            // A zero return means failure and gives null.
            if (guidStatus == 0) {
                LOGGER.warn("Could not get guid path for mountpoint {}, error code: {}",
                        windowsDriveLabel, guidStatus);
                return null;
            }
            final String pathString = guidMountPoint.readUtf16(50);
            Matcher m = VOLUME_GUID_PATTERN.matcher(pathString);
            // With no braces in the path, first is null but the full path is still returned as
            // second.
            return Pair.of(m.find() ? m.group(1) : null, pathString);
        } finally {
            STDLib.release(guidMountPoint);
        }
    }

    private static VolumeInfo getVolumeInformation(final String windowsDriveLabel) {
        // Each buffer is sized in bytes at twice the character count passed to the call: 250
        // characters for the name and 50 for the file system name.
        final BytePointer volumeNameBuf = BytePointer.allocate(500L);
        final BytePointer fileSystemNameBuff = BytePointer.allocate(100L);
        final IntPointer flags = IntPointer.allocate();
        final IntPointer serialNumber = IntPointer.allocate();
        try {
            // A return of 0 means failure; no volume info is then available.
            if (FileApi.GetVolumeInformation(windowsDriveLabel,
                    volumeNameBuf, 250,
                    // volume serial number:
                    serialNumber,
                    null, /* maximum filename length, not used */
                    // file system flags:
                    flags,
                    // should be fat32, ntfs, ...:
                    fileSystemNameBuff, 50) == 0) {
                return null;
            }
            return new VolumeInfo(volumeNameBuf.readUtf16(250),
                    fileSystemNameBuff.readUtf16(50),
                    flags.getInt(), serialNumber.getInt());
        } finally {
            // The native buffers are released on every path, the failure return included.
            STDLib.release(volumeNameBuf);
            STDLib.release(fileSystemNameBuff);
            STDLib.release(flags);
            STDLib.release(serialNumber);
        }
    }

    /**
     * Holds the results of one volume query; createMountPoint treats a serialNumber of 0 as no
     * serial.
     */
    private static class VolumeInfo {
        final String volumeName;
        final String fileSystemName;
        final int flags;
        final int serialNumber;

        VolumeInfo(String volumeName, String fileSystemName,
                   int flags, int serialNumber) {
            this.volumeName = volumeName;
            this.fileSystemName = fileSystemName;
            this.flags = flags;
            this.serialNumber = serialNumber;
        }
    }
}
