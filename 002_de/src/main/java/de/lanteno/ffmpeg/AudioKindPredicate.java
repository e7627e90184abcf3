/*
 * Guava predicate that accepts an audio encoder profile when its getCodec() result equals the
 * given AudioCodec; apply simply delegates to matches.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.AudioCodec;

final class AudioKindPredicate implements Predicate<FfmpegAudioEncoder> {

    final AudioCodec kind;

    AudioKindPredicate(AudioCodec kind) {
        this.kind = kind;
    }

    public boolean matches(FfmpegAudioEncoder encoder) {
        return encoder.getCodec().equals(kind);
    }

    @Override
    public boolean apply(FfmpegAudioEncoder input) {
        return matches(input);
    }
}
