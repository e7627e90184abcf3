/*
 * Watches a mounted file volume's whole directory tree and turns file-system changes into
 * path-changed events on the event broker. start registers a recursive watch on the canonical root
 * and runs one daemon thread that maps each change to the directory whose listing changed,
 * relative to the root. As a FileHelper listener it tracks files this process has open for writing
 * under the root, and it drops events on those paths. stop shuts down the executor and closes the
 * watch service, which ends the blocking take in the thread.
 */
package de.lanteno.media.components.mm.volume;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import com.google.common.base.Preconditions;
import com.sun.nio.file.ExtendedWatchEventModifier;

import de.lanteno.base.TextUtils;
import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileVolume;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.debug.DebugMode;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointEvents;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.Normalizer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.event.Level;

class VolumeWatcher implements FileHelper.FileListener {
    private static final Logger log = DebugMode.getLogger(VolumeWatcher.class, Level.DEBUG);

    private final MountPoint mountPoint;
    private final EventBroker eventBus;

    private WatchService watchService;
    private Path rootPath;
    private ExecutorService executor;
    /**
     * Written by FileHelper callbacks on writer threads and read by the watch thread, so it is a
     * concurrent set; only OUT-mode paths under rootPath enter it.
     */
    private Set<Path> openFiles = new CopyOnWriteArraySet<>();
    /**
     * When true, changes under %SYSTEMROOT% are dropped, but only if that directory lies inside
     * the watched root.
     */
    private final boolean ignoreSystemDirs;

    VolumeWatcher(MountPoint mountPoint, EventBroker eventBus, boolean ignoreSystemDirs) {
        this.mountPoint = mountPoint;
        this.eventBus = eventBus;
        this.ignoreSystemDirs = ignoreSystemDirs;
    }

    @Override
    public void onOpen(FileHelper.FileListener.AccessMode mode, Path file) {
        // Path.startsWith compares whole name elements against the canonical root, so a file
        // opened through a different spelling of the same location is not tracked.
        if (mode == FileHelper.FileListener.AccessMode.OUT && file.startsWith(rootPath)) {
            openFiles.add(file);
            if (log.isDebugEnabled()) {
                log.debug("File opened, numOpenFiles: {}, path: {}", openFiles.size(), file);
            }
        }
    }

    @Override
    public void onClose(FileHelper.FileListener.AccessMode mode, Path file) {
        if (mode == FileHelper.FileListener.AccessMode.OUT && file.startsWith(rootPath)) {
            openFiles.remove(file);
            if (log.isDebugEnabled()) {
                log.debug("File closed, numOpenFiles: {}, path: {}", openFiles.size(), file);
            }
        }
    }

    public void start() throws IOException {
        log.debug("Starting fs watcher for {}", mountPoint);
        FileHelper.addListener(this);
        Volume root = mountPoint.getLocation();
        Preconditions.checkArgument(root instanceof FileVolume, "Not a FileVolume: " + root);
        // Canonicalising resolves "." and ".." and links, so event paths built from this root
        // share one form.
        this.rootPath = FileHelper.resourceToFile(root.getRoot()).getCanonicalFile().toPath();
        this.watchService = FileSystems.getDefault().newWatchService();
        WatchEvent.Kind[] events = new WatchEvent.Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY};
        // FILE_TREE is a JDK-specific modifier that also watches every subdirectory; event
        // contexts are then paths relative to the root, possibly several levels deep.
        rootPath.register(watchService,
                events,
                ExtendedWatchEventModifier.FILE_TREE);

        // A daemon thread does not keep the JVM alive if stop is never called.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Watcher [" + root.getName() + "]");
            t.setDaemon(true);
            return t;
        });

        Path systemRoot = Paths.get(System.getenv("SYSTEMROOT"));
        // Root C:\ with SYSTEMROOT C:\Windows gives true; root E:\ gives false, so no event is
        // ever filtered there.
        boolean rootContainsSystem = systemRoot.startsWith(rootPath);

        executor.execute(() -> {
            WatchKey key;
            try {
                while (true) {
                    try {
                        // Blocks until a key is signalled; closing the service in stop throws
                        // ClosedWatchServiceException here, which ends the thread.
                        key = watchService.take();
                    } catch (ClosedWatchServiceException | InterruptedException e) {
                        log.debug("Watcher for {} interrupted", mountPoint, e);
                        return;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind kind = event.kind();

                        // Thread.interrupted also clears the flag; an interrupt stops the thread
                        // between events without resetting the key.
                        if (Thread.interrupted()) {
                            return;
                        }

                        // OVERFLOW means events were lost and carries no path, so it is skipped
                        // rather than resolved.
                        if (kind == OVERFLOW) {
                            continue;
                        }

                        Path path = rootPath.resolve((Path) event.context());
                        if (ignoreSystemDirs && rootContainsSystem && path.startsWith(systemRoot)) {
                            // ignore changes below the Windows system directory
                            log.trace("Ignoring system dir path change at {}", path);
                            continue;
                        }

                        if (log.isTraceEnabled()) {
                            log.trace("Changed path {}, kind {}, count {}", path, kind, event.count());
                        }
                        if (openFiles.contains(path)) {
                            // ignore events caused by local write access
                            continue;
                        }

                        // && binds tighter than ||: a created or deleted entry, or a modified
                        // non-directory, changes its parent's listing, so the parent is reported,
                        // while a modified directory is reported itself. For example, creating
                        // E:\Media\a.mp4 reports E:\Media.
                        if (kind == ENTRY_DELETE || kind == ENTRY_CREATE || !Files.isDirectory(path) && kind == ENTRY_MODIFY) {
                            path = path.getParent();
                            log.trace("Affected parent path {}", path);
                        }

                        // NFC normalization makes decomposed names compare equal. Example: root
                        // "E:\" and path "E:\Media\Clips" give "Media\Clips". The root itself
                        // gives "", which maps to FsPath.ROOT.
                        String parentPath = TextUtils.removePrefix(
                                Normalizer.normalize(path.toString(), Normalizer.Form.NFC),
                                rootPath.toString());

                        log.trace("Translated to relative path {}", parentPath);
                        eventBus.publish(MountPointEvents.createPathChangedEvent(mountPoint,
                                parentPath.isEmpty() ? FsPath.ROOT : FsPath.of(parentPath),
                                false));
                    }

                    // reset returns false once the key is invalid, for example when the watched
                    // root disappears; the loop and the thread then end.
                    if (!key.reset()) {
                        break;
                    }
                }
            } finally {
                log.debug("Watch executor for {} finished", mountPoint);
            }
        });
    }

    /**
     * shutdown does not interrupt the running task; the loop ends only when close makes take
     * throw. Both steps tolerate a watcher that was never started.
     */
    public void stop() throws IOException {
        log.debug("Stopping watcher for {}...", mountPoint);
        if (executor != null) {
            executor.shutdown();
        }
        log.debug("Closing watcher...");
        if (watchService != null) {
            watchService.close();
        }
        log.debug("Removing listener...");
        FileHelper.removeListener(this);
        log.debug("Stopping watcher for {} done", mountPoint);
    }
}
