/*
 * Carries out volume operations on a local directory tree. Each call turns its FsPath into a
 * java.io.File below root, and usually runs the containment check before touching the disk. Create
 * and delete operations turn a false result from java.io.File into an IOException that Lombok
 * rethrows unchecked. Stream and channel creation is delegated to FileResources, and reads can
 * also receive a ChannelFactory from the resolver held statically in FileVolume. Listings keep a
 * DirectoryStream open until the returned iterable is closed. Moves only work between FileVolume
 * targets and use File.renameTo.
 */
package de.lanteno.h.filevolume;

import com.google.common.collect.Iterables;

import de.lanteno.base.StringUtil;
import de.lanteno.logging.LogFormat;
import de.lanteno.resource.AccessOption;
import de.lanteno.resource.AlreadyExistsException;
import de.lanteno.resource.CloseableIterable;
import de.lanteno.resource.CopyOption;
import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.volume.VolumeOperations;
import de.lanteno.util.ArrayUtil;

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
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VolumeOperations backed by a local directory. Each FsPath is resolved under root, and most
 * operations check that the result lies inside root before use.
 */
public class FileVolumeImpl implements VolumeOperations {

    /**
     * Logs under FileVolume's name, so messages from both classes share one logger category.
     */
    private static final Logger log = LoggerFactory.getLogger(FileVolume.class);

    protected final File root;

    protected FileVolumeImpl(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    /**
     * Returns true, if the given file is relative to this volumes root
     * directory.
     *
     * @param file file or directory
     * @return true if given file is in this volumes file system
     */
    private boolean isInsideVolume(File file) {
        log.trace("isInsideVolume {}", file);
        // Walks up through getParentFile until it either reaches a File equal to root or runs out
        // of parents. The comparison is File.equals on path names, with no canonicalization: new
        // File(root, "a/b") succeeds after two steps up.
        if (file == null) {
            return false;
        } else if (file.equals(root)) {
            return true;
        }
        return isInsideVolume(file.getParentFile());
    }

    protected void checkInsideVolume(File file) {
        if (!isInsideVolume(file)) {
            throw new IllegalArgumentException(file.getAbsolutePath() +
                    " is outside volume with root at " + root.getAbsolutePath());
        }
    }

    @Override
    @SneakyThrows
    public void createDirectory(FsPath path) {
        log.trace("Creating folder {}", path);

        // FsPath.ROOT maps to root itself; every other path becomes a child File of root.
        File file = FsPath.ROOT.equals(path) ? root : new File(root, path.toString());
        checkInsideVolume(file);
        // The root directory usually exists already, so calling this with ROOT on an existing
        // volume ends here with AlreadyExistsException.
        if (file.exists()) {
            throw new AlreadyExistsException(String.format("Folder '%S' already exists", path));
        }

        // mkdirs returns false when the parents already exist, which is the normal case, so it is
        // only logged. Any real failure surfaces at the mkdir call below.
        if (!file.getParentFile().mkdirs()) {
            log.debug("Creating parent dirs for [{}] failed, they may have already existed", file.getParentFile());
        }

        // mkdir fails if the directory appeared after the existence check or could not be created;
        // either way an IOException is thrown.
        if (!file.mkdir()) {
            throw new IOException("Could not create folder " + path);
        }

    }

    @Override
    @SneakyThrows
    public void createItem(FsPath path) {
        log.trace("Creating item {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        if (file.exists()) {
            throw new AlreadyExistsException(String.format("Item '%S' already exists", path));
        }

        if (!file.getParentFile().mkdirs()) {
            log.debug("Creating parent dirs for [{}] failed, they may have already existed", file.getParentFile());
        }

        // createNewFile returns false when the file appeared after the exists() check above, so
        // that race is also reported as already existing.
        if (!file.createNewFile()) {
            throw new IOException(String.format("'%s' already exists", path));
        }
    }

    @Override
    @SneakyThrows
    public void deleteItem(FsPath path) {
        log.trace("Deleting item {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        // File.delete reports failure only by returning false, which is turned into an IOException
        // here.
        if (!file.delete()) {
            throw new IOException("item could not be deleted " + path);
        }
    }

    @Override
    public boolean moveToTrash(FsPath path) {
        File file = new File(root, path.toString());
        // The absolute form is checked here, so a relative root would fail this containment test
        // even though the other methods accept the same path.
        checkInsideVolume(file.getAbsoluteFile());
        // Needs a desktop environment that supports the trash action; the boolean result comes
        // from Desktop unchanged.
        return Desktop.getDesktop().moveToTrash(file);
    }

    @Override
    @SneakyThrows
    public void moveTo(FsPath path, FsNode object, CopyOption... options) {
        log.trace("Moving resource {} -> {}", path, object);

        // Moving a node onto itself is a no-op, and this check runs before any filesystem access.
        if (isSameResource(path, object)) {
            // is the same resource already in place
            return;
        }

        // A target on a volume of another kind is rejected before the source is even checked.
        if (!(object.getVolume() instanceof FileVolume)) {
            // only moves between file volumes are supported
            throw new IOException(path + " cannot be moved to " + object.getPath());
        }

        FileVolume targetVolume = (FileVolume) object.getVolume();

        File source = new File(root, path.toString());
        if (!source.exists()) {
            throw new IOException("Cannot move non-existing file '" + source.getAbsolutePath() + "'");
        }

        // The target is resolved under the target volume's root, so moves across two different
        // FileVolumes work as long as renameTo can handle them.
        File target = new File(targetVolume.getBase().getRoot(), object.getPath().toString());

        // The target's parent node is created through the node API before renaming, because
        // renameTo needs an existing parent directory.
        if (!object.getDirectory().exists()) {
            object.getDirectory().create();
        }

        List<CopyOption> optionList = Arrays.asList(options);

        // An existing target blocks the move unless REPLACE_EXISTING is given; in that case it is
        // deleted first, because renameTo may not overwrite on every platform.
        if (target.exists()) {
            if (!optionList.contains(CopyOption.REPLACE_EXISTING)) {
                throw new IOException("cannot move '" + source.getAbsolutePath() + "' over existing file '" + target.getAbsolutePath() + "'");
            } else {
                // make sure the target does not exist when using REPLACE_EXISTING,
                // unless source and target are the same file
                if (!source.getCanonicalPath().equals(target.getCanonicalPath())) {
                    if (!target.delete()) {
                        // A failed delete only logs a warning; the renameTo below then usually
                        // fails and throws.
                        log.warn("Failed to delete target file before move operation: [{}]", target);
                    }
                }
            }
        }

        // ATOMIC_MOVE is accepted but not enforced, since renameTo gives no atomicity guarantee,
        // so only a warning is logged.
        if (optionList.contains(CopyOption.ATOMIC_MOVE)) {
            log.warn("moving '" + source.getAbsolutePath() + "' to '" + target.getAbsolutePath() + "' might not be atomic");
        }

        // renameTo reports failure by returning false, which is turned into an IOException here.
        if (!source.renameTo(target)) {
            throw new IOException(source.getAbsolutePath() + " cannot be moved to " + object.getPath());
        }
    }

    @Override
    @SneakyThrows
    public void deleteDirectory(FsPath path) {
        log.trace("Deleting folder {}", path);

        File file = new File(root, path.toString());
        // File.delete removes only empty directories, so a folder that still has entries makes
        // this throw.
        if (!file.delete()) {
            throw new IOException("folder could not be deleted " + path);
        }

    }

    @Override
    public boolean exists(FsPath path) {
        log.trace("Checking existence of {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        return file.exists();
    }

    @Override
    public boolean isHidden(FsPath path) {
        log.trace("Checking hidden status of {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        return file.isHidden();
    }

    @Override
    public boolean isReadable(FsPath path) {
        log.trace("Checking readability of {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        return file.canRead();
    }

    @Override
    public boolean isWritable(FsPath path) {
        log.trace("Checking writability of {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        // Whether the file is writable is decided by FileResources rather than by File.canWrite.
        return FileResources.isWritable(file);
    }

    @Override
    @SneakyThrows
    public InputStream openInputStream(FsPath path) {
        log.trace("Getting input stream for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream(FsPath path, AccessOption... options) {
        log.trace("Getting output stream for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);
        if (log.isDebugEnabled()) {
            log.debug("getting output stream for " + file + ", " + Arrays.asList(options));
        }
        // AccessOptions are passed to the FileResources write target unchanged.
        return FileResources.writeTarget(file).outputStream(options);
    }

    @Override
    public ReadableByteChannel openReadChannel(FsPath path) {
        log.trace("Getting input channel for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);

        // The ChannelFactory comes from the static resolver keyed by the volume path, not the
        // File; null is passed when no resolver is set.
        var entry = FileResources.open(
                file,
                FileVolume.resourceResolver != null ? FileVolume.resourceResolver.apply(path) : null);

        return entry.inputChannel();
    }

    @Override
    public WritableByteChannel openWriteChannel(FsPath path, AccessOption... options) {
        log.trace("Getting output channel for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);

        return FileResources.writeTarget(file).outputChannel(options);

    }

    @Override
    public boolean isDirectory(FsPath path) {

        log.trace("Checking isFolder for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);

        return file.isDirectory();
    }

    @Override
    public boolean isFile(FsPath path) {

        log.trace("Checking isItem for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);

        return file.isFile();
    }

    @Override
    @SneakyThrows
    public CloseableIterable<FsPath> listChildren(FsPath path) {
        File dir = new File(root, path.toString());
        checkInsideVolume(dir);

        DirectoryStream<java.nio.file.Path> stream;
        try {
            // The stream holds an OS directory handle until the returned listing is closed.
            stream = Files.newDirectoryStream(dir.toPath());
        } catch (AccessDeniedException e) {
            // no access to this path, nothing to list
            log.debug("list() call failed, reason: '{}', path: '{}'", e.getClass().getSimpleName(), LogFormat.describe((Object) dir.toPath()));
            // An unreadable directory yields an empty listing instead of an exception, and close
            // on it has no stream to release. AccessDeniedException is caught first because it is
            // a subclass of FileSystemException.
            return Collections::emptyIterator;
        } catch (FileSystemException e) {
            log.warn("list() call failed, reason: '{}', path: '{}'", e.getClass().getSimpleName(), LogFormat.describe((Object) dir.toPath()));
            // Other filesystem errors, such as a missing directory, also give an empty listing but
            // are logged at warn level.
            return Collections::emptyIterator;
        }

        // Guava's transform is lazy, so each entry is mapped only while the iterator runs. Because
        // a DirectoryStream allows only one iterator, the listing can be iterated just once.
        Iterable<FsPath> transform = Iterables.transform(
                stream,
                path1 -> {
                    if (path1 == null) {
                        return null;
                    }
                    java.nio.file.Path absolute = path1.toAbsolutePath();
                    String path2 = absolute.toString();
                    // Assumes the entry's absolute path begins with root's absolute path. With
                    // root /data, /data/docs/a.txt becomes "/docs/a.txt".
                    String substring = path2.substring(root.getAbsolutePath().length());
                    // Leading separators are stripped, giving "docs/a.txt", so splitting produces
                    // no empty first element and the result is FsPath ROOT/docs/a.txt.
                    substring = substring.replaceAll("^" + Pattern.quote(File.separator) + "+", "");
                    String[] path3 = substring.split(Pattern.quote(File.separator));
                    return FsPath.resolve(FsPath.ROOT, path3);
                });

        // The caller must close the returned listing to release the stream.
        return new DirectoryListing(this, stream, transform);
    }

    @Override
    public URI toUri(FsPath path) {
        log.trace("Getting URI for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);

        return file.toURI();
    }

    @Override
    public URL toUrl(FsPath path, String... protocols) {
        log.trace("Getting URL for {}", path);

        File file = new File(root, path.toString());
        checkInsideVolume(file);

        // An empty protocol list means no restriction. Otherwise null is returned unless the list
        // contains the normalized "file" value.
        if (protocols.length != 0 && !ArrayUtil.contains(protocols, StringUtil.normalize("file"))) {
            return null;
        }

        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            // A file URI is expected to convert to a URL, so a failure here is treated as a broken
            // invariant and not as a caller error.
            throw new IllegalStateException("invalid file URI", e);
        }
    }

    @Override
    public boolean isSameResource(FsPath path, FsNode target) {
        if (target.getVolume() instanceof FileVolume) {
            FileVolume volume = (FileVolume) target.getVolume();
            // Same resource means a FileVolume with an equal root File and an equal path; nodes on
            // any other kind of volume never match.
            return volume.getBase().getRoot().equals(this.getRoot())
                    && path.equals(target.getPath());
        }
        return false;
    }

}
