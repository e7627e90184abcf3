/*
 * Forwarding base for VolumeOperations: each overridden method hands its arguments unchanged to
 * the wrapped operations object and returns its result, so a subclass overrides only the calls it
 * wants to change. The wrapped object is exposed to subclasses and to DelegatingVolume, which
 * walks chains of these wrappers down to the innermost operations object. The interface's
 * defaulted methods that are not overridden here, namely supportsLinks, getMetaData, toFile and
 * toDirectory, run the default code rather than the wrapped object's.
 */
package de.lanteno.volume;

import de.lanteno.vfs.AccessOption;
import de.lanteno.vfs.CloseableIterable;
import de.lanteno.vfs.CopyOption;
import de.lanteno.vfs.Entry;
import de.lanteno.vfs.FilePath;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class DelegatingAccessor
        implements VolumeOperations
{
    /**
     * Never reassigned; DelegatingVolume.getBaseNode reads it to step one wrapper deeper on each
     * loop pass.
     */
    protected final VolumeOperations operations;

    /**
     * Protected, so only subclasses or same-package code build one. There is no null check, so a
     * null argument fails on the first forwarded call.
     */
    protected DelegatingAccessor(VolumeOperations operations)
    {
        this.operations = operations;
    }

    @Override
    public void createDirectory(FilePath dir)
    {
        this.operations.createDirectory(dir);
    }

    @Override
    public void delete2(FilePath name)
    {
        this.operations.delete2(name);
    }

    @Override
    public boolean exists(FilePath path)
    {
        return this.operations.exists(path);
    }

    @Override
    public boolean isReadable(FilePath path)
    {
        return this.operations.isReadable(path);
    }

    @Override
    public boolean isWritable(FilePath path)
    {
        return this.operations.isWritable(path);
    }

    @Override
    public boolean isExecutable(FilePath path)
    {
        return this.operations.isExecutable(path);
    }

    @Override
    public boolean isDirectory(FilePath path)
    {
        return this.operations.isDirectory(path);
    }

    @Override
    public boolean isFile(FilePath path)
    {
        return this.operations.isFile(path);
    }

    @Override
    public CloseableIterable<FilePath> listChildren(FilePath path)
    {
        return this.operations.listChildren(path);
    }

    @Override
    public void createFile(FilePath path)
    {
        this.operations.createFile(path);
    }

    @Override
    public void touch(FilePath path)
    {
        this.operations.touch(path);
    }

    @Override
    public void copyTo(FilePath sourcePath, Entry destinationEntry, CopyOption... options)
    {
        this.operations.copyTo(sourcePath, destinationEntry, options);
    }

    /**
     * Streams and channels come straight from the wrapped object, so closing them is the caller's
     * duty, just as with a direct call.
     */
    @Override
    public InputStream openInputStream(FilePath path)
    {
        return this.operations.openInputStream(path);
    }

    @Override
    public OutputStream openOutputStream(FilePath path, AccessOption... options)
    {
        return this.operations.openOutputStream(path, options);
    }

    @Override
    public ReadableByteChannel openReadChannel(FilePath path)
    {
        return this.operations.openReadChannel(path);
    }

    @Override
    public WritableByteChannel openWriteChannel(FilePath path, AccessOption... options)
    {
        return this.operations.openWriteChannel(path, options);
    }

    @Override
    public URI toUri(FilePath path)
    {
        return this.operations.toUri(path);
    }

    @Override
    public URL toUrl(FilePath path, String... subPaths)
    {
        return this.operations.toUrl(path, subPaths);
    }

    @Override
    public boolean isLinkedTo(FilePath sourcePath, Entry destinationEntry)
    {
        return this.operations.isLinkedTo(sourcePath, destinationEntry);
    }
}
