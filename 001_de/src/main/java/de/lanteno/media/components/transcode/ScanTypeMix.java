package de.lanteno.media.components.transcode;

/**
 * Describes whether the analysed items are all interlaced, all progressive
 * or only partly interlaced.
 */
public enum ScanTypeMix {
    /**
     * ordinal() and compareTo() follow this declaration order; reordering changes both.
     */
    ALL_INTERLACED,
    ALL_PROGRESSIVE,
    SOME_INTERLACED;




}
