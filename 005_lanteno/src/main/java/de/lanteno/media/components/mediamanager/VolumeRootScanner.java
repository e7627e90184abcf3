/*
 * Registers one local volume item for each file system root reported by the JVM, running once
 * after injection via @PostConstruct.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.base.Startable;
import de.lanteno.base.LineSeparators;
import de.lanteno.events.bus.EventBus;
import de.lanteno.media.components.core.ApplicationContext;
import de.lanteno.settings.Settings;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class VolumeRootScanner extends MountPointRegistry implements Startable {

    @Inject
    public VolumeRootScanner( ApplicationContext applicationContext, EventBus eventBus, Settings settings ) {
        super( applicationContext, eventBus, settings );
    }

    @Override
    @PostConstruct
    public void scanVolumes() throws IOException {
        for ( File localFSRoot : File.listRoots() ) {
            // An IOException from canonicalization leaves the method, so roots after the failing
            // one are not registered.
            String path = localFSRoot.getCanonicalPath();

            String key = LineSeparators.encode(LineSeparators.encode( path ) );
            // Each root is registered as a system volume that is writable, online, not a separate
            // mount point and not the home folder. The root string from toPath() serves as both
            // volume name and display name, while the canonical path is the root name.
            addMountPoint(
                new LocalVolumeItem(
                    path,
                    localFSRoot.toPath().getRoot().toString(), // volumeName
                    path, // rootName
                    key, // rootKey
                    localFSRoot.toPath().getRoot().toString(), // rootDisplayName
                    null,   // cloudService
                    false,  // readOnly
                    false,  // offline
                    false,  // mountPoint
                    false,  // home
                    true,   // system
                    applicationContext
                )
            );
        }
    }

    @Override
    protected boolean accepts( String path ) {
        return true;
    }

}
