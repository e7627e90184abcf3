/*
 * Temporal noise modes and the short codes that are joined into a flags option value.
 */
package de.lanteno.ffmpeg.encoder;

public enum NoiseTemporalMode {
    AVERAGED_TEMPORAL("a"),
    PATTERN("p"),
    TEMPORAL("t"),
    UNIFORM("u");

    final String code;

    NoiseTemporalMode(String code) {
        this.code = code;
    }
}
