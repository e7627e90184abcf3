/*
 * Extracts FFmpeg metadata from channel-based content: a MediaFile description through a demuxer,
 * or a Channel2 description through an image source. Arguments are validated first and empty
 * content is rejected. The chosen native reader is then opened, asked for its output configuration
 * and disposed, all within the one call.
 */
package de.lanteno.ffmpeg.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.ServiceLocator;
import de.lanteno.content.impl.MetaDataProvider;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.ffmpeg.pipeline.ImageSource;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataProvider implements MetaDataProvider {

    /**
     * Shared across instances and returned directly by getSupportedTypes. The static block fills
     * it with the two types that getMetaData handles.
     */
    private static List<Class<?>> supportedTypes = new ArrayList<>();

    static {
        supportedTypes.add(MediaFile.class);
        supportedTypes.add(Channel2.class);
    }

    private Logger logger = LoggerFactory.getLogger(MetadataProvider.class);

    @Override
    @SneakyThrows
    public <T> T getMetaData(ServiceLocator content, Class<T> type) {
        Preconditions.checkArgument(content instanceof ChannelSource,
            "This provider is only applicable for instances of " + ChannelSource.class.getName());
        Preconditions.checkArgument(supportedTypes.contains(type), "This provider only supports metadata of type " + supportedTypes);
        ChannelSource source = (ChannelSource) content;

        logger.debug("Extracting metadata for {}", source);

        // Checked before any native reader is opened, so a zero-size source fails without touching
        // FFmpeg.
        if (source.getSize() == 0) {
            throw new IOException("cannot extract metadata from empty content " + source);
        }
        if (type.equals(MediaFile.class)) {
            FfmpegDemuxer demuxer = null;
            try {
                demuxer = FfmpegDemuxer.create(source);
                // The config is read before finally disposes the demuxer. The null check covers
                // create throwing, in which case there is nothing to dispose.
                return (T)demuxer.getOutputConfig();
            } finally {
                if (demuxer != null) {
                    demuxer.dispose();
                }
            }
        } else if (type.equals(Channel2.class)) {
            ImageSource imageSource = null;
            try {
                imageSource = ImageSource.open(source);
                return (T)imageSource.getOutputConfig();
            } finally {
                if (imageSource != null) {
                    imageSource.dispose();
                }
            }
        } else {
            // Reached only if supportedTypes holds a type other than MediaFile or Channel2.
            throw new IllegalStateException("unsupported type: " + type);
        }

    }


    @Override
    public List<Class<?>> getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
