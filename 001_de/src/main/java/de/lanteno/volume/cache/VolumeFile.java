/*
 * File entry. Every content operation forwards the entry's path and options to the matching
 * protected method of its volume. Size, content type and timestamps come from a FileAttributes2
 * object obtained through adaptTo, that is, from the newest registered provider for that type.
 */
package de.lanteno.volume.cache;

import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;

import java.io.IOException;
import java.util.Date;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import lombok.SneakyThrows;

/**
 * File view of a path. Size and content type come from FileAttributes2 metadata via the volume's
 * provider.
 */
public class VolumeFile extends AbstractEntry implements RegularFile {
    VolumeFile(AbstractVolume volume, FsPath path) {
        super(volume, path);
    }

    @Override
    public Date getLastModified() {
        // Same value as getLastModifiedTime, read from FileAttributes2 metadata.
        return getLastModifiedTime();
    }

    @Override
    public void refresh() {
        // Delegates to the volume's createFile for this path.
        volume.createFile(path);
    }

    @Override
    @SneakyThrows
    public long getSize() {
        try {
            // Any failure, including a missing provider, reaches the caller as an IOException
            // thrown undeclared through SneakyThrows.
            return adaptTo(FileAttributes2.class).getSize().getValue();
        } catch (Exception e) {
            // IOExceptions pass unchanged, everything else is wrapped.
            if (e instanceof IOException) {
                throw e;
            }
            throw new IOException(e);
        }
    }

    @Override
    @SneakyThrows
    public ContentType2 getType() {
        try {
            return adaptTo(FileAttributes2.class).getType().getValue();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw e;
            }
            throw new IOException(e);
        }
    }

    @Override
    public InputStream openInputStream() {
        // Each opener hands the path, and any WriteOption values, straight to the volume.
        return volume.openInputStream(path);
    }

    @Override
    public OutputStream openOutputStream(WriteOption... opts) {
        return volume.openOutputStream(path, opts);
    }

    @Override
    public ReadableByteChannel openReadChannel() {
        return volume.openReadChannel(path);
    }

    @Override
    public WritableByteChannel openWriteChannel(WriteOption... opts) {
        return volume.openWriteChannel(path, opts);
    }
}
