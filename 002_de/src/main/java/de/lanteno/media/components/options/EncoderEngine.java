package de.lanteno.media.components.options;

import de.lanteno.ffmpeg.LibraryFlavor;

/**
 * Engine used for transcoding.
 * 
 */
public enum EncoderEngine {

    /** 
     * Specifies to use the ffmpeg command line tool.
     */
    FFMPEG_CL,

    /** 
     * Specifies to use the ffmbc command line tool.
     */
    FFMBC_CL,

    /** 
     * Specifies to use our own transcoding pipeline.
     */
    PIPELINE;

    /**
     * @return variant of ffmpeg to use
     * @throws IllegalStateException if called on {@link #PIPELINE}
     */
    public LibraryFlavor getFfmpegVariant() {
        if (PIPELINE == this) {
            throw new IllegalStateException("getFfmpegVariant called on pipline engine type");
        }
        // Every constant other than PIPELINE and FFMPEG_CL maps to FFMBC, including any constant
        // added later.
        return FFMPEG_CL == this ? LibraryFlavor.FFMPEG : LibraryFlavor.FFMBC;
    }

}
