/*
 * Exposes a local directory as a content volume addressed by Path2. FileVolume converts between
 * java.io.File and Path2 (toResourcePath one way, getFile the other) and answers lookups through
 * getRoot(). The nested VolumeRoot is the StorageHandler that does the file-system work. It builds
 * a File under root for each Path2 and, for most operations, first checks by walking parent
 * directories that the file lies under root. Checked exceptions are rethrown undeclared through
 * sneakyThrow, not wrapped, and the static streamFactory, shared by every volume, is consulted
 * only when a readable channel is opened.
 */
package de.lanteno.file;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.collect.ArrayUtils;
import de.lanteno.base.Predicates2;
import de.lanteno.content.AlreadyExistsException;
import de.lanteno.content.ChannelDecorator;
import de.lanteno.content.CloseableIterable;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.impl.AbstractVolume;
import de.lanteno.content.impl.StorageHandler;
import de.lanteno.logging.ObjectLabels;

import jakarta.annotation.Nonnull;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Volume backed by java.nio File access
 */
public class FileVolume extends AbstractVolume {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final VolumeRoot baseDir;
    private final Path basePath;
    /**
     * Static, so one setting applies to every FileVolume; it stays null until setStreamFactory is
     * called.
     */
    private static Function<de.lanteno.content.Path2, ChannelDecorator> streamFactory;

    public static void setStreamFactory(Function<de.lanteno.content.Path2, ChannelDecorator> streamFactory) {
        FileVolume.streamFactory = streamFactory;
    }

    protected FileVolume(File baseDir) throws IOException {
        this(baseDir, true);
    }

    protected FileVolume(File baseDir, boolean canonicalize) throws IOException {
        // With canonicalize, only the VolumeRoot gets the canonical directory; basePath below is
        // built from the directory as passed.
        this(baseDir, new VolumeRoot(canonicalize ? baseDir.getCanonicalFile() : baseDir));
    }

    protected FileVolume(File baseDir, VolumeRoot baseDirHolder) {
        Preconditions.checkNotNull(baseDir, "baseDir must not be null");

        // Only an existing regular file is rejected; a directory that does not exist yet is
        // accepted.
        if (baseDir.isFile()) {
            throw new IllegalArgumentException(baseDir.getAbsolutePath() + " already exists as a file");
        }

        this.baseDir = baseDirHolder;
        this.basePath = baseDir.toPath();
    }

    public VolumeRoot getRoot2() {
        return baseDir;
    }

    public static FileVolume open(File dir) {
        return open(dir, null, false, true);
    }

    public static FileVolume open(File dir, boolean created) {
        return open(dir, null, created, true);
    }

    public static FileVolume open(File dir, boolean created, boolean canonicalize) {
        return open(dir, null, created, canonicalize);
    }

    public static FileVolume open(File dir, String volumeName) {
        return open(dir, volumeName, false, true);
    }

    public static FileVolume open(File dir, String volumeName, boolean created, boolean canonicalize) {
        try {
            FileVolume volume = new FileVolume(dir, canonicalize);

            // Without a volume name, the directory's last name element names the volume.
            volume.setName(volumeName == null ? dir.getName() : volumeName);
            volume.addMetaDataProvider(new FileHelper.FileMetadataFactory());
            return volume;
        }
        catch (Throwable t) {
            // IOException from canonicalizing reaches the caller as is, though open declares none.
            throw sneakyThrow(t);
        }
    }

    File getRootFile() {
        return baseDir.getRoot();
    }

    Folder lookupFolder(File dir) {
        return getRoot().getFolder(toResourcePath(dir));
    }

    Entry lookupItem(File item) {
        return getRoot().getEntry(toResourcePath(item));
    }

    FileObject lookupResource(File resource) {
        return getRoot().getResource(toResourcePath(resource));
    }

    private de.lanteno.content.Path2 toResourcePath(File file) {
        logger.trace("resolve {}", file);
        Path resolved;
        try {
            Path filePath = file.toPath();
            // Path.relativize throws IllegalArgumentException when the two paths cannot be
            // related, which the catch turns into null for the lookup methods.
            resolved = basePath.relativize(filePath);
        }
        catch (IllegalArgumentException e) {
            // resolved path is not within the base path
            return null;
        }
        if (resolved.getNameCount() == 0) {
            // file is the base path itself
            return Path2.ROOT;
        }
        else {
            // The separator is quoted because on Windows it is a backslash, a regex metacharacter.
            // Example: "a/b/c.txt" becomes the elements "a", "b", "c.txt".
            return Path2.of(resolved.toString().split(Pattern.quote(File.separator)));
        }
    }

    public File getFile(FileObject resource) {
        logger.trace("Getting file for {}", resource);
        Preconditions.checkNotNull(resource);
        // The resource's provider must be this volume itself, otherwise IllegalArgumentException.
        Preconditions.checkArgument(equals(resource.getProvider()), "resource " + resource + " does not belong to this volume " + this);
        String path = resource.getPath().toString();

        // "/" maps to the root; any other path string is resolved under the root. Example:
        // "/docs/x" gives root/docs/x, since File(parent, child) treats the child as relative.
        File ret = "/".equals(path) ? baseDir.getRoot() : new File(baseDir.getRoot(), path);
        return ret;
    }

    @Override
    public String toString() {
        return "[FileVolume(Basepath:" + baseDir.getRoot() + "]";
    }

    public FileStore getFileStore(FileObject item) {
        FileStore ret;
        try {
            ret = Files.getFileStore(FileHelper.resourceToFile(item).toPath());
        }
        catch (IOException e) {
            logger.error("Could not obtain file store for {}", ObjectLabels.label(item), e);
            // Returns null after logging when the file store cannot be read, so callers must
            // handle null.
            ret = null;
        }

        return ret;
    }

    @Override
    public StorageHandler getHandler() {
        // The VolumeRoot acts as the storage handler for this volume.
        return getRoot2();
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown as is. The
     * RuntimeException return type only lets callers write throw sneakyThrow(t); it never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static class VolumeRoot implements StorageHandler {

        private static final Logger log = LoggerFactory.getLogger(FileVolume.class);

        protected final File root;

        protected VolumeRoot(File baseDir) {
            this.root = baseDir;
        }

        public File getRoot() {
            return root;
        }

        /**
         * Walks up through getParentFile and compares each step with root by File.equals, which
         * compares path names as written, without canonicalizing. It reaches null, and returns
         * false, once no ancestor matched.
         */
        private boolean isInsideVolume(File f) {
            log.trace("isInsideVolume {}", f);

            if (f == null) {
                return false;
            }
            if (f.equals(root)) {
                return true;
            }
            else {
                return isInsideVolume(f.getParentFile());
            }
        }

        protected void checkInsideVolume(File folder) {
            if (!isInsideVolume(folder)) {
                throw new IllegalArgumentException(folder.getAbsolutePath() + " is outside volume with root at " + root.getAbsolutePath());
            }
        }

        @Override
        public void createFolder(de.lanteno.content.Path2 path2) {
            try {
                log.trace("Creating folder {}", path2);
                // Path2.ROOT maps to the root directory itself, which normally exists already and
                // so raises AlreadyExistsException.
                File folder = Path2.ROOT.equals(path2) ? root : new File(root, path2.toString());
                checkInsideVolume(folder);
                if (folder.exists()) {
                    // %S prints the path in upper case.
                    throw new AlreadyExistsException(String.format("Folder '%S' already exists", path2));
                }

                // mkdirs returns false when the parents already exist, so a false result is only
                // logged, not treated as an error.
                if (!folder.getParentFile().mkdirs()) {
                    log.debug("Creating parent dirs for [{}] failed, they may have already existed", folder.getParentFile());
                }
                // mkdir fails, for example, when a parent could not be created or access is
                // denied; that failure becomes an IOException.
                if (!folder.mkdir()) {
                    throw new IOException("Could not create folder " + path2);
                }
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void createItem(de.lanteno.content.Path2 path2) {
            try {
                log.trace("Creating item {}", path2);
                File folder = new File(root, path2.toString());
                checkInsideVolume(folder);
                if (folder.exists()) {
                    throw new AlreadyExistsException(String.format("Item '%S' already exists", path2));
                }
                if (!folder.getParentFile().mkdirs()) {
                    log.debug("Creating parent dirs for [{}] failed, they may have already existed", folder.getParentFile());
                }

                // createNewFile returns false if the file appeared after the existence check; that
                // case becomes an IOException too.
                if (!folder.createNewFile()) {
                    throw new IOException(String.format("'%s' already exists", path2));
                }
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void deleteItem(de.lanteno.content.Path2 path2) {
            try {
                log.trace("Deleting item {}", path2);
                File item = new File(root, path2.toString());

                checkInsideVolume(item);
                // File.delete removes a file or an empty directory and returns false otherwise;
                // false becomes an IOException.
                if (!item.delete()) {
                    throw new IOException("item could not be deleted " + path2);
                }
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean moveToTrash(de.lanteno.content.Path2 path2) {
            File item = new File(root, path2.toString());
            checkInsideVolume(item);
            // Desktop.getDesktop throws HeadlessException in a headless environment, and
            // moveToTrash throws UnsupportedOperationException where the platform lacks a trash.
            return Desktop.getDesktop().moveToTrash(item);
        }

        @Override
        public void move(de.lanteno.content.Path2 path2, FileObject destLed, FileObject.CopyOption... options) {
            try {
                log.trace("Moving resource {} -> {}", path2, destLed);
                // Moving onto itself, same root and same Path2, does nothing.
                if (isSameLocation(path2, destLed)) {
                    return;
                }
                // Only destinations on another FileVolume are accepted, because the target File is
                // built from that volume's root.
                if (!(destLed.getProvider() instanceof FileVolume)) {
                    throw new IOException(path2 + " cannot be moved to " + destLed.getPath());
                }

                FileVolume volume = (FileVolume) destLed.getProvider();
                File src = new File(root, path2.toString());
                if (!src.exists()) {
                    throw new IOException("Cannot move non-existing file '" + src.getAbsolutePath() + "'");
                }

                File dest = new File(volume.getRoot2().getRoot(), destLed.getPath().toString());

                // The destination's parent is created first when it is not a regular file.
                if (!destLed.getParent().isRegularFile()) {
                    destLed.getParent().mkdirs();
                }

                List<FileObject.CopyOption> o = Arrays.asList(options);

                if (dest.exists()) {
                    if (!o.contains(FileObject.CopyOption.REPLACE_EXISTING)) {
                        throw new IOException("cannot move '" + src.getAbsolutePath() + "' over existing file '" + dest.getAbsolutePath() + "'");
                    }
                    else {
                        // When both paths name the same file by different spellings, the target is
                        // not deleted, so the source is not lost before the rename.
                        if (!src.getCanonicalPath().equals(dest.getCanonicalPath())) {
                            if (!dest.delete()) {
                                // A failed delete is only logged; renameTo below then usually
                                // fails and raises an IOException.
                                log.warn("Failed to delete target file before move operation: [{}]", dest);
                            }
                        }
                    }
                }

                if (o.contains(FileObject.CopyOption.ATOMIC_MOVE)) {
                    // ATOMIC_MOVE only adds a warning; the move is still a plain File.renameTo.
                    log.warn("moving '" + src.getAbsolutePath() + "' to '" + dest.getAbsolutePath() + "' might not be atomic");
                }
                if (!src.renameTo(dest)) {
                    throw new IOException(src.getAbsolutePath() + " cannot be moved to " + destLed.getPath());
                }
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void deleteFolder(de.lanteno.content.Path2 path2) {
            try {
                log.trace("Deleting folder {}", path2);
                File toDelete = new File(root, path2.toString());
                // File.delete only removes an empty directory; any other case becomes an
                // IOException.
                if (!toDelete.delete()) {
                    throw new IOException("folder could not be deleted " + path2);
                }
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean exists(de.lanteno.content.Path2 path2) {
            log.trace("Checking existence of {}", path2);
            File item = new File(root, path2.toString());
            // Each query from here on checks containment first, so a path outside the root throws
            // IllegalArgumentException instead of returning false.
            checkInsideVolume(item);
            return item.exists();
        }

        @Override
        public boolean isHidden(de.lanteno.content.Path2 path2) {
            log.trace("Checking hidden status of {}", path2);
            File item = new File(root, path2.toString());
            checkInsideVolume(item);
            return item.isHidden();
        }

        @Override
        public boolean canRead(de.lanteno.content.Path2 path2) {
            log.trace("Checking readability of {}", path2);
            File item = new File(root, path2.toString());
            checkInsideVolume(item);
            return item.canRead();
        }

        @Override
        public boolean canWrite(de.lanteno.content.Path2 path2) {
            log.trace("Checking writability of {}", path2);
            File item = new File(root, path2.toString());
            checkInsideVolume(item);
            // Writability comes from FileHelper.isWritable, not from File.canWrite.
            return FileHelper.isWritable(item);
        }

        @Override
        public InputStream getInputStream(de.lanteno.content.Path2 path2) {
            try {
                log.trace("Getting input stream for {}", path2);
                File file = new File(root, path2.toString());
                checkInsideVolume(file);
                return new FileInputStream(file);
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public OutputStream getOutputStream(de.lanteno.content.Path2 path2, OutputSink.OpenOption... options) {
            log.trace("Getting output stream for {}", path2);
            File file = new File(root, path2.toString());
            checkInsideVolume(file);

            if (log.isDebugEnabled()) {
                log.debug("getting output stream for " + file + ", " + Arrays.asList(options));
            }

            return FileHelper.toContent(file).openStream(options);
        }

        @Override
        public ReadableByteChannel getReadableChannel(de.lanteno.content.Path2 path2) {
            log.trace("Getting input channel for {}", path2);
            File file = new File(root, path2.toString());
            checkInsideVolume(file);
            // The shared streamFactory, when set, builds a ChannelDecorator for this path;
            // otherwise null is passed.
            return FileHelper.toContent(file, streamFactory != null ? streamFactory.apply(path2) : null).openReadableChannel();
        }

        @Override
        public WritableByteChannel getWritableChannel(de.lanteno.content.Path2 path2, OutputSink.OpenOption... options) {
            log.trace("Getting output channel for {}", path2);
            File file = new File(root, path2.toString());
            checkInsideVolume(file);

            return FileHelper.toContent(file).openChannel(options);
        }

        @Override
        public boolean isDirectory(de.lanteno.content.Path2 path2) {
            log.trace("Checking isFolder for {}", path2);
            File dir = new File(root, path2.toString());
            checkInsideVolume(dir);
            return dir.isDirectory();
        }

        @Override
        public boolean isFile(de.lanteno.content.Path2 path2) {
            log.trace("Checking isItem for {}", path2);
            File file = new File(root, path2.toString());
            checkInsideVolume(file);
            return file.isFile();
        }

        @Override
        public CloseableIterable<de.lanteno.content.Path2> list(de.lanteno.content.Path2 path2) {
            try {
                File dir = new File(root, path2.toString());
                checkInsideVolume(dir);

                DirectoryStream<Path> stream;

                try {
                    stream = Files.newDirectoryStream(dir.toPath());
                }
                catch (AccessDeniedException e) {
                    log.debug("list() call failed, reason: '{}', path: '{}'", e.getClass().getSimpleName(), ObjectLabels.label((Object) dir.toPath()));
                    return () -> Collections.emptyIterator();
                }
                catch (FileSystemException e) {
                    log.warn("list() call failed, reason: '{}', path: '{}'", e.getClass().getSimpleName(), ObjectLabels.label((Object) dir.toPath()));
                    // e.g. invalid filesystem links
                    return () -> Collections.emptyIterator();
                }

                // A lazy view: each entry becomes a Path2 only while iterating. Example: root
                // /data and entry /data/a/b give "/a/b", the leading separators are stripped, and
                // it splits into "a", "b".
                Iterable<de.lanteno.content.Path2> paths = Iterables.transform(stream, path1 -> {
                    if (path1 == null) {
                        return null;
                    }
                    String abs = path1.toAbsolutePath().toString();
                    String sub = root.getAbsolutePath();
                    String[] resource = abs.substring(sub.length()).replaceAll("^" + Pattern.quote(File.separator) + "+", "").split(Pattern.quote(File.separator));
                    return de.lanteno.content.Path2.resolve(Path2.ROOT, resource);
                });

                // A DirectoryStream allows only one iterator, so iterator() works once. Callers
                // must close the iterable to release the stream.
                return new CloseableIterable<de.lanteno.content.Path2>() {

                    @Override
                    public @Nonnull Iterator<de.lanteno.content.Path2> iterator() {
                        return paths.iterator();
                    }

                    @Override
                    public void close() {
                        try {
                            stream.close();
                        }
                        catch (Throwable t) {
                            throw sneakyThrow(t);
                        }
                    }
                };
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public URI toUri(de.lanteno.content.Path2 path2) {
            log.trace("Getting URI for {}", path2);
            File dir = new File(root, path2.toString());
            checkInsideVolume(dir);
            // File.toURI adds a trailing slash when the file is an existing directory.
            return dir.toURI();
        }

        @Override
        public URL toUrl(de.lanteno.content.Path2 path2, String... fallbackUrlTypes) {
            log.trace("Getting URL for {}", path2);
            File dir = new File(root, path2.toString());
            checkInsideVolume(dir);
            // A file URL is returned when no URL types are given or any of them equals "file",
            // ignoring case. Otherwise null is returned. Example: "http" gives null, while "HTTP",
            // "File" gives a URL.
            if (fallbackUrlTypes.length != 0 && !ArrayUtils.anyMatch(fallbackUrlTypes, Predicates2.equalsIgnoreCase("file"))) {
                return null;
            }
            try {
                return dir.toURI().toURL();
            }
            catch (MalformedURLException e) {
                throw new IllegalStateException("invalid file URI", e);
            }
        }

        @Override
        public boolean isSameLocation(de.lanteno.content.Path2 path2, FileObject target) {
            boolean b;
            if (target.getProvider() instanceof FileVolume) {
                FileVolume volume = (FileVolume) target.getProvider();
                // True only for a FileVolume target whose root File equals this root and whose
                // Path2 equals path2.
                b = volume.getRoot2().getRoot().equals(getRoot()) && path2.equals(target.getPath());
            }
            else {
                b = false;
            }
            return b;
        }

        /**
         * Same undeclared rethrow as FileVolume.sneakyThrow, for this class's handler methods.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
