/*
 * Output encodings for extracted frames; ExtractionConfigBuilder defaults to JPEG.
 */
package de.lanteno.media.components.extraction;

public enum ImageFormat {
    JPEG,
    PNG
}
