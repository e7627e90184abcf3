package de.lanteno.ffmpeg.pipeline.demux;

/**
 * The two parameters for the timebase configuration
 */
public record TimeBase2(long numerator, long denominator) {
}
