/*
 * Presents a Frame.io asset as a RegularFile node in the volume tree. Name and resource id come
 * from the wrapped FrameIoAssetResource, while content access, size, type, refresh and writing all
 * throw UnsupportedOperationException. Parent, path and volume handling are inherited from
 * WrappedResource.
 */
package de.lanteno.media.components.frameiovolume;

import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.media.components.frameio.FrameIoAssetResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;

public class FrameIoFile extends WrappedResource<FrameIoAssetResource> implements RegularFile {

    /**
     * Package-private, so these nodes are built inside this package, as FrameIoResourceFactory
     * does when the asset type is not "folder".
     */
    FrameIoFile(FrameIoAssetResource assetResource, FrameIoVolume volume, Folder parent) {
        super(assetResource, volume, parent);
    }

    @Override
    public String getName() {
        return resource.getName();
    }

    @Override
    public String getResourceId() {
        return resource.getId();
    }

    @Override
    public InputStream openInputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReadableByteChannel openReadChannel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentType2 getType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream openOutputStream(WriteOption... writeOptions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WritableByteChannel openWriteChannel(WriteOption... writeOptions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Delegates to the inherited getLastModifiedTime, which WrappedResource implements by throwing
     * UnsupportedOperationException, so this call fails the same way.
     */
    @Override
    public Date getLastModified() {
        return getLastModifiedTime();
    }
}
