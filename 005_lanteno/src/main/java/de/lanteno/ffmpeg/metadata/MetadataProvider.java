/*
 * Extracts VideoInfo or AudioInfo from a Content resource by opening the matching ffmpeg probe,
 * reading its info and disposing of the probe. Arguments are checked first and empty content is
 * rejected. Each call opens at most one probe, of the requested kind.
 */
package de.lanteno.ffmpeg.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.pipeline.AudioProbe;
import de.lanteno.ffmpeg.pipeline.VideoProbe;
import de.lanteno.media.av.info.AudioInfo;
import de.lanteno.media.av.info.VideoInfo;
import de.lanteno.resource.Content;
import de.lanteno.resource.Resource;
import de.lanteno.volume.MetaDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link MetaDataProvider} interface that extracts metadata from media files with
 * the help of the ffmpeg probes.
 */
public class MetadataProvider implements MetaDataProvider {

    /**
     * List of classes supported by this implementation.
     */
    private static List<Class<?>> supportedTypes;

    static {
        // Only these exact classes are accepted: getMetaData checks with List.contains, so a
        // subclass of VideoInfo is refused.
        supportedTypes = new ArrayList<>();
        supportedTypes.add(VideoInfo.class);
        supportedTypes.add(AudioInfo.class);
    }

    private Logger log = LoggerFactory.getLogger(MetadataProvider.class);

    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public <T> T getMetaData(Resource r, Class<T> type) {
        // Both checks throw IllegalArgumentException: the resource must be Content, and the type
        // must be one of the supported classes.
        Preconditions.checkArgument(r instanceof Content,
                "This provider is only applicable for instances of " + Content.class.getName());
        Preconditions.checkArgument(supportedTypes.contains(type),
                "This provider only supports metadata of type " + supportedTypes);

        Content content = (Content) r;

        log.debug("Extracting metadata for {}", content);

        // Zero-length content is refused before any probe opens; @SneakyThrows lets this checked
        // IOException leave a method that declares none.
        if (content.getLength() == 0) {
            throw new IOException("cannot extract metadata from empty content " + content);
        }

        // inspect stream
        if (type.equals(VideoInfo.class)) {
            // dispose runs in finally, so the probe is released whether getInfo returns or throws;
            // the null check covers a failure in open itself.
            VideoProbe fvp = null;
            try {
                fvp = VideoProbe.open(content);
                return (T) fvp.getInfo();

            } finally {
                if (fvp != null) {
                    fvp.dispose();
                }
            }
        } else if (type.equals(AudioInfo.class)) {
            AudioProbe fvp = null;
            try {
                fvp = AudioProbe.open(content);
                return (T) fvp.getInfo();

            } finally {
                if (fvp != null) {
                    fvp.dispose();
                }
            }
        }

        // Never reached for the two listed types, since both return above.
        throw new IllegalStateException("unsupported type: " + type);
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
