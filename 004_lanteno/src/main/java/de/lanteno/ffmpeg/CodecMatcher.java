/*
 * Guava predicate that accepts a MediaOption whose getType() equals the stored ContainerFormat;
 * ContainerFormats.findByCodec uses it to search the descriptor registry.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.MediaOption;
import de.lanteno.media.codec.ContainerFormat;

class CodecMatcher implements Predicate<MediaOption> {
    final ContainerFormat codec;

    CodecMatcher(ContainerFormat codec) {
        this.codec = codec;
    }

    @Override
    public boolean apply(final MediaOption containerFormat) {
        return matchesCodec(containerFormat);
    }

    public boolean matchesCodec(final MediaOption containerFormat) {
        // A null getType() throws here.
        return containerFormat.getType().equals(codec);
    }
}
