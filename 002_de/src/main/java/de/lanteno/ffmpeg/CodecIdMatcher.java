/*
 * A Guava predicate used by ContainerFormats.findByCodecId: apply forwards to matches, which
 * accepts a Descriptor whose getCodec equals the stored ContainerFormat.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.Descriptor;

final class CodecIdMatcher implements Predicate<Descriptor> {
    final ContainerFormat codecId;

    CodecIdMatcher(final ContainerFormat codecId) {
        this.codecId = codecId;
    }

    public boolean matches(final Descriptor format) {
        // getCodec must not return null, since equals is invoked on its result.
        return format.getCodec().equals(codecId);
    }

    @Override
    public boolean apply(final Descriptor tStreamInfo) {
        return matches(tStreamInfo);
    }
}
