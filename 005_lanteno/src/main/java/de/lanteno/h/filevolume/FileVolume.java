/*
 * Presents a local directory as a named volume whose file operations come from a FileVolumeImpl
 * rooted at the canonical form of that directory. The factory methods build the volume, set its
 * name and attach a metadata provider. Helpers translate between java.io.File and volume paths in
 * both directions, and a static resolver shared by every volume can supply a ChannelFactory when
 * read channels are opened.
 */
package de.lanteno.h.filevolume;

import com.google.common.base.Preconditions;

import de.lanteno.logging.LogFormat;
import de.lanteno.resource.ChannelFactory;
import de.lanteno.content.Folder;

import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;
import de.lanteno.volume.AbstractVolume;
import de.lanteno.volume.VolumeOperations;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"CheckReturnValue", "ChainingConstructorIgnoresParameter"})
public class FileVolume extends AbstractVolume {

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    private final FileVolumeImpl base;
    private final Path basePath;
    // Static and mutable, so one setting applies to all volumes; FileVolumeImpl reads it each time
    // a read channel opens, and null means no factory is passed.
    static Function<FsPath, ChannelFactory> resourceResolver;

    public static void setResourceResolver(Function<FsPath, ChannelFactory> resourceResolver) {
        FileVolume.resourceResolver = resourceResolver;
    }

    // The operations object gets the canonical directory, while basePath keeps baseDir as given,
    // so toResourcePath relativizes against the uncanonicalized form.
    protected FileVolume(File baseDir) throws IOException {
        this(baseDir, new FileVolumeImpl(baseDir.getCanonicalFile()));
    }

    protected FileVolume(File baseDir, FileVolumeImpl base) {
        Preconditions.checkNotNull(baseDir, "baseDir must not be null");
        // A missing directory is accepted; only an existing regular file is refused.
        if (baseDir.isFile()) {
            throw new IllegalArgumentException(baseDir.getAbsolutePath() + " already exists as a file");
        }
        this.base = base;
        basePath = baseDir.toPath();
    }

    public FileVolumeImpl getBase() {
        return base;
    }

    public static FileVolume openVolume(File file) {
        return openVolumeWithFlag(file, false);
    }

    public static FileVolume openVolumeWithFlag(File file, boolean allowMove) {
        return openNamedVolumeWithFlag(file, null, allowMove);
    }

    public static FileVolume openNamedVolume(File file, String name) {
        return openNamedVolumeWithFlag(file, name, false);
    }

    @SneakyThrows
    public static FileVolume openNamedVolumeWithFlag(File file, String name, boolean allowMove) {
        FileVolume volume = new FileVolume(file);
        // Without an explicit name the last path element is used, e.g. /srv/photos becomes
        // "photos".
        volume.setName(name == null ? file.getName() : name);

        // Lombok rethrows the IOException from canonicalizing the directory unchecked.
        volume.addMetaDataProvider(new FileMetaDataProvider());

        return volume;
    }

    File getRootDirectory() {
        return base.getRoot();
    }

    Folder toObject(File file) {
        return getResources().getDirectory(toResourcePath(file));
    }

    RegularFile toEntry(File file) {
        return getResources().getItem(toResourcePath(file));
    }

    FsNode toResource(File file) {
        return getResources().getEntry(toResourcePath(file));
    }

    private FsPath toResourcePath(File file) {
        log.trace("resolve {}", file);
        Path path;
        try {
            // relativize throws when the two paths cannot be related, for example one absolute and
            // one relative, and null is returned in that case.
            path = basePath.relativize(file.toPath());
        } catch (IllegalArgumentException e) {
            // not relative to basePath
            return null;
        }
        if (path.getNameCount() == 0) {
            return FsPath.ROOT;
        }
        // Splits on the platform separator, so with basePath /vol the file /vol/a/b becomes "a/b"
        // and then FsPath.of("a", "b").
        return FsPath.of(path.toString().split(Pattern.quote(File.separator)));
    }

    /**
     * Get File reference for {@link FsNode}
     *
     * @param resource resource entity
     * @return a File reference
     */
    public File toFile(FsNode resource) {
        log.trace("Getting file for {}", resource);
        Preconditions.checkNotNull(resource);

        // Rejects nodes from other volumes so that a path is never resolved against the wrong
        // root.
        Preconditions.checkArgument(equals(resource.getVolume()),
                "resource " + resource + " does not belong to this volume " + this);

        String path = resource.getPath().toString();
        // The root path string "/" maps to the root directory itself; any other path is resolved
        // as a child of it.
        return "/".equals(path) ? base.getRoot() : new File(base.getRoot(), path);
    }

    @Override
    public String toString() {
        return "[FileVolume(Basepath:" + base.getRoot() + "]";
    }

    public FileStore fileStore(FsNode resource) {
        try {
            // Resolves the file through FileResources rather than this volume's own toFile. An
            // IOException is logged and turned into a null result.
            return Files.getFileStore(FileResources.toFile(resource).toPath());
        } catch (IOException e) {
            log.error("Could not obtain file store for {}", LogFormat.describe(resource), e);
        }
        return null;
    }

    @Override
    public VolumeOperations getRoot() {
        // The volume's operations are the FileVolumeImpl built in the constructor.
        return getBase();
    }


}
