package de.lanteno.volume.cache;

import de.lanteno.content.FileAttributes2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.MetaDataMissingException;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import lombok.SneakyThrows;

/**
 * Value object identified by volume and path; every operation is forwarded to the volume.
 */
public class AbstractEntry implements FsNode {
    protected final AbstractVolume volume;
    protected final FsPath path;

    public AbstractEntry(AbstractVolume volume, FsPath path) {
        super();
        this.volume = volume;
        this.path = path;
    }

    @Override
    public boolean isDirectory() {
        try {
            // Folder wrappers answer without asking the volume. Other entries ask the volume,
            // which may throw an IOException without declaring it.
            return this instanceof Folder || this.volume.isFolder(path);
        } catch (Exception e) {
            // Volume implementations may throw IOException without declaring it.
            if (e instanceof IOException) {
                // An IOException reads as "not a directory"; other exceptions propagate.
                return false;
            }
            throw e;
        }
    }

    @Override
    public boolean isFile() {
        try {
            return this instanceof RegularFile || this.volume.isFile(path);
        } catch (Exception e) {
            if (e instanceof IOException) {
                return false;
            }
            throw e;
        }
    }

    @Override
    public void delete() {
        volume.delete(path);
    }

    public boolean supportsMetaData() {
        return volume.supportsMetaData(path);
    }

    @Override
    public void moveTo(FsNode n, MoveOption... options) {
        volume.moveTo(path, n, options);
    }

    @Override
    public boolean exists() {
        return volume.exists(path);
    }

    public boolean isReadable() {
        return volume.isReadable(path);
    }

    @Override
    public boolean isWritable() {
        return volume.isWritable(path);
    }

    public boolean isExecutable() {
        return volume.isExecutable(path);
    }

    @Override
    public String getName() {
        return path.getFileName();
    }

    @Override
    public boolean isHidden() {
        return volume.isHidden(path);
    }

    /**
     * Only entries of the local file system can be symbolic links.
     */
    @Override
    public boolean isSymlink() {
        URI uri = toUri();
        return "file".equalsIgnoreCase(uri.getScheme()) && Files.isSymbolicLink(Paths.get(uri));
    }

    /**
     * Whether the entry can be written, as the program's callers ask it (delete, rename, drop and
     * paste targets, sidecars, the folder chooser): the volume's answer, so an entry that does not
     * exist yet answers as its nearest existing folder.
     */
    @Override
    public boolean canWrite() {
        return volume.isWritable(path);
    }

    /**
     * The folder that holds the entry, as the program's callers ask it (a file's folder for its
     * siblings and new names, a copy target's folder, an offload destination below its folder);
     * null for a volume root.
     */
    @Override
    public Folder getContainingFolder() {
        return getParent();
    }

    @Override
    public Folder getParent() {
        // Assumes a parent path exists. VolumeFolder overrides this for the root.
        return new VolumeFolder(volume, path.getParent());
    }

    @Override
    public FsPath getPath() {
        return path;
    }

    @Override
    public Volume getFileSystem() {
        return volume;
    }

    @Override
    @SneakyThrows
    public Date getCreationTime() {
        try {
            // Non-IO failures, including a missing FileAttributes2 provider, are wrapped in an
            // IOException.
            return adaptTo(FileAttributes2.class).getCreationTime().getValue();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw e;
            }
            throw new IOException(e);
        }
    }

    @Override
    @SneakyThrows
    public Date getLastModifiedTime() {
        try {
            return adaptTo(FileAttributes2.class).getLastModifiedTime().getValue();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw e;
            }
            throw new IOException(e);
        }
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        // Metadata types are resolved through the volume's providers. When none is registered, a
        // MetaDataMissingException is thrown.
        MetaDataProvider mdp = volume.getMetaDataProvider(type);
        if (mdp == null) {
            throw new MetaDataMissingException("no metadata of type " + type + " found for " + this);
        }
        return mdp.getMetaData(this, type);
    }

    @Override
    public URI toUri() {
        return this.volume.buildUri(this.path);
    }

    @Override
    public String toString() {
        return this.path.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any FsNode with an equal volume and path, so the folder and file views of one
        // path are equal.
        if (obj == null || !(obj instanceof FsNode)) {
            return false;
        }
        FsNode otherEntry = (FsNode) obj;
        return volume.equals(otherEntry.getFileSystem()) && path.equals(otherEntry.getPath());
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal entries hash alike.
        return 31 * path.hashCode() + volume.hashCode();
    }

    @Override
    public URL toUrl(String... partNames) {
        return this.volume.toUrl(path, partNames);
    }
}
