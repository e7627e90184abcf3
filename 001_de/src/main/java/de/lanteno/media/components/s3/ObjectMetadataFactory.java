package de.lanteno.media.components.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsNode;
import de.lanteno.content.Volume;
import de.lanteno.volume.cache.MetaDataProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Builds FileAttributes2 only for FsNodes whose volume is an S3FileSystem; every other source is
 * rejected with IllegalArgumentException.
 */
public class ObjectMetadataFactory implements MetaDataProvider
{
    @Override
    public List<Class<?>> getSupportedTypes()
    {
        return Arrays.<Class<?>> asList(FileAttributes2.class);
    }

    @Override
    public <T> T getMetaData(Adaptable source, Class<T> type)
    {
        ObjectMetadata metadata = null;
        String contentType = null;

        if (source instanceof FsNode)
        {
            FsNode fsNode = (FsNode) source;

            // The content type follows the object's file name.
            contentType = fsNode.getPath().getFileName();
            Volume volume = fsNode.getFileSystem();
            if (volume instanceof S3FileSystem)
            {
                metadata = ((S3FileSystem) volume).getMetadata(fsNode.getPath());
            }
        }

        // Non-FsNode sources, nodes on other volumes, and a null result from getMetadata all
        // leave metadata null and end here.
        if (metadata == null)
        {
            throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
        }

        // The source is checked before the requested type, so an unsupported source fails first.
        if (FileAttributes2.class.equals(type))
        {
            return type.cast(new S3ObjectMetadata(contentType, metadata));
        }

        throw new IllegalArgumentException("unsupported metadata type: " + type);
    }
}
