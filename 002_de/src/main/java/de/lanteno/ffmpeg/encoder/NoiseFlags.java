/*
 * Option keys for the noise flags, either for all components or for one of c0 to c3.
 */
package de.lanteno.ffmpeg.encoder;

public enum NoiseFlags {
    ALL_FLAGS("all_flags"),
    C0_FLAGS("c0_flags"),
    C1_FLAGS("c1_flags"),
    C2_FLAGS("c2_flags"),
    C3_FLAGS("c3_flags");

    final String flagName;

    NoiseFlags(String flagName) {
        this.flagName = flagName;
    }
}
