package de.lanteno.s3;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.CloseableIterable;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FileObject;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.impl.AbstractVolume;
import de.lanteno.content.impl.StorageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/**
 * Read-only volume over one bucket; the prefix is used as the bucket name for every key.
 */
public class S3Volume extends AbstractVolume {

    private final S3VolumeHandle handle;

    private S3Volume(String prefix, S3ClientCache client, S3ClientCache.ClientFunction options) {
        this.handle = new S3VolumeHandle(prefix, client, options);
        setName(this.handle.prefix);
    }

    public String getPrefix() {
        return this.handle.prefix;
    }

    public static S3Volume open(String prefix, S3ClientCache client) {
        return new S3Volume(prefix, client, null);
    }

    public static S3Volume open(String prefix, S3ClientCache client, S3ClientCache.ClientFunction options) {
        return new S3Volume(prefix, client, options);
    }

    @Override
    public StorageHandler getRootHandle() {
        return this.handle;
    }

    protected static class S3VolumeHandle implements StorageHandler {

        private final String prefix;
        private final S3ClientCache client;
        private final S3ClientCache.ClientFunction options;

        private S3VolumeHandle(String prefix, S3ClientCache client, S3ClientCache.ClientFunction options) {
            this.prefix = prefix;
            this.client = client;
            this.options = options;
        }

        @Override
        public void deleteDirectory(Path2 directoryPath) {
            throw new UnsupportedOperationException("Read only volume!");
        }

        @Override
        public void deleteFile(Path2 filePath) {
            throw new UnsupportedOperationException("Read only volume!");
        }

        @Override
        public boolean exists(Path2 filePath) {
            try {
                // never taken; only makes the IOException handler below legal
                if (false) {
                    throw (IOException) null;
                }
                // A path counts as existing if either an object at the key or a directory
                // placeholder at key + "/" is found.
                return isFile(filePath) || isDirectory(filePath);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean canRead(Path2 filePath) {
            return false;
        }

        @Override
        public boolean canWrite(Path2 filePath) {
            return exists(filePath);
        }

        @Override
        public boolean canExecute(Path2 filePath) {
            return false;
        }

        @Override
        public boolean isDirectory(Path2 directoryPath) {
            // A directory is a zero-length object at key + "/" whose content type is the directory
            // marker. A missing key reads as false.
            ChannelSource info = fetchMetadata(locateKey(directoryPath.toString() + "/"));
            try {
                return info.getLength() == 0 && S3Content.DIRECTORY_CONTENT_TYPE.equals(info.getContentType());
            } catch (NoSuchKeyException e) {
                return false;
            }
        }

        @Override
        public boolean isFile(Path2 filePath) {
            ChannelSource info = fetchMetadata(locate(filePath));
            try {
                // Any object whose type is not the directory marker counts as a file; a missing
                // key gives false.
                return !S3Content.DIRECTORY_CONTENT_TYPE.equals(info.getContentType());
            } catch (NoSuchKeyException e) {
                return false;
            }
        }

        @Override
        public CloseableIterable<Path2> list2(Path2 directoryPath) {
            throw new UnsupportedOperationException("List operation not implemented!");
        }

        @Override
        public void delete2(Path2 path) {
            throw new UnsupportedOperationException("Read only volume!");
        }

        @Override
        public void create(Path2 directoryPath) {
            throw new UnsupportedOperationException("Read only volume!");
        }

        @Override
        public void copyTo(Path2 source, FileObject targetVolume, FileObject.CopyOption... options) {
            throw new UnsupportedOperationException("Read only volume!");
        }

        @Override
        public InputStream getInputStream(Path2 filePath) {
            return Channels.newInputStream(getReadableChannel(filePath));
        }

        @Override
        public OutputStream getOutputStream(Path2 filePath, OutputSink.OpenOption... options) {
            throw new UnsupportedOperationException("Read only volume!");
        }

        @Override
        public ReadableByteChannel getReadableChannel(Path2 filePath) {
           return fetchMetadata(locate(filePath)).openChannel();
        }

        @Override
        public WritableByteChannel getWritableChannel(Path2 filePath, OutputSink.OpenOption... options) {
            throw new UnsupportedOperationException("Read only volume!");
        }

        @Override
        public URI toUri(Path2 filePath) {
            return locate(filePath).toUri();
        }

        @Override
        public URL toUrl(Path2 filePath, String... queryParams) {
            return null;
        }

        @Override
        public boolean moveTo(Path2 source, FileObject targetVolume) {
            if (targetVolume instanceof S3Volume volume) {
                // Returns true only when both volumes resolve the path to the same bucket and key;
                // no data is moved.
                return locate(source).equals(volume.handle.locate(source));
            }
            return false;
        }

        @Override
        public synchronized <T> T getMetaData(Path2 filePath, Class<T> type) {
            // Only FileAttributes2 is supported; any other type returns null.
            if (!FileAttributes2.class.equals(type)) {
                return null;
            }
            ChannelSource info = fetchMetadata(locate(filePath));
            return type.cast(new S3ObjectInfo(info.getLastModified().toInstant(), info.getLength(), info.getContentType()));
        }

        private S3Location locate(Path2 path) {
            return locateKey(path.toString());
        }

        private S3Location locateKey(String key) {
            // One leading slash is dropped, so "/a/b.txt" becomes key "a/b.txt" in bucket prefix.
            if (key.startsWith("/")) {
                key = key.substring(1);
            }
            return new S3Location(prefix, key);
        }

        private ChannelSource fetchMetadata(S3Location location) {
            return this.options != null
                    ? this.client.get(location, this.options)
                    : this.client.newChannel(location);
        }
    }
}
