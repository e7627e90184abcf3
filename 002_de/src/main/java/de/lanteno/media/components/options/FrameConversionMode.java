package de.lanteno.media.components.options;

/**
 * Enumeration that specifies the mode of transcoding frames.
 */
public enum FrameConversionMode {

    /**
     * Specifies to drop duplicate frames in the source.
     */
    DROP_DUPLICATE_FRAMES,

    /**
     * Specifies mapping source frames to output frames (time conform).
     */
    CONFORM,

    /**
     * Blends frames for creating new target frames.
     */
    BLEND,

    /**
     * Determines the method automatically.
     */
    AUTOMATIC;
};
