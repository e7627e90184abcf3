/*
 * Turns AbstractVolume into an inert base class. Each operation here is a no-op or returns false
 * or null, except isFile, which throws UnsupportedOperationException. AsperaResource and
 * FcResource override only the operations their remote client supports, and the rest keep these
 * defaults.
 */
package de.lanteno.media.components.resource;

import com.google.common.base.Predicate;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.MoveOption;
import de.lanteno.content.WriteOption;
import de.lanteno.volume.cache.AbstractVolume;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class StubResource extends AbstractVolume {

    /**
     * Passes the readOnly flag unchanged to AbstractVolume.
     */
    public StubResource(boolean readOnly) {
        super(readOnly);
    }

    /**
     * This and the other mutating operations (delete, createFile, truncate and moveTo) do nothing,
     * so calls to them return normally without any effect.
     */
    @Override
    protected void createFolder(FsPath fsPath) {
    }

    @Override
    protected void delete(FsPath fsPath) {
    }

    /**
     * These queries all answer false, so by default no path exists, is readable or is a folder.
     */
    @Override
    protected boolean exists(FsPath fsPath) {
        return false;
    }

    @Override
    protected boolean isReadable(FsPath fsPath) {
        return false;
    }

    @Override
    protected boolean isWritable(FsPath fsPath) {
        return false;
    }

    @Override
    protected boolean isExecutable(FsPath fsPath) {
        return false;
    }

    @Override
    protected boolean isFolder(FsPath fsPath) {
        return false;
    }

    @Override
    protected boolean isFile(FsPath fsPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * This method and the stream, channel and URL factories below return null, so a caller of one
     * that is not overridden gets null rather than an empty result.
     */
    @Override
    protected Listing<FsNode> listChildren(FsPath fsPath, Predicate<? super FsNode> predicate) {
        return null;
    }

    @Override
    protected void createFile(FsPath fsPath) {
    }

    @Override
    protected void truncate(FsPath fsPath) {
    }

    @Override
    protected void moveTo(FsPath fsPath, FsNode target, MoveOption... options) {
    }

    @Override
    protected InputStream openInputStream(FsPath fsPath) {
        return null;
    }

    @Override
    protected OutputStream openOutputStream(FsPath fsPath, WriteOption... options) {
        return null;
    }

    @Override
    protected ReadableByteChannel openReadChannel(FsPath fsPath) {
        return null;
    }

    @Override
    protected WritableByteChannel openWriteChannel(FsPath fsPath, WriteOption... writeOptions) {
        return null;
    }

    @Override
    protected URL toUrl(FsPath fsPath, String... names) {
        return null;
    }
}
