/*
 * Option keys for noise strength, either per component or for all components, together with the
 * range check that strength values must pass.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

public enum NoiseStrength {
    ALL_STRENGTH("all_strength"),
    C0_STRENGTH("c0_strength"),
    C1_STRENGTH("c1_strength"),
    C2_STRENGTH("c2_strength"),
    C3_STRENGTH("c3_strength");

    final String strengthName;

    NoiseStrength(String strengthName) {
        this.strengthName = strengthName;
    }

    /**
     * Accepts 0 through 100 inclusive and returns the value unchanged so it can be used inline; -1
     * or 101 throws IllegalArgumentException.
     */
    public static int checkStrength(int strength) {
        Preconditions.checkArgument(0 <= strength, "strength has to be " + "in range [0,100]" + ", was " +
                strength);
        Preconditions.checkArgument(100 >= strength, "strength has to be " + "in range [0,100]" + ", was " +
                strength);
        return strength;
    }

}
