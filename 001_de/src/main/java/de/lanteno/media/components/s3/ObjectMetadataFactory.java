package de.lanteno.media.components.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import de.lanteno.vfs.FileMetadata;
import de.lanteno.vfs.FileNode;
import de.lanteno.vfs.MetadataSource;
import de.lanteno.content.Volume;
import de.lanteno.vfs.metadata.MetadataFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Builds FileMetadata only for FileNodes whose volume is an S3FileSystem; every other source is
 * rejected with IllegalArgumentException.
 */
public class ObjectMetadataFactory implements MetadataFactory
{
    @Override
    public List<Class<?>> getSupportedTypes()
    {
        return Arrays.<Class<?>> asList(FileMetadata.class);
    }

    @Override
    public <T> T createMetadata(MetadataSource source, Class<T> type)
    {
        ObjectMetadata metadata = null;
        String contentType = null;

        if (source instanceof FileNode)
        {
            FileNode fsNode = (FileNode) source;

            contentType = fsNode.getContentType();
            Volume volume = fsNode.getFileSystem();
            if (volume instanceof S3FileSystem)
            {
                metadata = ((S3FileSystem) volume).getMetadata(fsNode.getPath());
            }
        }

        // Non-FileNode sources, nodes on other volumes, and a null result from getMetadata all
        // leave metadata null and end here.
        if (metadata == null)
        {
            throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
        }

        // The source is checked before the requested type, so an unsupported source fails first.
        if (FileMetadata.class.equals(type))
        {
            return type.cast(new S3ObjectMetadata(contentType, metadata));
        }

        throw new IllegalArgumentException("unsupported metadata type: " + type);
    }
}
