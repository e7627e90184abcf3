/*
 * Mount-point entry for a volume reached through the local file system, opened lazily by
 * resolveItem and probed for presence by exists.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.media.components.core.ApplicationContext;
import de.lanteno.media.components.mm.osx.MacVolumeFactory;
import de.lanteno.process.Platform;
import de.lanteno.storage.Volume;
import de.lanteno.h.filevolume.FileVolume;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

public class LocalVolumeItem extends MountPoint {
    protected LocalVolumeItem(
        String path,
        String volumeName,
        String rootName,
        String rootKey,
        String rootDisplayName,
        @Nullable CloudService cloudService,
        boolean readOnly,
        boolean offline,
        boolean mountPoint,
        boolean home,
        boolean system,
        @Nullable ApplicationContext applicationContext
    ) {
        super( path, volumeName, rootName, rootKey, rootDisplayName, cloudService, readOnly, offline, mountPoint, home, system, applicationContext );
    }

    @SneakyThrows
    @Override
    protected Volume resolveItem() {
        // @SneakyThrows lets the checked IOException from getCanonicalFile escape without a throws
        // clause.
        File localFile = new File( path ).getCanonicalFile();
        // macOS gets its own volume factory, and every other platform uses the generic file
        // volume; both are opened with the inherited volume name.
        if ( Platform.isMac() ) {
            return MacVolumeFactory.openNamedVolume( localFile, volumeName );
        }
        else {
            return FileVolume.openNamedVolume( localFile, volumeName );
        }
    }

    @Override
    public boolean exists() {
        // Checks the stored path as given, without canonicalizing it as resolveItem does.
        return Files.exists(Paths.get(path));
    }
}
