package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.codec.MediaBuffer;

/**
 * Runs once per sample inside VolumeMeter's loop, so slow work here delays every buffer. Short and
 * float samples both arrive widened to double.
 */
public interface VolumeListener {
    /**
     * Called for every single sample of the current buffer.
     *
     * @param nextBuffer  the current MediaBuffer
     * @param sampleIndex the index of the current sample in the buffer
     * @param sampleValue the raw sample value
     * @param dB          the level of the sample in decibels relative to Short.MAX_VALUE
     */
    void onSample(MediaBuffer nextBuffer, int sampleIndex, double sampleValue, double dB);
}
