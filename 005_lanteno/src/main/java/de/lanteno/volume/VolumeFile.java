/*
 * Regular-file view of a volume path. Content access and deletion go straight to the volume's
 * operations object, while size and digest come from the BasicAttributes metadata found by
 * BaseEntry.getMetaData. VolumeDirectory and VolumeOperations.toFile create instances without
 * checking that the path exists or is a file.
 */
package de.lanteno.volume;

import de.lanteno.vfs.AccessOption;
import de.lanteno.vfs.BasicAttributes;
import de.lanteno.vfs.Digest;
import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class VolumeFile
        extends BaseEntry
        implements RegularFile
{
    VolumeFile(Volume volume, FsPath path)
    {
        super(volume, path);
    }

    @Override
    public void delete()
    {
        this.operations.delete2(this.path);
    }

    @Override
    public long getSize()
    {
        // Throws MetaDataNotFoundException when neither the operations object nor any provider
        // supplies BasicAttributes.
        return getMetaData(BasicAttributes.class).getSize();
    }

    @Override
    public Digest getDigest()
    {
        return getMetaData(BasicAttributes.class).getDigest();
    }

    @Override
    public InputStream openInputStream()
    {
        return this.operations.openInputStream(this.path);
    }

    @Override
    public OutputStream openOutputStream(AccessOption... options)
    {
        return this.operations.openOutputStream(this.path, options);
    }

    @Override
    public ReadableByteChannel openReadChannel()
    {
        return this.operations.openReadChannel(this.path);
    }

    @Override
    public WritableByteChannel openWriteChannel(AccessOption... options)
    {
        return this.operations.openWriteChannel(this.path, options);
    }
}
