package de.lanteno.media.codec;

/** Specifies the scan format of video frames. */
public enum ScanType {

    /**
     * PROGRESSIVE_SEGMENTED_FRAME is a separate value, not a kind of PROGRESSIVE.
     */
    PROGRESSIVE,
    INTERLACED_TOP_FIELD_FIRST,
    INTERLACED_BOTTOM_FIELD_FIRST,
    PROGRESSIVE_SEGMENTED_FRAME
}
