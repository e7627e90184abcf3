/*
 * Guava predicate that accepts a MediaType when its hasPlanes() is true;
 * ContainerFormat.hasIndexedType applies it to each of a format's types.
 */
package de.lanteno.media.codec;

import com.google.common.base.Predicate;

/**
 * Matches compressed {@link MediaType}s of a {@link ContainerFormat}.
 */
class StreamTypeMatcher implements Predicate<MediaType> {
    final ContainerFormat format;

    StreamTypeMatcher(ContainerFormat format) {
        this.format = format;
    }

    public boolean accepts(MediaType mediaType) {
        return mediaType.hasPlanes();
    }

    @Override
    public boolean apply(MediaType o) {
        return accepts(o);
    }
}
