/*
 * Watches a mount point's directory tree and posts a path-changed event on the event bus for each
 * create, delete or modify, except for files that this process currently has open for writing.
 * start subscribes to FileUtils stream notifications, resolves the canonical base directory of the
 * mount point's FileVolume, registers it recursively with a WatchService and runs the event loop
 * on one daemon thread. stop ends that loop by closing the service, and it unsubscribes. Stream
 * callbacks on caller threads write the openFiles set while the watcher thread reads it, hence the
 * concurrent set. start must run before stop, since stop uses the executor and service that start
 * creates.
 */
package de.lanteno.media.components.mm.devices;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import com.google.common.base.Preconditions;
import com.sun.nio.file.ExtendedWatchEventModifier;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.file.FileStreamListener;
import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;
import de.lanteno.file.StreamDirection;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointEvents;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.Normalizer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileSystemWatcher implements FileStreamListener {

    private static final Logger log = LoggerFactory.getLogger(FileSystemWatcher.class);

    private final MountPoint volume;
    private final EventBus eventSink;

    private WatchService watchService;
    private Path root;

    private ExecutorService executor;

    /**
     * Holds the paths of output streams currently open under root; events for them are skipped so
     * that a write in progress is not reported.
     */
    private Set<Path> openFiles = new CopyOnWriteArraySet<>();


    FileSystemWatcher(MountPoint volume, EventBus eventSink) {
        this.volume = volume;
        this.eventSink = eventSink;
    }

    @Override
    public void onStreamOpen(StreamDirection streamDirection, Path path) {

        // Only output streams under root are tracked, because reads never change the tree.
        if (streamDirection == StreamDirection.OUT && path.startsWith(root)) {
            openFiles.add(path);
            if (log.isDebugEnabled()) {
                log.debug("File opened, numOpenFiles: {}, path: {}", openFiles.size(), path);
            }
        }
    }

    @Override
    public void onStreamClose(StreamDirection streamDirection, Path path) {

        if (streamDirection == StreamDirection.OUT && path.startsWith(root)) {
            openFiles.remove(path);
            if (log.isDebugEnabled()) {
                log.debug("File closed, numOpenFiles: {}, path: {}", openFiles.size(), path);
            }
        }
    }

    public void start() throws IOException {

        log.debug("Starting fs watcher for {}", volume);

        FileUtils.addStreamListener(this);

        Volume location = volume.getLocation();
        watchService = null;
        try {
            Preconditions.checkArgument(location instanceof FileVolume, "Not a FileVolume: " + location);

            root = ((FileVolume) location).getBaseDir().getCanonicalFile().toPath();
            watchService = FileSystems.getDefault().newWatchService();

            WatchEvent.Kind<?>[] eventKinds = new WatchEvent.Kind<?>[] {
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY
            };

            // FILE_TREE makes the single registration cover all subdirectories, so every event
            // context is relative to root.
            root.register(watchService, eventKinds, ExtendedWatchEventModifier.FILE_TREE);
        } catch (IOException | RuntimeException e) {
            FileUtils.removeStreamListener(this);
            if (watchService != null) {
                try {
                    watchService.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }

        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Watcher [" + location.getName() + "]");
            // The thread is a daemon, so a running watcher does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

        executor.execute(() -> {
            while (true) {
                WatchKey watchKey;
                try {
                    // Blocks until changes arrive; closing the service in stop makes take throw,
                    // which ends the loop.
                    watchKey = watchService.take();
                } catch (ClosedWatchServiceException | InterruptedException e) {
                    // Stop watching fs
                    break;
                }

                for (WatchEvent<?> event : watchKey.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // An interrupt ends the thread at once, without resetting the key.
                    if (Thread.interrupted()) {
                        return;
                    }

                    // OVERFLOW has no path context to resolve, so it is skipped.
                    if (kind == OVERFLOW) {
                        continue;
                    }

                    Path path = root.resolve((Path) event.context());
                    if (log.isDebugEnabled()) {
                        log.debug("Changed path {}, kind {}, count {}", path, kind, event.count());
                    }

                    if (openFiles.contains(path)) {
                        // ignore open files
                        continue;
                    }

                    // Creating or deleting an entry, or modifying a file, changes the listing of
                    // its parent, so the parent is reported: creating root\Music\a.mp3 reports
                    // root\Music. Modifying a directory reports the directory itself.
                    if (kind == ENTRY_DELETE || kind == ENTRY_CREATE
                        || (!Files.isDirectory(path) && kind == ENTRY_MODIFY)) {
                        path = path.getParent();
                        log.debug("Affected parent path {}", path);
                    }

                    // NFC normalization makes composed and decomposed spellings of the same name
                    // produce the same string.
                    String canonicalPath = Normalizer.normalize(path.toString(), Normalizer.Form.NFC);
                    String rel = LineSeparators.relativize(canonicalPath, root.toString());
                    log.trace("Translated to relative path {}", rel);
                    // An empty relative path means the change is at the root itself, as when an
                    // entry directly under root is created.
                    eventSink.post(MountPointEvents
                                           .createPathChangedEvent(volume,
                                                                   rel.isEmpty() ? FsPath.ROOT : FsPath.of(rel),
                                                                   false));
                }
                // reset re-arms the key for further events; false means the key is no longer
                // valid, for example because the watched directory became inaccessible, and the
                // loop ends.
                if (!watchKey.reset()) {
                    // watch key is no longer valid
                    break;
                }
            }
        });
    }

    public void stop() throws IOException {

        // shutdown only stops new tasks; closing the service afterwards is what stops the running
        // loop.
        executor.shutdown();
        watchService.close();

        FileUtils.removeStreamListener(this);
    }
}
