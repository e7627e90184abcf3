package de.lanteno.ffmpeg.pipeline;

/**
 * Codes joined with '+' to form a noise flags value.
 */
public enum NoiseType {
    AVERAGED_TEMPORAL("a"),
    PATTERN("p"),
    TEMPORAL("t"),
    UNIFORM("u");

    final String optionCode;

    NoiseType(String optionCode) {
        this.optionCode = optionCode;
    }
}
