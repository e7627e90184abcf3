/*
 * Represents a registered macOS volume that can be ejected and that reports changes under its root
 * through a file system event watcher. onMount starts a watcher on the canonical root location and
 * publishes each changed path, relative to that root, as a state event; releaseResources stops the
 * watcher. getStatus carries out the unmount and eject itself: it stops the watcher first, asks
 * the shared workspace to unmount and eject, and starts watching again if that fails.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.base.TextUtils;
import de.lanteno.datastore.DataStore;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.index.LocalFileItem;
import de.lanteno.media.components.index.MountPoint.MountPointStatus;
import de.lanteno.media.components.index.MountPointEvents;
import de.lanteno.media.components.index.ProviderType;
import de.lanteno.media.components.index.VolumeService;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.text.Normalizer;

import org.slf4j.LoggerFactory;

public class EjectableVolume extends LocalFileItem {

    private final EventBroker eventSink;
    private final DataStore configuration;
    /**
     * Null when no watcher runs; onMount requires null and releaseResources resets it to null.
     */
    private FsEventWatcher fileWatcher;

    EjectableVolume(EventBroker eventSink, ConfigLoader configLoader, String internalName, String name, String path,
        String uuid, String mediaUUID, @Nullable ProviderType provider, boolean ejectable, boolean mounted,
        boolean network, boolean volatil, boolean supportedFileSystem) {

        super(internalName, name, path, uuid, mediaUUID, provider, true, ejectable,
            mounted, network, volatil, supportedFileSystem, configLoader);

        this.eventSink = eventSink;
        this.configuration = configLoader.getConfig();
    }

    @Override
    public MountPointStatus getStatus() {

        // A volume that is not ejectable reports NOT_SUPPORTED without touching the watcher.
        if (!isEjectable())
            return MountPointStatus.NOT_SUPPORTED;

        // Stopped before ejecting; if the eject fails, onMount creates a new watcher, which only
        // works because this sets fileWatcher to null.
        releaseResources();

        // Collects the Objective-C objects created during the call and is drained on every return
        // path.
        NSAutoreleasePool localPool = NSAutoreleasePool.create();

        try {
            NSWorkSpace workSpace = NSWorkSpace.sharedWorkspace();
            NSError.Ref byReference = NSError.byReference();
            workSpace.unmountAndEjectDeviceAtURL_Error(this.getPath(), byReference);

            NSError error = byReference.nsError();
            if (error != null) {
                onMount();

                // Error code -47 is returned as DEVICE_BUSY without logging; any other error is
                // logged and returned as ERROR.
                if (-47L == error.code()) {
                    return MountPointStatus.DEVICE_BUSY;
                }

                LoggerFactory.getLogger(getClass().getName())
                    .error("Unable to eject device: " + NSString.valueOf(error.localizedDescription()));

                return MountPointStatus.ERROR;
            } else {
                return MountPointStatus.OK;
            }
        } finally {
            localPool.drain();
        }
    }

    @Override
    public void onMount() {
        // Watching can be switched off for this volume or globally by the system property; then no
        // watcher is created.
        if (!this.shouldUseFileWatchers()) {
            log.info("File system watcher disabled for {}, file system watching globally suppressed: {}", this,
                Boolean.getBoolean("mountpoint.disableFileWatchers"));
            return;
        }

        // A second onMount without releaseResources in between throws IllegalStateException.
        Preconditions.checkState(this.fileWatcher == null, "Watcher already registered");

        Volume volume = this.getRoot();

        // Only file-based volumes get a watcher.
        if ( volume instanceof FileVolume) {
            String target;
            try {
                target = FileHelper.toResource(volume.getLocation() ).getCanonicalPath();
            } catch (IOException e) {
                log.error("unable to register FSWatcher", e);
                return;
            }
            String finalTarget = target;

            fileWatcher = new FsEventWatcher(false, true, false, target);

            fileWatcher.addListener((path, recursive) -> {
                if (path == null) {
                    // events without a path are ignored
                    return;
                }

                // Event paths are NFC-normalized before the root prefix is cut off; an event for
                // the root itself leaves an empty remainder and maps to Path2.ROOT.
                String canonicalPath = Normalizer.normalize( path, Normalizer.Form.NFC );
                String removePrefix = TextUtils.removePrefix(canonicalPath, finalTarget);

                Path2 changedItemId = removePrefix.isEmpty() ? Path2.ROOT : Path2.of( removePrefix );

                if(log.isTraceEnabled()) log.trace(VolumeService.INDEX_CONTROL_FLOW_MARKER, "watcher for {} received path changed event for '{}', recurse={}",
                    getPath(), changedItemId, recursive);

                eventSink.publish(MountPointEvents.createStateEvent(EjectableVolume.this, changedItemId, recursive));
            });

            fileWatcher.schedule();
            fileWatcher.start();
        }
    }

    @Override
    public synchronized void releaseResources() {

        if ( fileWatcher != null) {

            fileWatcher.stop();
            fileWatcher.release();
            fileWatcher = null;
        }
    }
}
