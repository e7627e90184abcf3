package de.lanteno.ffmpeg;

/**
 * Different variants of the ffmpeg builds.
 */
public enum FfmpegVariant {
    /**
     * Identifies which flavour of ffmpeg build is in use.
     */
    FFMPEG, FFMBC;
}
