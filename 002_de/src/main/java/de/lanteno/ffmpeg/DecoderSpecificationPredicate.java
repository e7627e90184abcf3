/*
 * Guava predicate accepting an FfmpegCodec only when it can decode and its specification equals
 * the given Codec, so for Codec.H264 it rejects LIBX264 and accepts H264.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.Codec;

final class DecoderSpecificationPredicate implements Predicate<FfmpegCodec> {
    final Codec specification;

    DecoderSpecificationPredicate(Codec specification) {
        this.specification = specification;
    }

    public boolean isDecoderFor(FfmpegCodec input) {
        return input.canDecode() && input.specification.equals(specification);
    }

    @Override
    public boolean apply(FfmpegCodec input) {
        return isDecoderFor(input);
    }
}
