/*
 * Holds cadence patterns as digit strings; the interface declares no methods.
 */
package de.lanteno.ffmpeg.pipeline;

public interface PulldownPatterns {
    String PATTERN_23 = "23";
    String PATTERN_2332 = "2332";
    String PATTERN_222222222223 = "222222222223";
}
