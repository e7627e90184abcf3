/*
 * Exposes one S3 bucket, named by the prefix, as a read-only volume. Each FsPath maps to an
 * S3Location made of that bucket and the path without its leading slash. S3VolumeHandle does every
 * lookup through S3ClientCache and also feeds a metadata provider that builds FileAttributes2 from
 * each object's size, time and MIME type. Directories are zero-length objects stored under the
 * path plus a trailing slash, with the x-directory MIME type. Creating, writing, deleting,
 * truncating and listing throw UnsupportedOperationException; reading opens a channel from the
 * content that a lookup returns.
 */
package de.lanteno.s3;

import com.google.common.base.Predicate;

import de.lanteno.content.Adaptable;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.MoveOption;
import de.lanteno.content.WriteOption;
import de.lanteno.volume.cache.AbstractVolume;
import de.lanteno.volume.cache.MetaDataProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

public class S3Volume extends AbstractVolume {

    private final S3VolumeHandle handle;

    private S3Volume(String prefix, S3ClientCache client, S3ClientCache.ClientFunction options) {
        super(true);
        this.handle = new S3VolumeHandle(prefix, client, options);
        setName(this.handle.prefix);
        // The entries' attributes come from the object's HEAD request.
        addMetaDataProvider(new MetaDataProvider() {
            @Override
            public List<Class<?>> getSupportedTypes() {
                return List.of(FileAttributes2.class);
            }

            @Override
            public <T> T getMetaData(Adaptable a, Class<T> type) {
                // Assumes the adaptable is an FsNode; anything else fails with ClassCastException.
                return handle.getMetaData(((FsNode) a).getPath(), type);
            }
        });
    }

    public String getPrefix() {
        return this.handle.prefix;
    }

    /**
     * Without client options, lookups go through S3ClientCache.newChannel instead of get.
     */
    public static S3Volume open(String prefix, S3ClientCache client) {
        return new S3Volume(prefix, client, null);
    }

    public static S3Volume open(String prefix, S3ClientCache client, S3ClientCache.ClientFunction options) {
        return new S3Volume(prefix, client, options);
    }

    @Override
    protected void createFolder(FsPath directoryPath) {
        throw new UnsupportedOperationException("Read only volume!");
    }

    @Override
    protected void createFile(FsPath filePath) {
        throw new UnsupportedOperationException("Read only volume!");
    }

    @Override
    protected boolean exists(FsPath filePath) {
        return handle.exists(filePath);
    }

    @Override
    protected boolean isReadable(FsPath filePath) {
        return false;
    }

    @Override
    protected boolean isWritable(FsPath filePath) {
        return handle.exists(filePath);
    }

    @Override
    protected boolean isExecutable(FsPath filePath) {
        return false;
    }

    @Override
    protected boolean isFolder(FsPath directoryPath) {
        return handle.isDirectory(directoryPath);
    }

    @Override
    protected boolean isFile(FsPath filePath) {
        return handle.isFile(filePath);
    }

    @Override
    protected Listing<FsNode> listChildren(FsPath directoryPath, Predicate<? super FsNode> filter) {
        throw new UnsupportedOperationException("List operation not implemented!");
    }

    @Override
    protected void delete(FsPath path) {
        throw new UnsupportedOperationException("Read only volume!");
    }

    @Override
    protected void truncate(FsPath path) {
        throw new UnsupportedOperationException("Read only volume!");
    }

    /**
     * Nothing is moved: only an entry that already stands at the same bucket and key passes.
     */
    @Override
    protected void moveTo(FsPath source, FsNode target, MoveOption... options) {
        // Locations are compared rather than volumes, so a target on a second volume over the same
        // bucket also passes when the keys match.
        if (!(target.getFileSystem() instanceof S3Volume volume)
                || !handle.locate(source).equals(volume.handle.locate(target.getPath()))) {
            throw new UnsupportedOperationException("Read only volume!");
        }
    }

    @Override
    protected InputStream openInputStream(FsPath filePath) {
        return Channels.newInputStream(openReadChannel(filePath));
    }

    @Override
    protected OutputStream openOutputStream(FsPath filePath, WriteOption... options) {
        throw new UnsupportedOperationException("Read only volume!");
    }

    @Override
    protected ReadableByteChannel openReadChannel(FsPath filePath) {
        // Each read looks the object up again, and the read channel comes from the content that
        // lookup returns.
        return handle.fetchMetadata(handle.locate(filePath)).openChannel();
    }

    @Override
    protected WritableByteChannel openWriteChannel(FsPath filePath, WriteOption... options) {
        throw new UnsupportedOperationException("Read only volume!");
    }

    @Override
    protected URI buildUri(FsPath filePath) {
        return handle.locate(filePath).toUri();
    }

    @Override
    protected URL toUrl(FsPath filePath, String... queryParams) {
        return null;
    }

    /**
     * Holds the bucket name, the client cache and optional client options; every lookup builds a
     * new location and goes through fetchMetadata.
     */
    protected static class S3VolumeHandle {

        private final String prefix;
        private final S3ClientCache client;
        private final S3ClientCache.ClientFunction options;

        private S3VolumeHandle(String prefix, S3ClientCache client, S3ClientCache.ClientFunction options) {
            this.prefix = prefix;
            this.client = client;
            this.options = options;
        }

        boolean exists(FsPath filePath) {
            // The file check runs first, so a path that has both a plain object and a directory
            // marker counts as existing through the object; each check does its own lookup.
            return isFile(filePath) || isDirectory(filePath);
        }

        boolean isDirectory(FsPath directoryPath) {
            // The directory marker sits at the key plus a slash, so path /a/b is looked up as
            // a/b/; it counts only if it is zero bytes long and typed x-directory.
            ChannelSource info = fetchMetadata(locateKey(directoryPath.toString() + "/"));
            try {
                return info.getSize() == 0 && S3Content.DIRECTORY_CONTENT_TYPE.equals(info.getMimeType());
            } catch (NoSuchKeyException e) {
                return false;
            }
        }

        boolean isFile(FsPath filePath) {
            ChannelSource info = fetchMetadata(locate(filePath));
            try {
                // True for any existing object at the exact key whose MIME type is not
                // x-directory.
                return !S3Content.DIRECTORY_CONTENT_TYPE.equals(info.getMimeType());
            } catch (NoSuchKeyException e) {
                return false;
            }
        }

        /**
         * Synchronized on the handle. Only FileAttributes2 itself is served, and any other class,
         * subtypes included, gets null; each call builds a new S3ObjectInfo after calling
         * fetchMetadata again.
         */
        synchronized <T> T getMetaData(FsPath filePath, Class<T> type) {
            if (!FileAttributes2.class.equals(type)) {
                return null;
            }
            ChannelSource info = fetchMetadata(locate(filePath));
            return type.cast(new S3ObjectInfo(info.getLastModified().toInstant(), info.getSize(), info.getMimeType()));
        }

        private S3Location locate(FsPath path) {
            return locateKey(path.toString());
        }

        private S3Location locateKey(String key) {
            // Only one leading slash is dropped, so /a/b becomes the key a/b while //a keeps /a.
            if (key.startsWith("/")) {
                key = key.substring(1);
            }
            return new S3Location(prefix, key);
        }

        private ChannelSource fetchMetadata(S3Location location) {
            // With options the client cache's get is used, otherwise newChannel; the choice is
            // fixed when the volume is opened.
            return this.options != null
                    ? this.client.get(location, this.options)
                    : this.client.newChannel(location);
        }
    }
}
