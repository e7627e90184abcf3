package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Function;

/**
 * Renders one option as "key=value" for the noise argument list.
 */
class NoiseOptionFunction implements Function<NoiseOption, String> {
    final NoiseFilter owner;

    NoiseOptionFunction(NoiseFilter noiseFilter) {
        owner = noiseFilter;
    }

    @Override
    public String apply(NoiseOption input) {
        return input.toArgument();
    }
}
