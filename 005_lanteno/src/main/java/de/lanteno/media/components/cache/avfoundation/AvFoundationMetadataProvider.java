/*
 * Reports whether a piece of content is playable by opening it as an AVFoundation asset through
 * the JNI bindings. The only supported type, PlayableMetadata, sits in a static list that is
 * filled once at class load and returned by getSupportedTypes. getMetaData checks that the
 * resource is Content and that the type is listed, then refuses empty content, builds an NSURL
 * from the content URI's ASCII string and wraps asset.isPlayable() in PlayableMetadata. Any
 * failure, checked IOException included, leaves unchanged through sneakyThrow, so the interface
 * method needs no throws clause.
 */
package de.lanteno.media.components.cache.avfoundation;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.jni.avfoundation.AVAsset;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.resources.Content;
import de.lanteno.content.Adaptable;
import de.lanteno.volume.MetaDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvFoundationMetadataProvider implements MetaDataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvFoundationMetadataProvider.class);

    private static List<Class<?>> supportedTypes = new ArrayList<>();

    static {
        supportedTypes.add(PlayableMetadata.class);
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public <T> T getMetaData(Adaptable resource, Class<T> type) {
        Preconditions.checkArgument(resource instanceof Content, "This provider is only applicable for instances of " + Content.class.getName());
        Preconditions.checkArgument(supportedTypes.contains(type), "This provider only supports metadata of type " + supportedTypes);

        Content content = (Content) resource;
        LOGGER.debug("Extracting metadata for {}", content);

        try {
            // Zero-size content is refused before AVFoundation is touched.
            if (content.getSize() == 0) {
                throw new IOException("cannot extract av foundation metadata from empty content " + content);
            }

            if (type.equals(PlayableMetadata.class)) {
                AVAsset asset = AVAsset.assetWithURL(NSURL.URLWithString(NSString.nsString(content.getUri().toASCIIString())));
                return (T) new PlayableMetadata(asset.isPlayable());
            } else {
                throw new IllegalStateException("unsupported type: " + type);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
