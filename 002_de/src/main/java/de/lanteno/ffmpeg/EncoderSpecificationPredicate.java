/*
 * Guava predicate accepting an FfmpegCodec only when it can encode and its specification equals
 * the given Codec, so for Codec.MP3 it rejects the decode-only mp3 entry and accepts LIBMP3LAME.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.Codec;

final class EncoderSpecificationPredicate implements Predicate<FfmpegCodec> {
    final Codec specification;

    EncoderSpecificationPredicate(Codec specification) {
        this.specification = specification;
    }

    public boolean isEncoderFor(FfmpegCodec input) {
        return input.canEncode() && input.specification.equals(specification);
    }

    @Override
    public boolean apply(FfmpegCodec input) {
        return isEncoderFor(input);
    }
}
