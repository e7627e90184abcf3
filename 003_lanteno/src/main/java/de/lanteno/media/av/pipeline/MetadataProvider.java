/*
 * Supplies MediaFile metadata for channel sources by building a full pipeline over the source and
 * returning its output configuration. The pipeline exists only for the call and is disposed
 * afterwards, even when reading the configuration fails.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.ServiceLocator;
import de.lanteno.content.impl.MetaDataProvider;
import de.lanteno.media.av.stream.MediaFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataProvider implements MetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(MetadataProvider.class);

    private PipelineFactory factory;
    /**
     * Shared by all instances and returned as is by getSupportedTypes(), so every caller sees this
     * same mutable list.
     */
    private static List<Class<?>> supportedTypes = new ArrayList<>();

    static {
        supportedTypes.add(MediaFile.class);
    }

    public MetadataProvider(PipelineFactory factory) {
        this.factory = factory;
    }

    @Override
    @SneakyThrows
    public <T> T getMetaData(ServiceLocator locator, Class<T> type) {
        Preconditions.checkArgument(locator instanceof ChannelSource, "This provider is only applicable for instances of " + ChannelSource.class.getName());
        Preconditions.checkArgument(supportedTypes.contains(type), "This provider only supports metadata of type " + supportedTypes);
        ChannelSource channelSource = (ChannelSource) locator;
        log.debug("Extracting metadata for {}", channelSource);
        // Empty content is rejected with an IOException, which SneakyThrows lets escape without a
        // throws clause.
        if (channelSource.getSize() == 0) {
            throw new IOException("cannot extract metadata from empty content " + channelSource);
        }
        if (type.equals(MediaFile.class)) {
            Pipeline pipeline = null;
            try {
                pipeline = Pipeline.createPipeline(factory, channelSource);
                return (T) pipeline.getOutputConfig();
            } finally {
                if (pipeline != null) {
                    pipeline.dispose();
                }
            }
        }
        // Reached only for a type that is in supportedTypes but has no branch above.
        throw new IllegalStateException("unsupported type: " + type);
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
