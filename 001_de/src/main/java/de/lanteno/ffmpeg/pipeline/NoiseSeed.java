package de.lanteno.ffmpeg.pipeline;

/**
 * Option names for the noise seeds. The seed text follows '='.
 */
public enum NoiseSeed {
    ALL_SEED("all_seed"),
    C0_SEED("c0_seed"),
    C1_SEED("c1_seed"),
    C2_SEED("c2_seed"),
    C3_SEED("c3_seed");

    final String optionName;

    NoiseSeed(String optionName) {
        this.optionName = optionName;
    }
}
