/*
 * Guava predicate accepting a video encoder profile whose getType() equals the given VideoCodec;
 * findVideoEncoder searches with it, and apply delegates to matches.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.VideoCodec;

final class VideoTypePredicate implements Predicate<FfmpegVideoEncoder> {

    final VideoCodec type;

    VideoTypePredicate(VideoCodec type) {
        this.type = type;
    }

    public boolean matches(FfmpegVideoEncoder encoder) {
        return encoder.getType().equals(type);
    }

    @Override
    public boolean apply(FfmpegVideoEncoder input) {
        return matches(input);
    }
}
