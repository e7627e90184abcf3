/*
 * Declares how mount points are looked up and maintained: resolving a File, Volume, RegularFile,
 * Folder or IoSource to its MountPoint or MountPointPath, mapping a MountPointPath back to a File
 * and to a RegularFile library, listing the known mount points, and refreshing, adding or removing
 * them.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

import java.io.File;
import java.util.List;

/**
 * Manager for different mount points.
 */
public interface DeviceManager {
    public static final String createUuidProperty = "pluggableDevices.createUUID";

    MountPoint getMountPointForFile(File file);

    MountPoint getMountPointForLocation(Volume location);

    MountPoint getMountPointForVolume(RegularFile volume);

    MountPointPath getDeviceForFile(File file);

    MountPointPath getDeviceForEntry(Folder entry);

    MountPointPath getDeviceForDescriptor(IoSource descriptor);

    File getDevicePath(MountPointPath device);

    RegularFile getLibraryForDevice(MountPointPath device);

    List<MountPoint> getMountPoints();

    void refresh();

    void addMountPoint(MountPoint point);

    void removeMountPoint(MountPoint point);
}
