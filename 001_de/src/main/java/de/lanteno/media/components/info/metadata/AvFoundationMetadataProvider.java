/*
 * Supplies PlayableMetadata for IoSource content. getMetaData checks the adaptable and requested
 * type, rejects zero-size content, then builds an AVAsset from the source URI and wraps its
 * isPlayable flag. Failures inside the try block leave unchanged through sneakyThrow.
 */
package de.lanteno.media.components.info.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.jni.avfoundation.AVAsset;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.content.Adaptable;
import de.lanteno.content.IoSource;
import de.lanteno.media.components.metadata2.PlayableMetadata;
import de.lanteno.volume.cache.MetaDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies PlayableMetadata for IoSource content by asking AVFoundation whether the source's
 * URI is playable.
 */
public class AvFoundationMetadataProvider implements MetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(AvFoundationMetadataProvider.class);

    /**
     * Static list shared by all instances and filled once by the static block. getSupportedTypes
     * returns it as is, and getMetaData checks requested types against it.
     */
    private static List<Class<?>> supportedTypes = new ArrayList<>();

    static {
        supportedTypes.add(PlayableMetadata.class);
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public <T> T getMetaData(Adaptable adaptable, Class<T> type) {
        // Both checks run before the try block, so a bad argument surfaces directly as
        // IllegalArgumentException.
        Preconditions.checkArgument(adaptable instanceof IoSource,
                "This provider is only applicable for instances of " + IoSource.class.getName());
        Preconditions.checkArgument(supportedTypes.contains(type),
                "This provider only supports metadata of type " + supportedTypes);

        IoSource container = (IoSource) adaptable;
        log.debug("Extracting metadata for {}", container);

        try {
            // Zero-size content is rejected before AVFoundation is asked. The IOException is then
            // rethrown unchanged by the catch below.
            if (container.getSize() == 0) {
                throw new IOException("cannot extract av foundation metadata from empty content " + container);
            }

            if (type.equals(PlayableMetadata.class)) {
                // toASCIIString percent-escapes non-ASCII characters, so the NSURL is built from a
                // pure ASCII string.
                AVAsset asset = AVAsset.assetWithURL(NSURL.URLWithString(NSString.nsString(container.getUri().toASCIIString())));
                return (T)new PlayableMetadata(asset.isPlayable());
            } else {
                // Reached only if supportedTypes holds a type that this if chain does not handle.
                throw new IllegalStateException("unsupported type: " + type);
            }
        } catch (Throwable throwable) {
            // The call never returns. Writing it as a throw lets the method compile without a
            // return statement.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Rethrows checked exceptions unchanged without declaring them.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // At the call site E is inferred as RuntimeException, so no throws clause is needed. The
        // cast is erased and cannot fail.
        throw (E) thrown;
    }
}
