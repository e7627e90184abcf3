package de.lanteno.ffmpeg.pipeline;

/**
 * Each flags key is passed as the option name, with the types as its value.
 */
public enum NoiseFlags {
    ALL_FLAGS("all_flags"),
    C0_FLAGS("c0_flags"),
    C1_FLAGS("c1_flags"),
    C2_FLAGS("c2_flags"),
    C3_FLAGS("c3_flags");

    final String optionName;

    NoiseFlags(String optionName) {
        this.optionName = optionName;
    }
}
