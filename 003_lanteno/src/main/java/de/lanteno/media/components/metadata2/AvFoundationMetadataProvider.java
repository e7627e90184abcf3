package de.lanteno.media.components.metadata2;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.jni.avfoundation.AVAsset;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.ServiceLocator;
import de.lanteno.content.impl.MetaDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvFoundationMetadataProvider implements MetaDataProvider {
    private static final Logger LOG = LoggerFactory.getLogger(AvFoundationMetadataProvider.class);

    /**
     * The only metadata type this provider answers for; getMetaData rejects every other requested
     * class.
     */
    private static List<Class<?>> SUPPORTED_TYPES = new ArrayList<>();
    static{
        SUPPORTED_TYPES.add(PlayableMetadata.class);
    }

    /**
     * the types for which this provider is able to extract meta data
     *
     * @return the list of types this provider can handle
     */
    @Override
    public List<Class<?>> getSupportedTypes() {
        // Returns the shared static list itself, so any change to it also changes what getMetaData
        // accepts.
        return AvFoundationMetadataProvider.SUPPORTED_TYPES;
    }

    /**
     * Extracts the requested meta data for the given content object.
     *
     * @param from the content object to extract the meta data for
     * @param gotClass the type of meta data being requested
     * @param <T> the type of meta data
     * @return the desired meta data
     */
    @Override
    @SneakyThrows
    public <T> T getMetaData(ServiceLocator from, Class<T> gotClass) {
        // Both checks throw IllegalArgumentException before any content is read.
        Preconditions.checkArgument(from instanceof ChannelSource, "This provider is only applicable for instances of "
                +ChannelSource.class.getName());
        Preconditions.checkArgument(AvFoundationMetadataProvider.SUPPORTED_TYPES.contains(gotClass), "This provider only supports metadata of type "
                        +AvFoundationMetadataProvider.SUPPORTED_TYPES);


        ChannelSource cs = (ChannelSource)from;
        LOG.debug("Extracting metadata for {}", cs);
        // Zero-length content fails with an IOException, which SneakyThrows lets escape without a
        // throws clause.
        if(cs.getSize() == 0){
            throw new IOException("cannot extract av foundation metadata from empty content " + cs);
        }
        // The unchecked cast below holds because gotClass is exactly PlayableMetadata.class in
        // this branch.
        if(gotClass.equals(PlayableMetadata.class)){
            AVAsset asset = AVAsset.assetWithURL(
                    NSURL.URLWithString(NSString.nsString(cs.getUri().toASCIIString())));
            return (T)new PlayableMetadata(asset.isPlayable());
        }

        // Reached only if a class is added to SUPPORTED_TYPES without a matching branch above.
        throw new IllegalStateException("unsupported type: " + gotClass);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
