package de.lanteno.ffmpeg;

/**
 * The flavor of the ffmpeg libraries.
 */
public enum LibraryFlavor {
    /**
     * The constants carry no values, so only their names and declaration order tell them apart.
     */
    FFMPEG,
    FFMBC,
}
