package de.lanteno.ffmpeg.encoder;

/**
 * Marker interface for filters.
 */
public interface FilterMarker {
}
