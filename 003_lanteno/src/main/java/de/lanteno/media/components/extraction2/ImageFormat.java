/*
 * Output image encodings selectable in ExtractionConfig, where JPEG is the default.
 */
package de.lanteno.media.components.extraction2;

public enum ImageFormat {
    JPEG,
    PNG
    ;
}
