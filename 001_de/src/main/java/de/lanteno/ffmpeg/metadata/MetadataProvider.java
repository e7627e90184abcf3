/*
 * Answers metadata requests for IoSource content in two types. MediaContainer is taken from a
 * demuxer's descriptor and StreamPair from an FFmpegSource's descriptor. Each request opens its
 * own native context, reads the descriptor and disposes the context in a finally block, so nothing
 * stays open between calls. The static supportedTypes list is shared by all instances; it drives
 * the argument check and is also what getSupportedTypes hands out.
 */
package de.lanteno.ffmpeg.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.content.Adaptable;
import de.lanteno.content.IoSource;
import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.ffmpeg.pipeline.FFmpegSource;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts media container metadata.
 */
public class MetadataProvider implements MetaDataProvider
{

    private static List<Class<?>> supportedTypes = new ArrayList<Class<?>>();

    static {
        supportedTypes.add(MediaContainer.class);
        supportedTypes.add(StreamPair.class);
    }

    private Logger logger = LoggerFactory.getLogger(MetadataProvider.class);

    public MetadataProvider()
    {
    }

    /* (non-Javadoc)
     * @see de.lanteno.volume.cache.MetaDataProvider#extract(de.lanteno.content.Adaptable, java.lang.Class)
     */
    @Override
    @SneakyThrows
    public <T> T getMetaData(Adaptable content, Class<T> type) {
        // Both checks throw IllegalArgumentException, so a wrong content class or unsupported type
        // fails before any native work starts.
        Preconditions.checkArgument(content instanceof IoSource, "This provider is only applicable for instances of " + IoSource.class.getName());
        Preconditions.checkArgument(supportedTypes.contains(type), "This provider only supports metadata of type " + supportedTypes);

        IoSource content2 = (IoSource)content;
        logger.debug("Extracting metadata for {}", content2);
        
        // Empty content is rejected before opening anything. @SneakyThrows lets this checked
        // IOException escape even though the method does not declare it.
        if (content2.getSize() == 0) {
            throw new IOException("cannot extract metadata from empty content " + content2);
        }
        
        if (type.equals(MediaContainer.class)) {
            FfmpegDemuxer context = null;
            
            try {
                context = FfmpegDemuxer.create(content2);
                
                // The descriptor is read before the finally block disposes the demuxer. The cast
                // to T is unchecked, relying on type having matched MediaContainer.
                return (T)context.getDescriptor();
                
            } finally {
                if (context != null) {
                    context.dispose();
                }
            }
        } else if (type.equals(StreamPair.class)) {
            FFmpegSource codec = null;
            
            try {
                codec = FFmpegSource.open(content2);
                
                return (T)codec.getDescriptor();
                
            } finally {
                if (codec != null) {
                    codec.dispose();
                }
            }            
        }
        
        // Reached only if supportedTypes holds a type that has no branch above.
        throw new IllegalStateException("unsupported type: " + type);
    }

    /* (non-Javadoc)
     * @see de.lanteno.volume.cache.MetaDataProvider#getSupportedTypes()
     */
    @Override
    public List<Class<?>> getSupportedTypes() {
        // Returns the shared list itself, so changes made by callers also change what the check in
        // getMetaData accepts.
        return supportedTypes;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
    
}
