/*
 * Maps each temporal mode to its short code so NoiseFilter can join the flags value with plus
 * signs.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Function;

class NoiseFlagValueFunction implements Function<NoiseTemporalMode, String> {
    final NoiseFilter owner;

    NoiseFlagValueFunction(NoiseFilter owner) {
        this.owner = owner;
    }

    @Override
    public String apply(NoiseTemporalMode input) {
        return input.code;
    }
}
