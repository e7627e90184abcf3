package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Function;

/**
 * Maps a noise type to its option code for a flags value.
 */
class NoiseTypeFunction implements Function<NoiseType, String> {
    final NoiseFilter owner;

    NoiseTypeFunction(NoiseFilter noiseFilter) {
        owner = noiseFilter;
    }

    @Override
    public String apply(NoiseType input) {
        return input.optionCode;
    }
}
