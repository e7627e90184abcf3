/*
 * Declares Marker2, an empty interface that adds no methods to implementing classes.
 */
package de.lanteno.ffmpeg.encoder;

public interface Marker2 {
}
