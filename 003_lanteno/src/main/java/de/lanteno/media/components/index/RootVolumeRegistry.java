/*
 * Registers each file-system root that File.listRoots reports as a mount point. It runs when the
 * container calls the PostConstruct method, and again whenever it is invoked as a ThrowingAction.
 * Each root becomes a LocalFileItem built from its canonical path and a hash of that path. accepts
 * admits every root path.
 */
package de.lanteno.media.components.index;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;

import de.lanteno.base.TextUtils;
import de.lanteno.base.ThrowingAction;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.media.components.config.ConfigLoader;

public class RootVolumeRegistry extends AbstractVolumeRegistry implements ThrowingAction {

    @Inject
    public RootVolumeRegistry(ConfigLoader configLoader, EventBroker eventBroker, LockFactoryRegistry lockFactoryRegistry) {
        super(configLoader, eventBroker, lockFactoryRegistry);
    }

    @Override
    @PostConstruct
    public void execute() throws IOException {
        for (File root : File.listRoots()) {
            // getCanonicalPath can throw IOException, which ends the loop and leaves any later
            // roots unregistered.
            final String rootPath = root.getCanonicalPath();
            // Applies TextUtils.md5 and then toHex twice in a row to the canonical path.
            String rootPathHash = TextUtils.toHex(TextUtils.md5(TextUtils.toHex(TextUtils.md5(rootPath))));
            LocalFileItem rootFileItem = new LocalFileItem(
                    rootPath, root.toPath().getRoot().toString(), rootPath, rootPathHash, root.toPath().getRoot().toString(),
                    null, true, false, false, false, false, true, configLoader
            );
            addMountPoint(rootFileItem);
        }
    }

    @Override
    protected boolean accepts(String rootPath) {
        return true;
    }

}
