/*
 * Receives one sample's level: its buffer, index, raw value and decibel value.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.MediaBuffer;

public interface LevelCallback {
    void onLevel(MediaBuffer mediaBuffer, int index, double sample, double b);
}
