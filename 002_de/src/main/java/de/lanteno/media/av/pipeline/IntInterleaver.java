/*
 * Interleaves planar 32-bit integer audio, one ByteBuffer per channel, into the queue buffer in
 * frame order.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.media.codec.MediaBuffer;

import java.nio.ByteBuffer;

class IntInterleaver implements BufferWriter {
    final AudioQueueAudioSink sink;

    IntInterleaver(AudioQueueAudioSink sink) {

        this.sink = sink;
    }

    @Override
    public void write(MediaBuffer chunk, AudioToolbox.AudioQueueBuffer audioBuffer) {
        ByteBuffer[] buffers = chunk.getBuffers();
        int bytesPerSample = 4;

        // Frames are plane bytes / 4, and sample (frame, channel) goes to byte (frame × channels +
        // channel) × 4; with 2 channels, frame 2 of channel 0 lands at byte 16.
        for (int frame = 0; frame < buffers[0].limit() / bytesPerSample; frame++) {

            for (int channel = 0; channel < buffers.length; channel++) {
                audioBuffer.mAudioData.setInt((frame * buffers.length + channel) * bytesPerSample, buffers[channel].getInt(frame * bytesPerSample));
            }
        }
    }
}
