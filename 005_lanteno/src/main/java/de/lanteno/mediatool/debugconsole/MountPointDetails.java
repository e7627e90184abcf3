/*
 * Holds the mount point shown by a mount point status tab and reads a mount point's Windows volume
 * name through native calls.
 */
package de.lanteno.mediatool.debugconsole;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.process.Platform;

import javax.inject.Inject;

/**
 * Injected with one mount point and exposes it to the status panel.
 */
public class MountPointDetails {
    private final MountPoint mountPoint;

    @Inject
    public MountPointDetails(MountPoint mountPoint) {
        this.mountPoint = mountPoint;
    }

    MountPoint getMountPoint() {
        return mountPoint;
    }

    /**
     * Returns null off Windows and when the native call returns 0. Otherwise it reads the UTF-16
     * name from the buffer.
     */
    static String getWindowsVolumeName(String driveRoot) {
        if (!Platform.isWindows()) {
            return null;
        }

        // 100 bytes hold the 50 UTF-16 units passed below as the buffer length: 50 times 2 bytes.
        BytePointer name = BytePointer.allocate(100L);
        try {
            return FileApi.GetVolumeNameForVolumeMountPoint(driveRoot, name, 50) == 0 ? null : name.readUtf16(50);
        } finally {
            // Freed in finally, so the native buffer is released even if the call or the read
            // throws.
            STDLib.free(name);
        }
    }
}
