/*
 * Guava predicate matching an FfmpegCodec whose name equals the given string exactly and
 * case-sensitively; apply delegates to matches.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

final class CodecNamePredicate implements Predicate<FfmpegCodec> {
    final String name;

    CodecNamePredicate(String name) {
        this.name = name;
    }

    public boolean matches(FfmpegCodec input) {
        return input.getName().equals(name);
    }

    @Override
    public boolean apply(FfmpegCodec input) {
        return matches(input);
    }
}
