/*
 * Holds a mount point for the details panel. lookupVolumeName gets a volume name for a mount-point
 * path through a native Windows call. It returns null on other platforms and whenever the call
 * reports failure.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.process.Platform;

import javax.inject.Inject;

public class VolumeNameResolver {

    private final MountPoint volumeSource;

    @Inject
    public VolumeNameResolver(MountPoint volumeSource) {
        this.volumeSource = volumeSource;
    }

    MountPoint getVolumeSource() {
        return volumeSource;
    }

    static String lookupVolumeName(String volumePath) {
        if (!Platform.isWindows()) {
            return null;
        }
        // 100 bytes hold 50 wide characters
        BytePointer volumeName = BytePointer.allocate(100L);
        try {
            int result = FileApi.GetVolumeNameForVolumeMountPoint(volumePath, volumeName, 50);
            // A result of 0 means the call failed, so null is returned. Otherwise up to 50 UTF-16
            // characters are read from the buffer.
            return result == 0? null: volumeName.readUtf16(50);
        } finally {
            // Freed in finally, so the native buffer is released even if the call or the read
            // throws.
            STDLib.free(volumeName);
        }
    }
}
