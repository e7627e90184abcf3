/*
 * Registers one LocalMountPoint for each file system root once the container has built the object,
 * with an id derived from the root's canonical path. Every root is marked connected and none as
 * internal, network, removable, read-only or home. acceptsMountPath accepts any path.
 */
package de.lanteno.media.components.index;

import static de.lanteno.base.LineSeparators.hash;

import de.lanteno.base.ThrowingTask;
import de.lanteno.e.LockFactory;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.config.CustomConfigLoader;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Registers a local mount point for each of <code>File.listRoots()</code>.
 */
public class RootsIndexer extends MountPointRegistry implements ThrowingTask {

    @Inject
    public RootsIndexer(CustomConfigLoader configLoader, EventBus eventBus, LockFactory lockFactory) {
        super(configLoader, eventBus, lockFactory);
    }

    @Override
    @PostConstruct
    public void run() throws IOException {

        // @PostConstruct runs this once after injection; a root whose canonical path cannot be
        // resolved throws IOException and stops the loop.
        for (File root : File.listRoots()) {
            String path = root.getCanonicalPath();
            // The id is hash applied twice to the canonical path, and the path itself is also
            // passed as the key part.
            String ID = hash(hash(path));
            // Name and display name are both the root's string form, such as C:\ on Windows or /
            // elsewhere.
            registerMountPoint(new LocalMountPoint(path, root.toPath().getRoot().toString(), path, ID, root.toPath().getRoot().toString(), false, false, false, false, false, true));
        }

    }

    @Override
    protected boolean acceptsMountPath(String path) {
        return true;
    }
}
