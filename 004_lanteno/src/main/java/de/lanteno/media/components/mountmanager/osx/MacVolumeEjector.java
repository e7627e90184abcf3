/*
 * Models a macOS native volume that can be ejected through NSWorkspace and reports file changes
 * under its root as events. Ejecting stops the watcher first and restarts it when the eject fails,
 * so a volume that stays mounted is still watched. startWatcher works only for local file trees.
 * It resolves the canonical root, then subscribes a listener that turns each native path into a
 * path relative to that root and posts a PathChangedEvent on the event bus.
 */
package de.lanteno.media.components.mountmanager.osx;

import com.google.common.base.Preconditions;

import de.lanteno.app.events.EventBus;
import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.base.LineSeparators;
import de.lanteno.vfs.FileTree;
import de.lanteno.vfs.ResourcePath;
import de.lanteno.vfs.file.LocalFileTree;
import de.lanteno.media.components.context.ComponentBuilder;
import de.lanteno.media.components.mm.EjectResult;
import de.lanteno.media.components.mm.NativeVolume;
import de.lanteno.media.components.mm.PathChangedEvent;
import de.lanteno.media.components.mm.VolumeService;

import java.io.IOException;
import java.text.Normalizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacVolumeEjector extends NativeVolume {


    /**
     * The event bus that receives the PathChangedEvent posts.
     */
    private final EventBus connectionProvider;
    private final PreferenceStore fileSystemProvider;
    /**
     * Non-null only while a watcher runs; startWatcher requires it to be null, and stopWatcher
     * resets it.
     */
    private FSWatcher watcher;

    MacVolumeEjector(EventBus connectionProvider, ComponentBuilder builder, String name, String fileSystem, String nativeFilesystem, String volumeId, String rootPath, boolean local, boolean network, boolean removable, boolean readOnly, boolean ejectable, boolean usingGuidVolumeId) {
        super(name, fileSystem, nativeFilesystem, volumeId, rootPath, local, network, removable, readOnly, ejectable, usingGuidVolumeId, builder);
        this.connectionProvider = connectionProvider;
        this.fileSystemProvider = builder.getPreferenceStore();
    }

    @Override
    public EjectResult eject() {
        // A non-ejectable volume returns before the watcher is touched.
        if (!isEjectable()) {
            return EjectResult.NOT_SUPPORTED;
        }
        stopWatcher();
        NSAutoreleasePool pool = NSAutoreleasePool.create();
        try {
            NSWorkSpace workSpace = NSWorkSpace.sharedWorkspace();
            NSError.Ref ref = NSError.byReference();
            workSpace.unmountAndEjectDeviceAtURL_Error(getUrl(), ref);
            NSError error = ref.nsError();
            if (error != null) {
                startWatcher();
                // This one error code is reported as busy; every other error is logged with its
                // localized description and reported as ERROR.
                if (-47 == error.code()) {
                    return EjectResult.DEVICE_BUSY;
                } else {
                    Logger log = LoggerFactory.getLogger(getClass().getName());
                    log.error("Unable to eject device: " + NSString.valueOf(error.localizedDescription()));
                    return EjectResult.ERROR;
                }
            } else {
                return EjectResult.OK;
            }
        } finally {
            // Drained on every return, including the error paths.
            pool.drain();
        }
    }

    @Override
    public void startWatcher() {
        // When watching is disabled this returns before the state check, so repeated calls don't
        // throw.
        if (!isWatcherEnabled()) {
            log.info("File system watcher disabled for {}", this);
            return;
        }
        // A second start without stopWatcher in between throws IllegalStateException.
        Preconditions.checkState(watcher == null, "Watcher already registered");
        FileTree target = getFileTree();
        // Any other tree type gets no watcher, and so no change events.
        if (target instanceof LocalFileTree) {
            String rootPath;
            try {
                // Incoming paths are made relative to the canonical root; if it can't be resolved,
                // no watcher is registered.
                rootPath = ((LocalFileTree) target).getRoot().getCanonicalPath();
            } catch (IOException e) {
                log.error("unable to register FSWatcher", e);
                return;
            }
            final String root = rootPath;
            watcher = new FSWatcher(false, true, false, rootPath);
            watcher.addListener((path, recursive) -> {
                if (path == null) {
                    return;
                }
                // Paths are normalized to NFC first, so the composed and decomposed forms of the
                // same accented name compare equal; an empty relative path maps to
                // ResourcePath.ROOT.
                path = LineSeparators.relativize(Normalizer.normalize(path, Normalizer.Form.NFC), root);
                ResourcePath w = path.isEmpty() ? ResourcePath.ROOT : ResourcePath.of(path);
                if (log.isDebugEnabled()) {
                    log.debug(VolumeService.FS_WATCHER_MARKER, "watcher for {} received path changed event for '{}', recurse={}", getUrl(), w, recursive);
                }
                // The event carries this volume, so receivers can tell which volume changed.
                connectionProvider.post(PathChangedEvent.of(MacVolumeEjector.this, w, recursive));
            });
            // The stream is scheduled before it is started.
            watcher.schedule();
            watcher.start();
        }
    }

    @Override
    public synchronized void stopWatcher() {
        if (watcher != null) {
            watcher.stop();
            watcher.release();
            watcher = null;
        }
    }
}
