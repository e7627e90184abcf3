/*
 * Storage back end behind the volume views: each method takes a volume path and performs one query
 * or action on it, and BaseEntry, VolumeDirectory and VolumeFile call these for their storage
 * access. Four defaulted methods give a baseline: toFile and toDirectory build views,
 * supportsLinks refuses, and getMetaData returns null so that BaseEntry falls back to the volume's
 * providers.
 */
package de.lanteno.volume;

import de.lanteno.vfs.AccessOption;
import de.lanteno.vfs.CloseableIterable;
import de.lanteno.vfs.CopyOption;
import de.lanteno.content.Folder;

import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public abstract interface VolumeOperations
{
    public abstract void createDirectory(FsPath paramFilePath)
            ;

    public abstract void delete2(FsPath paramFilePath)
            ;

    public abstract boolean isReadable(FsPath paramFilePath)
            ;

    public abstract boolean isWritable(FsPath paramFilePath)
            ;

    public abstract boolean isExecutable(FsPath paramFilePath)
            ;

    public abstract boolean isDirectory(FsPath paramFilePath)
            ;

    public abstract boolean isFile(FsPath paramFilePath)
            ;

    default public RegularFile toFile(FsNode entry)
    {
        if (entry == null) {
            return null;
        }
        // Ignores this object and rebuilds a file view from the entry's own volume and path; the
        // entry's type is not checked.
        return new VolumeFile(entry.getVolume(), entry.getPath());
    }

    default public Folder toDirectory(FsNode entry)
    {
        if (entry == null) {
            return null;
        }
        return new VolumeDirectory(entry.getVolume(), entry.getPath());
    }

    /**
     * Returns paths, not entries; VolumeDirectory.listEntries wraps each one, and the iterable is
     * meant to be closed.
     */
    public abstract CloseableIterable<FsPath> listChildren(FsPath paramFilePath)
            ;

    public abstract void createFile(FsPath paramFilePath)
            ;

    public abstract void touch(FsPath paramFilePath)
            ;

    public abstract boolean exists(FsPath paramFilePath);

    default public boolean supportsLinks(FsPath path)
    {
        // A back end without an override makes BaseEntry.supportsLinks throw rather than return
        // false.
        throw new UnsupportedOperationException();
    }

    public abstract void copyTo(FsPath paramFilePath, FsNode paramEntry, CopyOption... paramVarArgs)
            ;

    public abstract InputStream openInputStream(FsPath paramFilePath)
            ;

    public abstract OutputStream openOutputStream(FsPath paramFilePath, AccessOption... paramVarArgs)
            ;

    public abstract ReadableByteChannel openReadChannel(FsPath paramFilePath)
            ;

    public abstract WritableByteChannel openWriteChannel(FsPath paramFilePath, AccessOption... WritableByteChannel)
            ;

    public abstract URI toUri(FsPath paramFilePath);

    public abstract URL toUrl(FsPath paramFilePath, String... paramVarArgs);

    public abstract boolean isLinkedTo(FsPath paramFilePath, FsNode paramEntry)
            ;

    default public <T> T getMetaData(FsPath filePath, Class<T> type)
    {
        // Null means no answer from here, not absence: BaseEntry then tries the providers and
        // fails only after them.
        return null;
    }
}
