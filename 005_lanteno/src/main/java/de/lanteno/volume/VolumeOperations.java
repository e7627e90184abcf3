package de.lanteno.volume;

import de.lanteno.vfs.AccessOption;
import de.lanteno.vfs.CloseableIterable;
import de.lanteno.vfs.CopyOption;
import de.lanteno.vfs.Directory;
import de.lanteno.vfs.Entry;
import de.lanteno.vfs.FilePath;
import de.lanteno.vfs.MediaItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Path-based primitives a volume implements. Entries call them with their own path.
 */
public abstract interface VolumeOperations
{
    public abstract void createDirectory(FilePath paramFilePath)
            ;

    public abstract void delete2(FilePath paramFilePath)
            ;

    public abstract boolean isReadable(FilePath paramFilePath)
            ;

    public abstract boolean isWritable(FilePath paramFilePath)
            ;

    public abstract boolean isExecutable(FilePath paramFilePath)
            ;

    public abstract boolean isDirectory(FilePath paramFilePath)
            ;

    public abstract boolean isFile(FilePath paramFilePath)
            ;

    /**
     * Null gives null. Otherwise a new VolumeFile is built for the same volume and path without
     * checking what is there.
     */
    default public MediaItem toFile(Entry entry)
    {
        if (entry == null) {
            return null;
        }
        return new VolumeFile(entry.getVolume(), entry.getPath());
    }

    default public Directory toDirectory(Entry entry)
    {
        if (entry == null) {
            return null;
        }
        return new VolumeDirectory(entry.getVolume(), entry.getPath());
    }

    public abstract CloseableIterable<FilePath> listChildren(FilePath paramFilePath)
            ;

    public abstract void createFile(FilePath paramFilePath)
            ;

    public abstract void touch(FilePath paramFilePath)
            ;

    public abstract boolean exists(FilePath paramFilePath);

    /**
     * Implementations that handle links must override this; the default throws
     * UnsupportedOperationException.
     */
    default public boolean supportsLinks(FilePath path)
    {
        throw new UnsupportedOperationException();
    }

    public abstract void copyTo(FilePath paramFilePath, Entry paramEntry, CopyOption... paramVarArgs)
            ;

    public abstract InputStream openInputStream(FilePath paramFilePath)
            ;

    public abstract OutputStream openOutputStream(FilePath paramFilePath, AccessOption... paramVarArgs)
            ;

    public abstract ReadableByteChannel openReadChannel(FilePath paramFilePath)
            ;

    public abstract WritableByteChannel openWriteChannel(FilePath paramFilePath, AccessOption... WritableByteChannel)
            ;

    public abstract URI toUri(FilePath paramFilePath);

    public abstract URL toUrl(FilePath paramFilePath, String... paramVarArgs);

    public abstract boolean isLinkedTo(FilePath paramFilePath, Entry paramEntry)
            ;

    /**
     * Null means no answer here, so BaseEntry falls back to the volume's registered providers.
     */
    default public <T> T getMetaData(FilePath filePath, Class<T> type)
    {
        return null;
    }
}
