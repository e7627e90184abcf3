package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

/**
 * Option names for the noise strengths. The values are integers in the range [0,100].
 */
public enum NoiseStrength {
    ALL_STRENGTH("all_strength"),
    C0_STRENGTH("c0_strength"),
    C1_STRENGTH("c1_strength"),
    C2_STRENGTH("c2_strength"),
    C3_STRENGTH("c3_strength");

    final String optionName;

    NoiseStrength(String optionName) {
        this.optionName = optionName;
    }

    /**
     * Both bounds are inclusive. Values outside them throw IllegalArgumentException.
     */
    public static int validateStrength(int s) {
        Preconditions.checkArgument(0 <= s, "strength has to be in range [0,100], was " + s);
        Preconditions.checkArgument(100 >= s, "strength has to be in range [0,100], was " + s);

        return s;
    }
}
