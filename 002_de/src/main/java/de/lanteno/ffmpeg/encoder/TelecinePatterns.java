package de.lanteno.ffmpeg.encoder;

/**
 * A collection of pre-defined patterns used by the telecine filter.
 */
public interface TelecinePatterns {
    /**
     * Each digit is how many fields a frame is shown for; "23" turns 4 frames into 10 fields,
     * which is 5 frames.
     */
    String PATTERN_2332 = "2332";
    String PATTERN_222222222223 = "222222222223";
    String PATTERN_23 = "23";
}
