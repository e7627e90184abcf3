/*
 * Renders each collected option as key=value text so NoiseFilter can join the options with colons.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Function;

class NoiseOptionFunction implements Function<NoiseOption, String> {
    final NoiseFilter owner;

    NoiseOptionFunction(NoiseFilter owner) {
        this.owner = owner;
    }

    @Override
    public String apply(NoiseOption input) {
        return input.toText();

    }
}
