/*
 * Resolves container or stream metadata for a file node by opening it with a Demuxer or an
 * ImageSource, reading its stream format and disposing the reader. resolve checks the node type
 * and the requested class, rejects empty content, then branches on the class; listTypes exposes
 * the two supported classes.
 */
package de.lanteno.ffmpeg.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.encoder.Demuxer;
import de.lanteno.ffmpeg.encoder.ImageSource;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.content.IoSource;
import de.lanteno.content.FsNode;
import de.lanteno.watch.Resolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider to extract media container and stream information from file handles.
 */
public class MetadataProvider implements Resolver {

    /** Metadata types supported by this provider. */
    private static List<Class<?>> supportedTypes = new ArrayList<>();
    
    static {
        // The only classes resolve accepts; each has its own branch below, so a type added here
        // needs a matching branch, or resolve ends in IllegalStateException.
        supportedTypes.add(MediaContainer.class);
        supportedTypes.add(TrackPair.class);
    }
    
    private Logger logger = LoggerFactory.getLogger(MetadataProvider.class);
    
    
    /**
     * Resolve metadata from media source.
     * 
     * @param source is a file handle
     * @param type of metadata object
     * @return an instance of the specified type with metadata of the media source
     */
    @Override
    @SneakyThrows
    public <T> T resolve(FsNode source, Class<T> type) {
        Preconditions.checkArgument(source instanceof IoSource,
                "This provider is only applicable for instances of " + IoSource.class.getName());
                
        Preconditions.checkArgument(supportedTypes.contains(type), 
                "This provider only supports metadata of type " + supportedTypes);
        
        IoSource content = (IoSource) source;
        
        logger.debug("Extracting metadata for {}", content);
                
        // A size of zero fails before any reader is created; @SneakyThrows lets this checked
        // IOException leave resolve undeclared.
        if (content.getSize() == 0) {
            throw new IOException("cannot extract metadata from empty content " + content);
        }

        // MediaContainer comes from a Demuxer, which is disposed in finally even when setting the
        // source or reading the format throws.
        if (type.equals(MediaContainer.class)) {
            Demuxer demuxer = new Demuxer();
            
            try {
                demuxer.getInput().setSource(content);
                @SuppressWarnings("unchecked")
                T result = (T) demuxer.getStreamFormat();
                return result;
            } finally {
                demuxer.dispose();
            }
        }
        
        // TrackPair comes from an ImageSource through the same set, read and dispose sequence,
        // with the format cast unchecked to T.
        if (type.equals(TrackPair.class)) {
            ImageSource decoder = new ImageSource();
            
            try {
                decoder.getInput().setSource(content);                
                @SuppressWarnings("unchecked")
                T result = (T) decoder.getStreamFormat();
                return result;
            } finally {
                decoder.dispose();
            }
        }
        
        // Reached only if supportedTypes holds a class with no branch above.
        throw new IllegalStateException("unsupported type: " + type);
    }

    @Override
    public List<Class<?>> listTypes() {
        return supportedTypes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
